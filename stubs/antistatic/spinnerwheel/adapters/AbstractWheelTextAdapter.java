// Stand-in for the Android-spinnerwheel library.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    public static final int NO_RESOURCE = 0;

    private Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        TextView text = (TextView) (itemTextResourceId == NO_RESOURCE ? convertView : convertView.findViewById(itemTextResourceId));
        text.setText(getItemText(index));
        return convertView;
    }

    protected abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();
}
