/*
 * Keeps the user's notification choices for each transport (email, push, sms) in three maps:
 * ordinary rules, critical temperature entries and low SIM balance entries. The load methods
 * rebuild the entry lists from the user's sockets and carry over any enable flag or threshold
 * already cached for the same socket. The add methods then apply server JSON onto those entries,
 * so a load must come first for that transport. getSendingJson collects every enabled rule and
 * entry into the array sent back to the server. The enable and savedEnable pair lets a caller
 * snapshot the ordinary rules and roll them back later.
 */
package ru.dalvito.smartsocket2.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.data.RosettInner.Event;
import ru.dalvito.smartsocket2.data.RosettInner.EventType;
import ru.dalvito.smartsocket2.data.RosettInner.LowBalance;
import ru.dalvito.smartsocket2.net.DataManager;

/**
 * Single shared holder; callers reach it through getInstance, and all three maps are looked up by
 * transport type.
 */
public class NotificationRules implements Serializable
{
    private static final long serialVersionUID = -5312420117926351573L;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationRules instance = null;

    private final String TAG = NotificationRules.class.getSimpleName();

    /**
     * One list per transport; LoadCriticalTemperature fills a list and replaces it as a whole, and
     * the cache getters below read from it.
     */
    private static HashMap<NotificationTypes, ArrayList<CriticalTemperature>> criticalTemperatureList = new HashMap<NotificationTypes, ArrayList<CriticalTemperature>>();
    /**
     * Same shape as the temperature map, but it only ever holds master sockets.
     */
    private static HashMap<NotificationTypes, ArrayList<LowBalance>> lowBalanceList = new HashMap<NotificationTypes, ArrayList<LowBalance>>();
    
    public enum NotificationTypes
    {
        email,
        push,
        sms
    }

    public static NotificationRules getInstance()
    {
        if (instance == null)
            instance = new NotificationRules();
        return instance;
    }

    private NotificationRules() {
    }

    /**
     * Empties all three maps. Afterwards getSendingJson, setAllEnable and UpdateSavedEnable need
     * rules added again, because they iterate the rule list for a transport without a null check.
     */
    public void Clear()
    {
        settingsRulesList.clear();
        criticalTemperatureList.clear();
        lowBalanceList.clear();
    }

    /**
     * Builds one CriticalTemperature per socket of the user and replaces the list for this
     * transport. Nothing happens if the user or the type is null.
     */
    public void LoadCriticalTemperature(CurrentUser currentUser, NotificationTypes type)
    {
        if (currentUser != null && type != null)
        {
            Socket[] arraySocket = currentUser.getSocketList();
            ArrayList<CriticalTemperature> arrayListSocket = new ArrayList<>();
            // The cache lookups below read the list that is still stored, because the put comes
            // only after the loop. For example, if socket 7 was cached as enabled with minimum
            // "5", the rebuilt entry keeps true and "5". A socket with no cached entry starts
            // disabled with "" thresholds.
            for (int i = 0; i < arraySocket.length; i++)
            {
                // get from cache
                String tempMin = getTempFromCache(type, arraySocket[i].socket_id, true);
                String tempMax = getTempFromCache(type, arraySocket[i].socket_id, false);

                CriticalTemperature criticalTemperature = new CriticalTemperature(arraySocket[i].socket_id, arraySocket[i].name, type.toString(), getEnabledFromCache(type, arraySocket[i].socket_id), tempMin, tempMax);

                for (Event e : arraySocket[i].events)
                {
                    if (e.name.equals(EventType.critical_temperature)){
                    }
                }

                arrayListSocket.add(criticalTemperature);
            }
            // Replacing the list drops the entries of sockets the user no longer has.
            criticalTemperatureList.put(type, arrayListSocket);
        }
    }

