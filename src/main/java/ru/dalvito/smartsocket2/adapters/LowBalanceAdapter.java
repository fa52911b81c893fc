/*
 * Shows one editable row per LowBalance item, with a name, a threshold field and an enable icon.
 * Each position's row is built once and cached in viewList, and its click handler and text watcher
 * write the typed threshold and the enable flag back into the same item. A threshold is valid when
 * the text parses as an int, checked through the checkBalance overloads, and only the click path
 * reports an invalid value to the OnUpdate listener.
 */
package ru.dalvito.smartsocket2.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.dalvito.smartsocket2.R;
import ru.dalvito.smartsocket2.customs.CustomBaseAdapter;
import ru.dalvito.smartsocket2.data.RosettInner.LowBalance;
import ru.dalvito.smartsocket2.listeners.OnUpdate;

/**
 * Адаптер для правила Минимальный баланс
 */
public class LowBalanceAdapter extends CustomBaseAdapter {
    OnUpdate listener;
    private List<LowBalance> list;
    private LayoutInflater inflater;
    /**
     * Rows by position, used instead of convertView so each row keeps its watcher and text; null
     * marks a position not built yet.
     */
    private ArrayList<View> viewList;
    public LowBalanceAdapter(List<LowBalance> list, LayoutInflater inflater) {
        super(list, inflater);
        this.list = list;
        this.inflater = inflater;
        viewList = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LowBalance lb = list.get(position);
        View currentView = null;
        ViewHolder holder;

        if(position<viewList.size())
            currentView = viewList.get(position);

        // Only a newly built row is bound; a cached row is returned as it is.
        if(currentView == null) {
            // Pads viewList with nulls up to this position so the set call below has a slot to
            // write to.
            while (viewList.size() <= position)
                viewList.add(null);
            if (currentView == null) {
                holder = new ViewHolder();
                currentView = inflater.inflate(R.layout.view_row_low_balance, null);
                viewList.set(position, currentView);
                holder.iconEnable = (ImageView) currentView.findViewById(R.id.vrct_enable_icon);
                holder.socketName = (TextView) currentView.findViewById(R.id.vrct_name);
                holder.minEt = (EditText) currentView.findViewById(R.id.vrct_min_et);
                currentView.setTag(holder);
            } else {
                holder = (ViewHolder) currentView.getTag();
            }

            // tempBalanceMin holds the balance threshold text, and it is restored with
            // the cursor placed at its end.
            holder.minEt.setText(lb.tempBalanceMin);
            holder.minEt.setSelection(holder.minEt.getText().length());

            // This only turns the icon on; the state is finalized from lb.enable after the
            // listeners are attached.
            if (lb.enable)
                CheckBalanceSwitcher(holder.iconEnable, true);

            holder.socketName.setText(lb.socketName);
            // A tap toggles enable and stores the field text. Switching on keeps enable only if
            // checkBalance with show true accepts the text, which reports an unparsable value such
            // as "12a" to the listener and leaves the icon hidden.
            currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lb.enable = !lb.enable;
                    lb.tempBalanceMin = holder.minEt.getText().toString();
                    if (lb.enable) {
                        lb.enable = checkBalance(holder.minEt.getText().toString(), true);
                        if(lb.enable)
                            CheckBalanceSwitcher(holder.iconEnable, true);
                    } else {
                        CheckBalanceSwitcher(holder.iconEnable, false);
                    }

                }
            });


            holder.minEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Proceeds only when the reported text has the same length as the field's
                    // current text.
                    if(s.toString().length() == holder.minEt.getText().toString().length()){
                        String minStr = holder.minEt.getText().toString();
                        // An empty threshold is stored at once; other text is stored only once it
                        // parses.
                        if(minStr.length() == 0)
                            lb.tempBalanceMin = minStr;
                        // Extra minus signs collapse into one leading sign, for example "1-0-"
                        // becomes "-10"; the setText call re-enters this watcher with that text.
                        if(minStr.length() - minStr.replaceAll("-", "").length() > 1){
                            String text = "-"+minStr.replaceAll("-", "");
                            holder.minEt.setText(text);
                            holder.minEt.setSelection(text.length());
                            return;
                        }
                        // "-0" is cut back to "-" and the rule is switched off.
                        if(minStr.equals("-0")){
                            holder.minEt.setText("-");
                            holder.minEt.setSelection(1);
                            lb.enable = false;
                            CheckBalanceSwitcher(holder.iconEnable, lb.enable);
                        }
                        else
                        if(minStr.length() == 0 || minStr.length() == 1 & minStr.startsWith("-")){
                            lb.enable = false;
                            CheckBalanceSwitcher(holder.iconEnable, lb.enable);
                        }else {
                            // For example "-50" parses, so it is stored and the icon shown; the
                            // listener is not called here even for invalid text.
                            lb.enable = checkBalance(minStr, false);
                            if (lb.enable) {
                                lb.tempBalanceMin = minStr;
                                CheckBalanceSwitcher(holder.iconEnable, lb.enable);
                            } else {
                                CheckBalanceSwitcher(holder.iconEnable, lb.enable);
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Sets the final icon state from the item's flag.
            CheckBalanceSwitcher(holder.iconEnable, lb.enable);
        }

        return currentView;
    }

    private class ViewHolder {
        ImageView iconEnable;
        TextView socketName;
        EditText minEt;
    }

    /**
     * INVISIBLE keeps the icon's space, and the padding is reset to 5 pixels on each side on every
     * call.
     */
    private void CheckBalanceSwitcher(ImageView TemperatureImage, boolean tempEnable) {
        if (tempEnable) {
            TemperatureImage.setVisibility(View.VISIBLE);
        } else {
            TemperatureImage.setVisibility(View.INVISIBLE);
        }
        TemperatureImage.setPadding(5, 0, 5, 0);
    }

    /**
     * Valid only if the text parses as an int; "-", "abc" or a value beyond int range throws and
     * gives false.
     */
    private boolean checkBalance(String minStr){
        boolean valid = true;
        try {
            Integer.parseInt(minStr);
        } catch (Exception ex) {
            valid = false;
        }
        return valid;
    }

    public void setOnUpdate(OnUpdate listener) {
        this.listener = listener;
    }

    /**
     * Empty text calls the listener with false and returns false. Otherwise the parse check
     * decides, and with show set a failure calls the listener with true.
     */
    private boolean checkBalance(String minStr, boolean show){
        boolean result = false;
        if (minStr.equals("")) {
            OnUpdate(false);
        } else {
            result = checkBalance(minStr);

            if (show && !result) {
                OnUpdate(true);
            }
        }
        return result;
    }

    /**
     * Forwards the flag only when a listener has been set.
     */
    private void OnUpdate(boolean flag){
        if(listener != null)
            listener.OnUpdate(flag);
    }
}
