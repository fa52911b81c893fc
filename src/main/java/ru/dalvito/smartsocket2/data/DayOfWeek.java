/*
 * Pairs a day's display name with the name used for the server, plus a selection flag starting
 * false.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;

public class DayOfWeek implements Serializable {

    private static final long serialVersionUID = 3623383665404271965L;

    public final String name;

    public final String serverName;

    public boolean enable = false;

    public DayOfWeek(String name, String serverName) {
        this.name = name;
        this.serverName = serverName;
    }
}