    /**
     * Works like LoadCriticalTemperature, but only master sockets get an entry. The cached minimum
     * balance and enable flag are carried over by socket id.
     */
    public void LoadBalance(CurrentUser currentUser, NotificationTypes type)
    {
        if (currentUser != null && type != null)
        {
            Socket[] arraySocket = currentUser.getSocketList();
            ArrayList<LowBalance> arrayListSocket = new ArrayList<>();
            for (int i = 0; i < arraySocket.length; i++)
            {
                // Sockets that are not masters are skipped, so they never appear in
                // lowBalanceList.
                if (arraySocket[i].is_master_socket)
                {
                    // get from cache
                    String tempMin = getLowBalanceFromCache(type, arraySocket[i].socket_id, true);

                    LowBalance lowBalance = new LowBalance(arraySocket[i].socket_id, arraySocket[i].name, type.toString(), getEnabledLowBalanceFromCache(type, arraySocket[i].socket_id), tempMin);

                    for (Event e : arraySocket[i].events)
                    {
                        if (e.name.equals(EventType.low_balance_of_sim))
                        {
                        }
                    }

                    arrayListSocket.add(lowBalance);
                }
            }
            // An empty list is still stored when the user has no master socket, so the getters
            // return an empty list rather than null.
            lowBalanceList.put(type, arrayListSocket);
        }
    }

    /**
     * Scans the cached list for this transport and returns the enable flag of the first entry with
     * this socket id. It returns false when there is no list or no match.
     */
    private boolean getEnabledFromCache(NotificationTypes type, int socketId)
    {
        if (criticalTemperatureList != null)
            if (criticalTemperatureList.containsKey(type))
            {
                ArrayList<CriticalTemperature> arraySocket = criticalTemperatureList.get(type);

                for (CriticalTemperature criticalTemperature : arraySocket)
                    if (criticalTemperature.socketId == socketId)
                    {
                        return criticalTemperature.enable;
                    }
            }
        return false;
    }

    private boolean getEnabledLowBalanceFromCache(NotificationTypes type, int socketId)
    {
        if (lowBalanceList != null)
            if (lowBalanceList.containsKey(type))
            {
                ArrayList<LowBalance> arraySocket = lowBalanceList.get(type);

                for (LowBalance lowBalance : arraySocket)
                    if (lowBalance.socketId == socketId) {
                        return lowBalance.enable;
                    }
            }
        return false;
    }

    /**
     * Returns the cached minimum or maximum threshold text for the socket, or "" when the
     * transport or socket has no cached entry.
     */
    private String getTempFromCache(NotificationTypes type, int socketId, boolean isTempMin)
    {
        if (criticalTemperatureList != null)
            if (criticalTemperatureList.containsKey(type))
            {
                ArrayList<CriticalTemperature> arraySocket = criticalTemperatureList.get(type);

                for (CriticalTemperature criticalTemperature : arraySocket)
                    if (criticalTemperature.socketId == socketId)
                    {
                        return isTempMin ? criticalTemperature.tempTemperatureMin : criticalTemperature.tempTemperatureMax;
                    }
            }
        return "";
    }

    /**
     * Only a minimum balance exists. With isTempMin false, a matching entry is passed over and the
     * method falls through to "".
     */
    private String getLowBalanceFromCache(NotificationTypes type, int socketId, boolean isTempMin)
    {
        if (lowBalanceList != null)
            if (lowBalanceList.containsKey(type))
            {
                ArrayList<LowBalance> arraySocket = lowBalanceList.get(type);

                for (LowBalance lowBalance : arraySocket)
                    if (lowBalance.socketId == socketId) {
                        if (isTempMin)
                            return lowBalance.tempBalanceMin;
                    }
            }
        return "";
    }
    
    
    /**
     * Sets every cached entry of the transport to the given state, then swaps each slot for a
     * fresh copy that carries that state. Calling set during the for-each does not change the
     * list's structure, so the iteration is not broken. It does nothing when the transport has no
     * list.
     */
    public void EnableCriticalTemperature(NotificationTypes type, boolean state){
        ArrayList<CriticalTemperature> criticalTemperatureArrayList = criticalTemperatureList.get(type);
        if (criticalTemperatureArrayList != null) {
            int index = 0;
            for (CriticalTemperature criticalTemperature : criticalTemperatureArrayList) {
                criticalTemperature.enable = state;
                CriticalTemperature newValue = new CriticalTemperature(criticalTemperature.socketId, 
                        criticalTemperature.socketName,
                        type.toString(), state, 
                        criticalTemperature.tempTemperatureMin, 
                        criticalTemperature.tempTemperatureMax);
                
            criticalTemperatureArrayList.set(index ++, newValue);
            }
            
            criticalTemperatureList.put(type, criticalTemperatureArrayList);
        }
    }

