/*
 * Shows a list of Notification objects as one notification_item row per entry, answering count,
 * item and position queries from its own reference to the given list. Each row wraps its inflated
 * view in a NotificationView, kept as the row's tag, which displays the item. addNewRow and clear
 * change that list and then refresh the rows.
 */
package ru.dalvito.smartsocket2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.NotificationView;
import ru.dalvito.smartsocket2.data.Notification;

public class NotificationsAdapter extends ArrayAdapter<Notification> {
    private ArrayList<Notification> list;
    private LayoutInflater inflater;
    private Context context;


    public NotificationsAdapter(Context context, ArrayList<Notification> list, LayoutInflater inflater) {
        super(context, R.layout.notification_item, list);
        this.list = list;
        this.inflater = inflater;
        this.context = context;
    }

    public void Update() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Notification getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getPosition(Notification item) {
        return list.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Notification item = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notification_item, null);
            NotificationView view = new NotificationView(convertView);
            convertView.setTag(view);
        }
        // A recycled row reuses the NotificationView stored in its tag; if the tag is null, the
        // row is returned without binding.
        NotificationView view = (NotificationView) convertView.getTag();
        if (view != null)
            view.SetDisplayObject(item);
        return convertView;
    }

    /**
     * The new entry is appended, so it appears as the last row.
     */
    public void addNewRow(Notification row) {
        list.add(row);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        list.clear();
        Update();
    }
}
