/*
 * Supplies one row per DayOfWeek for choosing timer days: getView inflates view_row_days only when
 * no recycled view is given, caches its icon and text in a tagged holder, and rebinds both on
 * every call.
 */
package ru.dalvito.smartsocket2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;
import ru.dalvito.smartsocket2.data.DayOfWeek;

/**
 * Адаптер для выбора дней в таймере
 */
public class DaysOfWeekAdapter extends CustomBaseAdapter {

    public DaysOfWeekAdapter(List<?> someList, LayoutInflater inflater) {
        super(someList, inflater);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentView = convertView;
        ViewHolder holder;
        DayOfWeek dayOfWeek = (DayOfWeek) getItem(position);

        if (currentView == null) {
            holder = new ViewHolder();
            currentView = inflater.inflate(R.layout.view_row_days, null, false);
            holder.icon = (ImageView) currentView.findViewById(R.id.vrd_img);
            holder.text = (TextView) currentView.findViewById(R.id.vrd_text);

            currentView.setTag(holder);
        } else {
            holder = (ViewHolder) currentView.getTag();
        }

        // Both states are set on every call because a recycled row may come from another day.
        // INVISIBLE rather than GONE keeps the icon's space, so names line up across checked and
        // unchecked rows.
        if (dayOfWeek.enable)
            holder.icon.setVisibility(View.VISIBLE);
        else
            holder.icon.setVisibility(View.INVISIBLE);

        holder.text.setText(dayOfWeek.name);

        return currentView;
    }

    private class ViewHolder {
        ImageView icon;
        TextView text;

    }
}
