/*
 * Shows one editable row per CriticalTemperature, with a name, minimum and maximum fields and an
 * enable icon. getView builds each position's row once, keeps it in viewList, and attaches a click
 * handler and two text watchers that write into the same item object. The handler and the watchers
 * decide enable by validating the min/max pair through the checkTemperatures overloads, and show
 * or hide the icon through CheckTemperatureSwitcher. Only the click path validates with show true,
 * which is how an invalid pair reaches the OnUpdate listener.
 */
package ru.dalvito.smartsocket2.adapters;

import android.text.Editable;
import android.text.InputFilter;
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
import ru.dalvito.smartsocket2.data.CriticalTemperature;
import ru.dalvito.smartsocket2.helpers.InputFilterMinMax;
import ru.dalvito.smartsocket2.listeners.OnUpdate;

/**
 * Адаптер для закладки "Критическая температура"
 */
public class CriticalTemperatureAdapter extends CustomBaseAdapter {
    /**
     * Optional callback set through setOnUpdate; every notification goes through the null-checking
     * OnUpdate method.
     */
    OnUpdate listener;
    private List<CriticalTemperature> list;
    private LayoutInflater inflater;
    /**
     * Holds one row per position, indexed like list, with null marking a position not built yet.
     * getView uses it instead of convertView, so each row keeps its own watchers and typed text.
     */
    private ArrayList<View> viewList;
    public CriticalTemperatureAdapter(List<CriticalTemperature> list, LayoutInflater inflater) {
        super(list, inflater);
        this.list = list;
        this.inflater = inflater;
        viewList = new ArrayList<>();
    }

    public void setOnUpdate(OnUpdate listener) {
        this.listener = listener;
    }

