/*
 * Supplies rows for the about list: getView inflates view_row_about only when the list passes no
 * recycled view, tags the new row with a holder, and otherwise reuses the passed view and its tag.
 */
package ru.dalvito.smartsocket2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;

/**
 * Адаптер для закладки "О программе"
 */
public class AboutAdapter extends CustomBaseAdapter {

    public AboutAdapter(List<?> someList, LayoutInflater inflater) {
        super(someList, inflater);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentView = convertView;
        ViewHolder holder;
        String about = (String)getItem(position);

        if (currentView == null) {
            holder = new ViewHolder();
            // A null parent with attachToRoot false leaves the new row unattached, so the list can
            // add it itself.
            currentView = inflater.inflate(R.layout.view_row_about, null, false);
            currentView.setTag(holder);
        } else {
            holder = (ViewHolder) currentView.getTag();
        }

        return currentView;
    }

    private class ViewHolder {

    }
}
