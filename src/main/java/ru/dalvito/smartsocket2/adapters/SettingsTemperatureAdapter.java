/*
 * Feeds a spinnerwheel with temperature strings drawn with a degree sign. The index set by
 * SetSelected is drawn in black and every other index in blue. Item text and item count come
 * straight from the list.
 */
package ru.dalvito.smartsocket2.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.List;

import ru.dalvito.smartsocket2.R;

public class SettingsTemperatureAdapter extends AbstractWheelTextAdapter {
    List<?> list;
    LayoutInflater inflater;
    /**
     * Index drawn in black; it is 0 until SetSelected is called.
     */
    private int selected;

    public SettingsTemperatureAdapter(Context context, List<?> list, LayoutInflater inflater) {
        super(context, R.layout.view_settings_temperature, NO_RESOURCE);
        this.list = list;
        this.inflater = inflater;
    }

    public void SetSelected(int selected) {
        this.selected = selected;
    }

    @Override
    public View getItem(int index, View view, ViewGroup parent) {
        // The list must hold Strings for this cast, while getItemText casts the same elements to
        // CharSequence.
        String string = (String) list.get(index);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_settings_temperature, null, false);
            holder.text = (TextView) view.findViewById(R.id.vst_text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The color is set on every call, not only on inflate, because a recycled view may still
        // carry the color of the index it showed before.
        if (index == selected)
            holder.text.setTextColor(Color.parseColor("#000000"));
        else
            holder.text.setTextColor(Color.parseColor("#00A9F8"));
        // An item "22" is shown as "22°".
        holder.text.setText(string + "°");
        return view;
    }

    @Override
    public CharSequence getItemText(int item) {
        return (CharSequence) list.get(item);
    }

    @Override
    public int getItemsCount() {
        return list.size();
    }


    public class ViewHolder {
        public TextView text;
    }
}