    /**
     * Low balance counterpart of EnableCriticalTemperature.
     */
    public void EnableLowBalance(NotificationTypes type, boolean state){
        ArrayList<LowBalance> lowBalanceArrayList = lowBalanceList.get(type);
        if (lowBalanceArrayList != null) {
            int index = 0;
            for (LowBalance lowBalance : lowBalanceArrayList) {
                lowBalance.enable = state;
                LowBalance newValue = new LowBalance(lowBalance.socketId, lowBalance.socketName, type.toString(), state, lowBalance.tempBalanceMin);

                lowBalanceArrayList.set(index ++, newValue);
            }

            lowBalanceList.put(type, lowBalanceArrayList);
        }
    }

    
    /**
     * Applies one server setting to the matching cached entry. An entry matches when its socket id
     * equals socket_id and the transport name equals transport_type. For example,
     * {"socket_id":7,"transport_type":"sms","event_settings":{"min_t":5}} with type sms sets entry
     * 7 to minimum 5 and text "5". The maximum stays as it was, and the entry becomes enabled.
     */
    public void AddCriticalTemperature(NotificationTypes type, JSONObject json)
    {
        if (json != null && type != null)
        {
            try
            {
                ArrayList<CriticalTemperature> arrayList = criticalTemperatureList.get(type);
                // Without an earlier LoadCriticalTemperature for this transport there is no list,
                // and the JSON is ignored.
                if (arrayList != null) {
                    for (CriticalTemperature criticalTemperature : arrayList)
                    {
                        // socket_id and transport_type are read again for every entry. A missing
                        // key throws JSONException, which ends the loop and is only printed.
                        if (criticalTemperature.socketId == json.getInt("socket_id") && type.toString().equals(json.getString("transport_type")))
                        {
                            JSONObject eventSettings = json.getJSONObject("event_settings");
                            if (eventSettings.has("min_t"))
                            {
                                criticalTemperature.temperatureMin = eventSettings.getInt("min_t");
                                // The text copy is what the cache getters return, so it has to
                                // stay in step with the int.
                                criticalTemperature.tempTemperatureMin = "" + criticalTemperature.temperatureMin;
                            }

                            if (eventSettings.has("max_t"))
                            {
                                criticalTemperature.temperatureMax = eventSettings.getInt("max_t");
                                criticalTemperature.tempTemperatureMax = "" + criticalTemperature.temperatureMax;
                            }

                            criticalTemperature.enable = true;
                            // Also marks the critical notification as enabled for this transport
                            // in DataManager.
                            DataManager.Get().setCriticalEnabled(type, true);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Low balance version of AddCriticalTemperature; the threshold is stored in balanceMin and
     * mirrored into tempBalanceMin.
     */
    public void AddLowBalance(NotificationTypes type, JSONObject json)
    {
        if (json != null && type != null)
        {
            try
            {
                ArrayList<LowBalance> arrayList = lowBalanceList.get(type);
                if (arrayList != null) {
                    for (LowBalance lowBalance : arrayList) {
                        if (lowBalance.socketId == json.getInt("socket_id") && type.toString().equals(json.getString("transport_type"))) {
                            JSONObject eventSettings = json.getJSONObject("event_settings");
                            if (eventSettings.has("low_balance_of_sim")) {
                                lowBalance.balanceMin = eventSettings.getInt("low_balance_of_sim");
                                lowBalance.tempBalanceMin = "" + lowBalance.balanceMin;
                            }

                            lowBalance.enable = true;
                            DataManager.Get().setCriticalEnabled(type, true);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    
    /** rule */
    private HashMap<NotificationTypes, ArrayList<NotificationSetting>> settingsRulesList = new HashMap<NotificationTypes, ArrayList<NotificationSetting>>();
    
    /**
     * Server event names a rule may carry. AddRule and RemoveRule ignore settings whose serverName
     * is not listed. Its size, 15, is also the starting capacity of each new rule list.
     */
    private ArrayList<String> baseRules = new ArrayList<String>(){{
        add("device_login");
        add("ac_power_source_lost");
        add("ac_power_source_restore");
        add("connection_with_socket_restored");
        add("connection_with_socket_lost");
        add("socket_turned_on");
        add("socket_turned_off");
        add("temperature_sensor_connected");
        add("temperature_sensor_disconnected");
        add("critical");
        add("low_balance_of_sim");

        add("critical_temperature_item");
        add("");
        add("low_balance_item");
        add("");
    }};

    /**
     * Reports true when the transport has no cached list, when the lengths differ, or when any
     * incoming entry is missing or stands at a different index. For example, cached [A, B] against
     * incoming [B, A] passes the contains check but fails at index 0. Matching relies on
     * CriticalTemperature.equals. A null argument throws NullPointerException.
     */
    public boolean IsCriticalDiffers(NotificationTypes transportType, CriticalTemperature[] arrayCriticalTemperature){
        if (arrayCriticalTemperature == null || transportType == null)
            throw new NullPointerException();

        boolean isDiffer = true;
        if (criticalTemperatureList.containsKey(transportType))
        {
            ArrayList<CriticalTemperature> criticalTemperatureArrayList = criticalTemperatureList.get(transportType);
            isDiffer = arrayCriticalTemperature.length != criticalTemperatureArrayList.size();
            if (!isDiffer)
            {
                int index = 0;
                for (CriticalTemperature criticalTemperature : arrayCriticalTemperature)
                {
                    if (!criticalTemperatureArrayList.contains(criticalTemperature))
                        return true;
                    else if (!criticalTemperatureArrayList.get(index).equals(criticalTemperature)) return true;
                    index++;
                }
            }
        }
        return isDiffer;
    }

    
    /**
     * Replaces the stored setting with the same name by a copy of the given one. The copy's
     * constructor sets savedEnable to the new enable value, so the rollback point moves as well.
     * It returns false when the transport has no list or no setting of that name.
     */
    public boolean UpdateRule(NotificationTypes transportType, NotificationSetting notificationSetting)
    {
        if (settingsRulesList != null)
        {
            if (settingsRulesList.containsKey(transportType))
            {
                ArrayList<NotificationSetting> arrayList = settingsRulesList.get(transportType);

                if (arrayList.contains(notificationSetting))
                {
                    NotificationSetting newNotificationSetting = new NotificationSetting(notificationSetting.name, notificationSetting.serverName, notificationSetting.json, notificationSetting.enable, notificationSetting.type);
                    
                    arrayList.set(arrayList.indexOf(notificationSetting), newNotificationSetting);

                    // Enabling a rule switches the transport on in DataManager. Disabling one
                    // leaves DataManager unchanged.
                    if (notificationSetting.enable) {
                        DataManager.Get().setNotificationTypeEnabled(transportType, true);
                    }
                    
                    settingsRulesList.put(transportType, arrayList);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Appends the setting when its serverName is allowed and no setting of the same name exists
     * yet. The transport gets an empty list even when the setting is rejected, so ContainsRules
     * turns true.
     */
    public boolean AddRule(NotificationTypes transportType, NotificationSetting notificationSetting)
    {
        if (!settingsRulesList.containsKey(transportType))
        {
            settingsRulesList.put(transportType, new ArrayList<NotificationSetting>(baseRules.size()));
        }
        
        if (baseRules.contains(notificationSetting.serverName))
        {
            ArrayList<NotificationSetting> arrayList = settingsRulesList.get(transportType);

            if (!arrayList.contains(notificationSetting))
            {
                arrayList.add(notificationSetting);
                settingsRulesList.remove(transportType);
                settingsRulesList.put(transportType, arrayList);
                
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same as AddRule, but it inserts at position. A position outside 0..size makes ArrayList.add
     * throw IndexOutOfBoundsException.
     */
    public boolean AddRule(NotificationTypes transportType, NotificationSetting notificationSetting, int position)
    {
        if (!settingsRulesList.containsKey(transportType))
        {
            settingsRulesList.put(transportType, new ArrayList<NotificationSetting>(baseRules.size()));
        }

        if (baseRules.contains(notificationSetting.serverName))
        {
            ArrayList<NotificationSetting> arrayList = settingsRulesList.get(transportType);

            if (!arrayList.contains(notificationSetting))
            {
                arrayList.add(position, notificationSetting);
                settingsRulesList.remove(transportType);
                settingsRulesList.put(transportType, arrayList);

                return true;
            }
        }
        return false;
    }

    /**
     * Membership is checked by name, but the removal uses pos. The caller must therefore pass the
     * index of that same setting, or another entry is removed.
     */
    public boolean RemoveRule(NotificationTypes transportType, NotificationSetting notificationSetting, int pos)
    {
        if (!settingsRulesList.containsKey(transportType))
        {
            settingsRulesList.put(transportType, new ArrayList<NotificationSetting>(baseRules.size()));
        }

        if (baseRules.contains(notificationSetting.serverName))
        {
            ArrayList<NotificationSetting> arrayList = settingsRulesList.get(transportType);

            if (arrayList.contains(notificationSetting))
            {
                arrayList.remove(pos);
                settingsRulesList.remove(transportType);
                settingsRulesList.put(transportType, arrayList);
                
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike IsCriticalDiffers, order does not matter here. Settings are matched only by name, so
     * a change to an enable flag alone is not counted as a difference. For example, stored [a, b]
     * against [b, a] gives false. A transport with no stored list gives true.
     */
    public boolean IsRulesDiffers(NotificationTypes transportType, NotificationSetting[] notificationSettingList)
    {
        if (notificationSettingList == null || transportType == null)
            throw new NullPointerException();
        
        boolean isDiffer = true;
        if (settingsRulesList.containsKey(transportType))
        {
            ArrayList<NotificationSetting> arrayList = settingsRulesList.get(transportType);
            isDiffer = notificationSettingList.length != arrayList.size();
            if (!isDiffer)
            {
                for (NotificationSetting notificationSetting : notificationSettingList)
                {
                    if (!arrayList.contains(notificationSetting)) return true;
                }
            }
        }
        return isDiffer;
    }

    /**
     * True whenever the transport has a list, even an empty one.
     */
    public boolean ContainsRules(NotificationTypes transportType)
    {
        if (settingsRulesList.size() != 0)
        {
            if (settingsRulesList.get(transportType) != null)
                return true;
        }
        return false;
    }

    /**
     * True as soon as one cached temperature entry of the transport is enabled. A null type or a
     * missing list gives false.
     */
    public boolean getCriticalTemperatureUpdate(NotificationTypes transportType)
    {
        if (transportType != null) {
            ArrayList<CriticalTemperature> arrayList = criticalTemperatureList.get(transportType);
            if (arrayList != null) {
                for (CriticalTemperature criticalTemperature : arrayList) {
                    if (criticalTemperature.enable)
                        return true;
                }
            }
        }
        return false;
    }

    public boolean getLowBalanceUpdate(NotificationTypes transportType)
    {
        if (transportType != null) {
            ArrayList<LowBalance> arrayList = lowBalanceList.get(transportType);
            if (arrayList != null) {
                for (LowBalance lowBalance : arrayList) {
                    if (lowBalance.enable)
                        return true;
                }
            }
        }
        return false;
    }


    /**
     * The rule list for the transport must exist, or the for-each throws NullPointerException.
     * Ordinary rules go in only when enabled and their json is not empty. Temperature entries go
     * in only when sendCriticals is set. Enabled low balance entries are always added.
     */
    public JSONArray getSendingJson(NotificationTypes transportType, boolean sendCriticals)
    {
        JSONArray jsonArray = new JSONArray();
        for (NotificationSetting n : settingsRulesList.get(transportType))
        {
            if (n.enable && !n.json.equals(""))
            {
                JSONObject jsonObject = n.getJson();
                jsonArray.put(jsonObject);
            }
        }

        if (sendCriticals && getCriticalTemperatureUpdate(transportType)) {
            ArrayList<CriticalTemperature> arrayList = criticalTemperatureList.get(transportType);
            for (CriticalTemperature criticalTemperature : arrayList) {
                if (criticalTemperature.enable)
                {
                    jsonArray.put(criticalTemperature.getSendingJson());
                    Log.w("Log_bc", "criticalTemp");
                }
            }
        }

        if (getLowBalanceUpdate(transportType)) {
            ArrayList<LowBalance> arrayList = lowBalanceList.get(transportType);
            for (LowBalance lowBalance : arrayList) {
                if (lowBalance.enable) {
                    Log.w("Log_bc", "balance");
                    jsonArray.put(lowBalance.getSendingJson());
                }
            }
        }
        return jsonArray;
    }

    /**
     * Checks temperature entries first, then low balance entries, then ordinary rules. Ordinary
     * rules are checked only when at least one of the two entry lists exists for the transport.
     * With neither list, the result is false even if a rule is enabled, and reaching the rule loop
     * needs the rule list to exist.
     */
    public boolean isAtLeastOneEnable(NotificationTypes transportType)
    {
        // critical temperature
        ArrayList<CriticalTemperature> arrayList = criticalTemperatureList.get(transportType);
        ArrayList<LowBalance> lowBalances = lowBalanceList.get(transportType);

        if (arrayList != null || lowBalances != null) {
            if (arrayList != null) {
                for (CriticalTemperature criticalTemperature : arrayList) {
                    if (criticalTemperature.enable)
                        return true;
                }
            }

            if (lowBalances != null) {
                for (LowBalance lowBalance : lowBalances) {
                    if (lowBalance.enable)
                        return true;
                }
            }

            for (NotificationSetting n : settingsRulesList.get(transportType))
                if (n.enable)
                    return true;
        }

        return false;
    }

    public boolean isAtLeastOneCriticalEnable(NotificationTypes transportType)
    {
        // critical temperature
        ArrayList<CriticalTemperature> arrayList = criticalTemperatureList.get(transportType);
        if (arrayList != null) {
            for (CriticalTemperature criticalTemperature : arrayList) {
                if (criticalTemperature.enable)
                    return true;
            }
        }
        return false;
    }

    public boolean isAtLeastOneLowBalanceEnable(NotificationTypes transportType)
    {
        // low balance
        ArrayList<LowBalance> arrayList = lowBalanceList.get(transportType);
        if (arrayList != null) {
            for (LowBalance lowBalance : arrayList) {
                if (lowBalance.enable)
                    return true;
            }
        }
        return false;
    }

    /**
     * Writes the state into both flags, so the change also becomes the point RestoreSavedEnable
     * returns to.
     */
    public void setAllEnable(NotificationTypes transportType, boolean state)
    {
        for (NotificationSetting n : settingsRulesList.get(transportType))
        {
            n.enable = state;
            n.savedEnable = n.enable;
        }
    }


    /**
     * The savedEnable snapshot is what RestoreSavedEnable rolls back to. This loop throws when the
     * transport has no list; RestoreSavedEnable then has nothing to roll back.
     */
    public void UpdateSavedEnable(NotificationTypes transportType)
    {
        for (NotificationSetting n : settingsRulesList.get(transportType))
        {
            n.savedEnable = n.enable;
        }
    }
    
    /**
     * Puts each rule's enable back to its last snapshot. It returns quietly when the transport has
     * no rule list.
     */
    public void RestoreSavedEnable(NotificationTypes transportType)
    {
        if (!ContainsRules(transportType))
            return;
        for (NotificationSetting n : settingsRulesList.get(transportType))
        {
            n.enable = n.savedEnable;
        }
    }

    /**
     * Restores the temperature entries from their own savedEnable. The loop throws
     * NullPointerException when the transport has no temperature list.
     */
    public void RestoreTemperatureSavedEnable(NotificationTypes transportType)
    {
        ArrayList<CriticalTemperature> arrayCritTemp = criticalTemperatureList.get(transportType);
        for (CriticalTemperature n : arrayCritTemp)
        {
            n.enable = n.savedEnable;
        }
    }

    
    /**
     * Returns the stored list object itself, so changes made by the caller change the cache. It
     * returns null when the transport has no list.
     */
    public ArrayList<NotificationSetting> getRulesList(NotificationTypes transportType)
    {
        return ContainsRules(transportType) ? settingsRulesList.get(transportType) : null;
    }

    public ArrayList<CriticalTemperature> getCriticalTemperatureList(NotificationTypes transportType)
    {
        return criticalTemperatureList.containsKey(transportType) ? criticalTemperatureList.get(transportType) : null;
    }

    public ArrayList<LowBalance> getLowBalanceList(NotificationTypes transportType)
    {
        return lowBalanceList.containsKey(transportType) ? lowBalanceList.get(transportType) : null;
    }

    /**
     * Stores the caller's list object as the cache for the transport, replacing what
     * LoadCriticalTemperature built.
     */
    public void setCriticalTemperatureList(NotificationTypes transportType, ArrayList<CriticalTemperature> criticalTemperatureList)
    {
         this.criticalTemperatureList.put(transportType,criticalTemperatureList);
    }

    public void setLowBalanceList(NotificationTypes transportType, ArrayList<LowBalance> lowBalanceList)
    {
        this.lowBalanceList.put(transportType,lowBalanceList);
    }


}
