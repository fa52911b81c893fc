/*
 * Mirrors a notifications list: the start of the date range, the id of the last read event, and
 * separate lists of new and read notifications. Each Notification carries title and text, its
 * type, event and socket ids, and its happening time as both a number and a string. It also nests
 * Data, with socket, SIM and network identifiers and rows of socket state, and ExtraData, which
 * describes the caller of a command. Nothing here parses or checks values; the classes only hold
 * them in public fields.
 */
package ru.dalvito.smartsocket2.data.RosettInner;

import java.util.ArrayList;

public class NotificationsListResult {
    public String date_range_start;
    public String last_read_event_id;
    public ArrayList<Notification> events_new;
    public ArrayList<Notification> events_read;

    /**
     * The nested classes are non-static, so each instance belongs to an enclosing
     * NotificationsListResult.
     */
    public class Notification {
        public String text;
        public String data_type;
        public Data data;
        public String happened_at_string;
        public ExtraData extra_data;
        public String event_type;
        public int event_id;
        public int socket_id;
        public long happened_at;
        public String title;
        public boolean is_read;
    }

    public class ExtraData {
        public String command_caller_type;
        public String error_text;
        public String command_caller_id;
    }

    public class Data {
        public String description;
        public DataRowChanges data_row_changes;
        public String socket_message_id;
        public String imsi;
        public String imei;
        public String socket_network_id;
        public String iccid;
        public String socket_parent_id;
        public int socket_id;
        public DataRowOriginal data_row_original;
        public long time_utc;
        public boolean enabled;
        public String msisdn;
    }

    /**
     * Sensor, power, relay, signal and network states are all kept as strings, with no units or
     * parsing.
     */
    public class DataRowOriginal {
        public String sensor_state_temperature;
        public String state_ac_power;
        public String gsm_signal_dbm;
        public String sensor_temperature;
        public String gsm_signal_quality;
        public String state_relay;
        public String gsm_signal_csq;
        public String state_network;
    }

    public class DataRowChanges {
        public String state_network;
    }
}