    private void OnUpdate(boolean flag){
        if(listener != null)
            listener.OnUpdate(flag);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CriticalTemperature ct = list.get(position);
        View currentView = null;
        ViewHolder holder;

        // Positions past the end of viewList have no row yet, so currentView stays null for them.
        if(position<viewList.size())
            currentView = viewList.get(position);

        // Binding happens only when a row is first built; a cached row is returned unchanged, so
        // later changes to its item are not redrawn here.
        if(currentView == null) {
            // Fills the slots up to this position, so the row built below is kept in its own slot.
            while (viewList.size() <= position)
                viewList.add(null);
            if (currentView == null) {
                holder = new ViewHolder();
                currentView = inflater.inflate(R.layout.view_row_critical_temperature, null);
                viewList.set(position, currentView);
                holder.iconEnable = (ImageView) currentView.findViewById(R.id.vrct_enable_icon);
                holder.socketName = (TextView) currentView.findViewById(R.id.vrct_name);
                holder.maxEt = (EditText) currentView.findViewById(R.id.vrct_max_et);
                holder.minEt = (EditText) currentView.findViewById(R.id.vrct_min_et);
                currentView.setTag(holder);
            } else {
                holder = (ViewHolder) currentView.getTag();
            }

            holder.maxEt.setText(ct.tempTemperatureMax);
            holder.maxEt.setSelection(holder.maxEt.getText().length());

            holder.minEt.setText(ct.tempTemperatureMin);
            holder.minEt.setSelection(holder.minEt.getText().length());

            holder.maxEt.setFilters(new InputFilter[]{ new InputFilterMinMax(-10, 50)});//使用MinMaxFilter类，设置最大和最小值
            holder.minEt.setFilters(new InputFilter[]{ new InputFilterMinMax(-10, 50)});

            // This only turns the icon on; the final state is set from ct.enable after the
            // listeners are attached.
            if (ct.enable)
                CheckTemperatureSwitcher(holder.iconEnable, true);

            holder.socketName.setText(ct.socketName);
            // A tap toggles enable and copies both field texts into the item. Turning it on keeps
            // it on only if checkTemperatures with show true accepts the pair, which also reports
            // an invalid pair to the listener; for example min 30 with max 10 leaves enable false
            // and the icon hidden.
            currentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ct.enable = !ct.enable;
                    ct.tempTemperatureMax = holder.maxEt.getText().toString();
                    ct.tempTemperatureMin = holder.minEt.getText().toString();
                    if (ct.enable) {
                        ct.enable = checkTemperatures(holder.minEt.getText().toString(), holder.maxEt.getText().toString(), true);
                        if(ct.enable)
                            CheckTemperatureSwitcher(holder.iconEnable, true);
                    } else {
                        CheckTemperatureSwitcher(holder.iconEnable, false);
                    }

                }
            });

            holder.maxEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The work runs only when the reported text has the same length as the field's
                    // current text.
                    if(s.toString().length() == holder.maxEt.getText().toString().length()){
                        String minStr = holder.minEt.getText().toString();
                        String maxStr = holder.maxEt.getText().toString();
                        // An empty maximum is stored at once; a non-empty one is stored only after
                        // the pair validates below.
                        if(maxStr.length() == 0)
                            ct.tempTemperatureMax = maxStr;
                        // More than one minus sign collapses to a single leading one, for example
                        // "5-3-" becomes "-53"; the setText call re-enters this watcher with that text.
                        if(maxStr.length() - maxStr.replaceAll("-", "").length() > 1){
                            String text = "-"+maxStr.replaceAll("-", "");
                            holder.maxEt.setText(text);
                            holder.maxEt.setSelection(text.length());
                            return;
                        }
                        // "-0" is cut back to "-" and the rule is switched off, so a zero cannot
                        // follow a leading minus.
                        if(maxStr.equals("-0")){
                            holder.maxEt.setText("-");
                            holder.maxEt.setSelection(1);
                            ct.enable = false;
                            CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
                        }else
                        if(maxStr.length() == 0 || maxStr.length() == 1 & maxStr.startsWith("-")){
                            ct.enable = false;
                            CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
                        }else {
                            // Validation without show never calls the listener. With min 5 and max
                            // 3 the check 5 <= 3 fails, enable becomes false, the icon hides and
                            // tempTemperatureMax keeps its previous value.
                            ct.enable = checkTemperatures(minStr, maxStr, false);
                            if (ct.enable) {
                                ct.tempTemperatureMax = maxStr;
                                CheckTemperatureSwitcher(holder.iconEnable, true);
                            } else {
                                CheckTemperatureSwitcher(holder.iconEnable, false);
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Mirrors the maximum watcher for the minimum field, storing tempTemperatureMin only
            // when the pair validates.
            holder.minEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if(s.toString().length() == holder.minEt.getText().toString().length()){
                        String minStr = holder.minEt.getText().toString();
                        String maxStr = holder.maxEt.getText().toString();
                        if(minStr.length() == 0)
                            ct.tempTemperatureMin = minStr;
                        if(minStr.length() - minStr.replaceAll("-", "").length() > 1){
                            String text = "-"+minStr.replaceAll("-", "");
                            holder.minEt.setText(text);
                            holder.minEt.setSelection(text.length());
                            return;
                        }
                        if(minStr.equals("-0")){
                            holder.minEt.setText("-");
                            holder.minEt.setSelection(1);
                            ct.enable = false;
                            CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
                            }
                        else
                        if(minStr.length() == 0 || minStr.length() == 1 & minStr.startsWith("-")){
                            ct.enable = false;
                            CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
                        }else {
                            // For example min -5 with max 20 gives -5 <= 20, so the minimum is
                            // stored and the icon shown.
                            ct.enable = checkTemperatures(minStr, maxStr, false);
                            if (ct.enable) {
                                ct.tempTemperatureMin = minStr;
                                CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
                            } else {
                                CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Sets the icon from the item's enable flag, hiding it when the flag is false.
            CheckTemperatureSwitcher(holder.iconEnable, ct.enable);
        }

        return currentView;
    }

    private class ViewHolder {
        ImageView iconEnable;
        TextView socketName;
        EditText minEt, maxEt;
    }

    /**
     * INVISIBLE keeps the icon's space so the row does not shift, and the same 5-pixel side
     * padding is applied on every call.
     */
    private void CheckTemperatureSwitcher(ImageView TemperatureImage, boolean tempEnable) {
        if (tempEnable) {
            TemperatureImage.setVisibility(View.VISIBLE);
        } else {
            TemperatureImage.setVisibility(View.INVISIBLE);
        }
        TemperatureImage.setPadding(5, 0, 5, 0);
    }

    /**
     * Accepts a pair when each non-empty side parses as an int and, if both are given, min is not
     * above max. When one side is empty, only the other has to parse, so an empty min with max 12
     * is valid. Any parse failure, such as "abc" or "-", is caught and yields false.
     */
    private boolean checkTemperatures(String minStr, String maxStr){
        boolean valid = true;
        try {
            if (minStr.length() == 0 && maxStr.length() != 0) {
                Integer.parseInt(maxStr);
            }
            else if(maxStr.length() == 0 && minStr.length() != 0) {
                        Integer.parseInt(minStr);
            }
            else
                if (minStr.length() == 0 && maxStr.length() == 0 || Integer.parseInt(minStr) <= Integer.parseInt(maxStr)) {
                int tempMax = Integer.parseInt(maxStr);
                int tempMin = Integer.parseInt(minStr);
                if((tempMax == 0) & (tempMin == 0));
                else if (tempMin > tempMax)
                    valid = false;
            } else {
                valid = false;
            }
        } catch (Exception ex) {
            valid = false;
        }
        return valid;
    }

    /**
     * When both fields are empty, this calls the listener with false and returns false without
     * validating. Otherwise the two-argument check decides, and with show set an invalid pair
     * calls the listener with true.
     */
    private boolean checkTemperatures(String minStr, String maxStr, boolean show){
        boolean result = false;
        if (minStr.equals("") && maxStr.equals("")) {
            OnUpdate(false);
        } else {
            result = checkTemperatures(minStr, maxStr);

            if (show && !result) {
                OnUpdate(true);
            }
        }
        return result;
    }
}
