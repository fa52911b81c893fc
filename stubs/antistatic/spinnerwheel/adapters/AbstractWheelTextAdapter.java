// Stand-in for the Android-spinnerwheel library.
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class AbstractWheelTextAdapter {

    public static final int NO_RESOURCE = 0;

    /**
     * All three arguments are ignored here, while the library keeps them to build item views
     * itself.
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
    }

    public abstract View getItem(int index, View convertView, ViewGroup parent);

    protected abstract CharSequence getItemText(int index);

    public abstract int getItemsCount();
}
