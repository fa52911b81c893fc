/*
 * Builds one device event from a JSON object, taking the event name, socket id and UTC time and
 * recording whether all three keys were present.
 */
package ru.dalvito.smartsocket2.data.RosettInner;

import java.io.Serializable;

import org.json.JSONObject;

import ru.dalvito.smartsocket2.helpers.EnumHelper;

public class Event implements Serializable {
    public EventType name;
    public int socket_id;
    public int time_utc;
    public boolean isValid;

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof Event)) {
            return false;
        }

        Event ev = (Event) other;

        return ev.name.equals(name) && ev.socket_id == socket_id && ev.time_utc == time_utc;
    }

    @Override
    public int hashCode() {
        // The hash leaves out name even though equals compares it, so events that differ only in
        // name share a hash.
        return socket_id * 31 + time_utc;
    }

    public Event(JSONObject jsonEvent) {
        // Missing keys do not stop construction; the fields just take defaults, so callers have to
        // check isValid.
        isValid = checkJson(jsonEvent);

        String nameString = jsonEvent.optString("event", "unknown");
        // Names not found in EventType resolve to its first constant, unknown.
        name = EnumHelper.valueOf(EventType.class, nameString);

        socket_id = jsonEvent.optInt("socket_id", -1);
        time_utc = jsonEvent.optInt("time_utc", -1);
    }

    private boolean checkJson(JSONObject jsonEvent) {
        return jsonEvent.has("event") && jsonEvent.has("socket_id") && jsonEvent.has("time_utc");
    }
}
