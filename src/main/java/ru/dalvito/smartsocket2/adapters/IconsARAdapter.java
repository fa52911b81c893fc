/*
 * Supplies one cell per ARIcon for choosing a rule's icon. getView inflates view_icon only when no
 * recycled view is given, keeps both image views in a tagged holder, and on every call sets the
 * picture from resID and shows the selection mark when choosen is true.
 */
package ru.dalvito.smartsocket2.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;
import ru.dalvito.smartsocket2.data.ARIcon;

/**
 * Адаптер для выбора иконки для правила
 */
public class IconsARAdapter extends CustomBaseAdapter {

    public IconsARAdapter(List<?> someList, LayoutInflater inflater) {
        super(someList, inflater);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View currentView = convertView;
        ViewHolder holder;
        ARIcon aricon = (ARIcon)getItem(position);

        if (currentView == null) {
            holder = new ViewHolder();
            currentView = inflater.inflate(R.layout.view_icon, null, false);
            holder.icon = (ImageView)currentView.findViewById(R.id.vi_image);
            holder.chooseIcon = (ImageView)currentView.findViewById(R.id.vi_choosen);

            currentView.setTag(holder);
        }else{
            holder = (ViewHolder)currentView.getTag();
        }

        holder.icon.setImageResource(aricon.resID);

        // GONE takes the mark out of the layout when the icon is not chosen; both branches set
        // visibility because a recycled cell may carry the other state.
        if(aricon.choosen)
            holder.chooseIcon.setVisibility(View.VISIBLE);
        else
            holder.chooseIcon.setVisibility(View.GONE);

        return currentView;
    }

    private class ViewHolder{
        ImageView icon, chooseIcon;
    }
}
