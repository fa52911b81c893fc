/*
 * Plain holder for one notification rule: which socket and event it watches, its thresholds in
 * EventSettings, and how it is delivered.
 */
package ru.dalvito.smartsocket2.data;

public class RulesOfNotification {

    public String user_id;
    public String user_app_id;
    public String rule_id;
    public int socket_id;
    public String event_type;
    public EventSettings event_settings;
    public String transport_type;

    public class EventSettings {
        public String min_t;
        public String max_t;
        public String low_balance_of_sim; // (balance)
    }
}
