/*
 * Models one smart socket as the server describes it. The constructor reads a socket JSON object
 * into fields for state, balance, tags, timers, sensor data and events, then initLastProfileDate
 * reads the last profile's relay state, climate settings and schedules. Each optional section is
 * parsed in its own try block, so a missing or malformed part keeps its defaults while the rest
 * still loads. getLastDataJsonModel writes the editable profile parts back under the same key
 * names, and slaves holds child sockets that callers link in. Balance changes go to one static
 * listener shared by all instances.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dalvito.smartsocket2.Utils;
import ru.dalvito.smartsocket2.customs.Version;
import ru.dalvito.smartsocket2.data.RosettInner.Event;
import ru.dalvito.smartsocket2.listeners.OnActionListener;
import ru.dalvito.smartsocket2.net.DataManager;

public class Socket implements Serializable {
    private static final long serialVersionUID = -6801916806819714960L;

    /**
     * Marks an unset temperature; it is used for the climate bounds and as the default when
     * reading sensor_temperature.
     */
    public static final int temperatureValueForEmpty = -100;

    public String climateControlType = "";
    public int climateTemperatureMin = temperatureValueForEmpty;
    public int climateTemperatureMax = temperatureValueForEmpty;
    public boolean state_relay = false;
    public boolean isChoosen = false;

    public boolean hasTimer = false;
    public String timerRelayState = "";
    public int timerActivatedBy = 0;
    public int timerCreatedAt = 0;
    public int secondsLeft = 0;

    public String temperature = "";
    /**
     * Stays -1 when the socket JSON has no last_data block.
     */
    public int signal = -1;
    private boolean isBalanceUpdating = false;
    private double socket_balance;
    public boolean is_master_socket = true;
    public ArrayList<Event> events = new ArrayList<>();

    /**
     * True only when balance_info had an error or was unprocessed and a usable last_known_balance
     * was read.
     */
    private boolean lastKnownBalanceAvaliable = false;

    public int index;
    /**
     * The socket JSON exactly as received, kept so getInJson can rebuild it.
     */
    public final String inJSONString;
    public final String name;
    public boolean is_online;
    public String ussd_balance_check;
    public Version software_version;
    private double last_known_balance;
    public boolean is_balance_failed;
    public boolean is_power_lost;
    public boolean slave_disconnected_from_network;
    public final String socket_network_id;
    public String tag_in_room;
    public String tag_place_in_room;
    public String tag_device;
    public String imei;
    public String msisdn;
    public final String socket_type;
    public final int socket_id;
    public final int socket_parent_id;
    private final String icon_id;
    public int choosenIconId;
    public int socket_command_id;
    public int timezone;
    public boolean is_temperature_sensor_connected;

    /**
     * Balance can be requested by USSD only when the socket holds a non-empty code string.
     */
    public boolean ussdAvailable() {
        return ussd_balance_check != null && !ussd_balance_check.isEmpty();
    }

    public double getLastKnownBalance() {
        return last_known_balance;
    }

    private ArrayList<Schedule> schedulesList = new ArrayList<>();

    private ArrayList<Socket> slaves = new ArrayList<>();

    public Socket(JSONObject socketJson, int index) {
        this.index = index;
        inJSONString = socketJson.toString();
        name = socketJson.optString("name", "");
        is_online = socketJson.optBoolean("is_online", false);

        // optString gives the text "null" for JSON null, so that is read as no USSD code.
        ussd_balance_check = socketJson.isNull("ussd_balance_check") ? "" : socketJson.optString("ussd_balance_check");

        // software_version is read first with getString, so a socket without it throws here and
        // its balance is never read; the catch below lets the rest of the constructor go on.
        try {
            software_version = new Version(socketJson.getString("software_version"));
            if (!socketJson.isNull("balance_info")) {
                JSONObject balanceInfo = socketJson.getJSONObject("balance_info");
                if (balanceInfo != null) {
                    // A processed, error-free reply gives the current balance; any other reply
                    // falls back to last_known_balance, which also fills the last_known_balance
                    // field. Example: is_error true with last_known_balance {is_error:false,
                    // ussd_balance_amount:"12.5"} sets both balances to 12.5.
                    if (!balanceInfo.getBoolean("is_error") && balanceInfo.getBoolean("is_processed")) {
                        String b = balanceInfo.getString("ussd_balance_amount");
                        // The server may send the literal text "null", so it is filtered before
                        // parsing; any other non-numeric text throws NumberFormatException, which
                        // the catch below takes.
                        if (!b.isEmpty() && !b.equals("null"))
                            setSocketBalance(Double.parseDouble(balanceInfo.getString("ussd_balance_amount")));
                        is_balance_failed = !balanceInfo.getBoolean("is_processed");
                    } else {
                        JSONObject last_known_balance = balanceInfo.getJSONObject("last_known_balance");

                        lastKnownBalanceAvaliable = last_known_balance != null;
                        if (last_known_balance != null)
                            if (!last_known_balance.getBoolean("is_error")) {
                                this.last_known_balance = Double.parseDouble(last_known_balance.getString("ussd_balance_amount"));
                                // setSocketBalance also fires the shared balance listener, so that
                                // listener runs while this socket is still being built.
                                setSocketBalance(this.last_known_balance);
                                is_balance_failed = !last_known_balance.getBoolean("is_processed");
                            } else
                                lastKnownBalanceAvaliable = false;
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }

        is_power_lost = false;
        slave_disconnected_from_network = false;
        socket_network_id = socketJson.optString("socket_network_id", "");

        tag_in_room = socketJson.optString("tag_in_room", "");
        // optString gives the text "null" for a JSON null, so that text becomes an empty tag here
        // and for the next three fields.
        if (tag_in_room == null || tag_in_room.equals("null"))
            tag_in_room = "";

        tag_place_in_room = socketJson.optString("tag_place_in_room", "");
        if (tag_place_in_room == null || tag_place_in_room.equals("null"))
            tag_place_in_room = "";

        tag_device = socketJson.optString("tag_device", "");
        if (tag_device == null || tag_device.equals("null"))
            tag_device = "";

        imei = socketJson.optString("imei", "");
        if (imei == null || imei.equals("null"))
            imei = "";
        msisdn = socketJson.optString("msisdn", "");
        socket_type = socketJson.optString("socket_type", "");
        socket_id = socketJson.optInt("socket_id", 0);
        // optBoolean without a default gives false when the key is missing, replacing the true set
        // in the field initializer.
        is_master_socket = socketJson.optBoolean("is_master_socket");
        socket_parent_id = socketJson.optInt("socket_parent_id", 0);
        icon_id = socketJson.optString("icon_id", "");
        try {
            // Only all-digit icon ids are parsed; a digit string too long for an int throws
            // NumberFormatException and ends up as 0 in the catch.
            if (icon_id.matches("[0-9]+"))
                choosenIconId = Integer.parseInt(icon_id);
            else
                choosenIconId = 0;
        } catch (Exception e) {
            choosenIconId = 0;
        }
        try {
            // Each timer overwrites the same fields, so the last entry of last_timers wins, and
            // hasTimer is true only if that entry still has seconds left.
            JSONArray timersArray = socketJson.getJSONArray("last_timers");
            for (int i = 0; i < timersArray.length(); i++) {
                JSONObject timer = timersArray.getJSONObject(i);
                timerRelayState = timer.getString("default_relay_state");
                timerActivatedBy = timer.getInt("activate_by");
                timerCreatedAt = timer.getInt("date_created");
                secondsLeft = timer.getInt("seconds_left");
                hasTimer = secondsLeft > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONObject lastData = socketJson.getJSONObject("last_data");
            JSONObject data = lastData.getJSONObject("data");

            int t = data.optInt("sensor_temperature", temperatureValueForEmpty);

            // temperature stays an empty string when the reading is missing or equals the empty
            // marker.
            if (t != Socket.temperatureValueForEmpty)
                this.temperature = String.valueOf(t);
            signal = data.optInt("gsm_signal_quality", -1);

            // The reported sensor state is only a starting value; the sensor events below can
            // change it.
            is_temperature_sensor_connected = data.optString("sensor_state_temperature", "").equalsIgnoreCase("ACTIVE");

            JSONArray jsonEventArray = lastData.getJSONArray("events");
            for (int i = 0; i < jsonEventArray.length(); i++) {
                JSONObject jsonEvent = jsonEventArray.getJSONObject(i);
                Event e = new Event(jsonEvent);
                events.add(e);
            }


            // Events are applied in array order, so the latest one decides each flag. Example:
            // ac_power_source_lost followed by ac_power_source_restore leaves is_power_lost false.
            if (events.size() > 0)
                for (Event e : events) {
                    switch (e.name) {
                        case ac_power_source_lost:
                            is_power_lost = true;
                            break;
                        case ac_power_source_restore:
                            is_power_lost = false;
                            break;
                        case slave_connected_to_network:
                            slave_disconnected_from_network = false;
                            break;
                        case slave_disconnected_from_network:
                            slave_disconnected_from_network = true;
                            break;
                        case temperature_sensor_connected:
                            is_temperature_sensor_connected = true;
                            break;
                        case temperature_sensor_disconnected:
                            is_temperature_sensor_connected = false;
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after the fields above are set and reads last_profile from the same JSON.
        initLastProfileDate(socketJson);
    }

    public boolean getBalanceAvailable() {
        // Balance features need a software_version at or above the version given here; a missing
        // version means no balance.
        return software_version != null && software_version.compareTo(new Version("1.1.0.9")) >= 0;
    }

    public boolean getIsBalanceUpdating() {
        return isBalanceUpdating;
    }

    public void setIsBalanceUpdating(boolean isBalanceUpdating) {
        this.isBalanceUpdating = isBalanceUpdating;
    }

    public double getSocketBalance() {
        return socket_balance;
    }

    public boolean isLastKnownBalanceAvailable() {
        return lastKnownBalanceAvaliable;
    }

    public void setSocketBalance(double socket_balance) {
        this.socket_balance = socket_balance;

        this.OnBalanceChanged();
    }

    /**
     * Static, so one listener serves every Socket and a later set replaces the earlier one.
     */
    private static OnActionListener balancePropertyChanged;

    public static void setBalancePropertyChangedListener(OnActionListener listener) {
        balancePropertyChanged = listener;
    }

    private void OnBalanceChanged() {
        if (balancePropertyChanged != null) {
            balancePropertyChanged.OnAction();
        }
    }

    public enum SocketPopup {
        critical,
        climate
    }

    /**
     * A popup is wanted only while no temperature sensor is connected and the matching feature is
     * set up.
     */
    public boolean isPopupRequired(SocketPopup type) {
        switch (type) {

            case critical:
                return !is_temperature_sensor_connected && hasCritical();
            case climate:
                return !is_temperature_sensor_connected && hasClimatControle();
        }
        return false;
    }

    public boolean hasSchedule() {
        return schedulesList.size() > 0;
    }

    public boolean hasClimatControle() {
        // Climate control counts as set only when the type is non-empty and both bounds differ
        // from the empty marker; ResetClimateSettings clears all three.
        return !climateControlType.equals("") && climateTemperatureMin != temperatureValueForEmpty && climateTemperatureMax != temperatureValueForEmpty;
    }

    public boolean hasCritical() {
        // Depends on the global critical settings from DataManager, not on this socket's fields,
        // so it gives the same answer for every socket.
        return DataManager.Get().getCriticalEnabled(NotificationRules.NotificationTypes.email) || DataManager.Get().getCriticalEnabled(NotificationRules.NotificationTypes.push);
    }

    public boolean hasTimer() {
        return hasTimer;
    }


    /**
     * Parses the stored string again, so each call gives a new object and changes to it do not
     * reach this socket; on a parse failure it returns null.
     */
    public JSONObject getInJson() {
        JSONObject o = null;
        try {
            o = new JSONObject(inJSONString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }

    public void initLastProfileDate(JSONObject socketJson) {
        JSONObject lastProfile = null;
        try {
            lastProfile = socketJson.getJSONObject("last_profile");
            // A missing or zero timezone is replaced by Utils.getTimezoneSec().
            timezone = lastProfile.optInt("timezone", Utils.getInstance().getTimezoneSec());

            if (timezone == 0)
                timezone = Utils.getInstance().getTimezoneSec();

            // Any relay state other than CLOSED counts as open, matching the OPENED/CLOSED pair
            // written by getLastDataJsonModel.
            if (lastProfile.getString("default_relay_state").equals("CLOSED"))
                state_relay = false;
            else
                state_relay = true;
        } catch (Exception e) {
        }

        // If last_profile was missing, lastProfile is still null here, so this block and the
        // schedule block fail and are skipped, leaving the climate defaults and no schedules.
        try {
            JSONObject climateControls = lastProfile.getJSONObject("climate_control");
            climateControlType = climateControls.getString("climate_control_type");
            climateTemperatureMin = climateControls.getInt("temperature_min");
            // If temperature_max is missing, the type and minimum are already set but the maximum
            // stays at the empty marker, so hasClimatControle still reports false.
            climateTemperatureMax = climateControls.getInt("temperature_max");
        } catch (Exception e) {
        }

        try {
            JSONArray schedule = lastProfile.getJSONArray("schedule");
            for (int j = 0; j < schedule.length(); j++) {
                JSONObject s = schedule.getJSONObject(j);
                Schedule schedule1 = new Schedule();
                // Each part of a schedule entry has its own try, so a missing part stays unset
                // while the entry is still added.
                try {
                    JSONArray dayDiapason = s.getJSONArray("list_of_weekdays");
                    for (int i = 0; i < dayDiapason.length(); i++) {
                        schedule1.getDaysDiapason().add(dayDiapason.getString(i));
                    }
                } catch (Exception e) {
                }

                try {
                    JSONArray timeRange = s.getJSONArray("range_time_of_day");
                    for (int i = 0; i < timeRange.length(); i++) {
                        // The time array holds two slots; a third value throws out of bounds,
                        // which the catch takes after the first two are stored.
                        schedule1.getTimeRange()[i] = timeRange.getString(i);
                    }
                } catch (Exception e) {
                }

                try {
                    JSONArray dateRange = s.getJSONArray("range_utc_timestamps");
                    for (int i = 0; i < dateRange.length(); i++) {
                        // Timestamps are read with getInt and widened into the long slots.
                        schedule1.getDateRange()[i] = dateRange.getInt(i);
                    }
                } catch (Exception e) {
                }

                schedulesList.add(schedule1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the Schedule references into the existing list, so later changes to the passed list
     * do not affect this one, but the Schedule objects are shared.
     */
    public void CopySchedule(ArrayList<Schedule> schedulesList) {
        this.schedulesList.clear();
        for (Schedule s : schedulesList) {
            this.schedulesList.add(s);
        }
    }

    /**
     * Sets each schedule's number to its list index, so that number matches position after entries
     * are added or removed.
     */
    public void CheckScheduleNumber(){
        for (int i = 0; i < schedulesList.size(); i++) {
            Schedule s = schedulesList.get(i);
            s.number = i;
        }
    }

    public void ResetClimateSettings() {
        climateControlType = "";
        climateTemperatureMin = temperatureValueForEmpty;
        climateTemperatureMax = temperatureValueForEmpty;
    }

    public ArrayList<Schedule> getSchedulesList() {
        return schedulesList;
    }

    /**
     * Unlike CopySchedule, this keeps the caller's list itself, so later changes to it show here.
     */
    public void setSchedulesList(ArrayList<Schedule> schedulesList) {
        this.schedulesList = schedulesList;
    }


    /**
     * Builds the profile body under the same key names initLastProfileDate reads: timezone,
     * default_relay_state, every schedule through Schedule.getJsonModel, and climate_control only
     * when hasClimatControle's conditions hold.
     */
    public JSONObject getLastDataJsonModel() {
        JSONObject jsonLastDataModel = new JSONObject();

        try {
            jsonLastDataModel.put("timezone", timezone);

            String stateRelayValue;
            if (state_relay)
                stateRelayValue = "OPENED";
            else
                stateRelayValue = "CLOSED";

            jsonLastDataModel.put("default_relay_state", stateRelayValue);

            JSONArray scheduleJsonArray = new JSONArray();
            for (int i = 0; i < schedulesList.size(); i++) {
                Schedule schedule = schedulesList.get(i);
                scheduleJsonArray.put(schedule.getJsonModel());
            }
            jsonLastDataModel.put("schedule", scheduleJsonArray);

            if (!climateControlType.equals("") && climateTemperatureMin != Socket.temperatureValueForEmpty && climateTemperatureMax != Socket.temperatureValueForEmpty) {
                JSONObject climateControlJson = new JSONObject();

                climateControlJson.put("climate_control_type", climateControlType);
                climateControlJson.put("temperature_min", climateTemperatureMin);
                climateControlJson.put("temperature_max", climateTemperatureMax);
                jsonLastDataModel.put("climate_control", climateControlJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonLastDataModel;
    }

    /**
     * Returns a new array, so changing it does not alter the slave list, though the Socket objects
     * are the same ones.
     */
    public Socket[] getSlaves() {
        return this.slaves.toArray(new Socket[this.slaves.size()]);
    }

    public void addSlave(Socket slave) {
        this.slaves.add(slave);
    }

    /**
     * Socket does not override equals, so this removes the first entry that is this very object.
     */
    public void removeSlave(Socket slave) {
        this.slaves.remove(slave);
    }

    /**
     * Takes a list index; the other overload takes the object.
     */
    public void removeSlave(int position) {
        this.slaves.remove(position);
    }

    public void clearSlaves() {
        this.slaves.clear();
    }
}
