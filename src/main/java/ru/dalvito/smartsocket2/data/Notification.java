/*
 * Holds one notification's icon, texts, time, type and flags. Its time is formatted through a
 * single DateHelper that the static initializer builds for all instances. clone gives each copy
 * its own calendar, so the time can be changed independently.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.dalvito.smartsocket2.helpers.DateHelper;

/**
 * One event of the notifications list or of a push message.
 */
public class Notification implements Cloneable, Serializable {
    public int IconId;
    public String Name;
    public String Description;
    public GregorianCalendar Time;
    public String HappenedAt;
    public Boolean Visible;
    public String Type;
    public String IsError;

    private static DateHelper formatter;

    /**
     * Requires Time to be set; the two filled constructors store whatever calendar they are given.
     */
    public String getTime() {
        return formatter.Format(Time.getTime());
    }

    /**
     * Stamps the current time and hides the notification; the other fields stay null.
     */
    public Notification() {
        this.Time = new GregorianCalendar();
        this.Time.setTime(new Date());
        this.Visible = false;
    }

    /**
     * Leaves HappenedAt and IsError null.
     */
    public Notification(int iconId, String name, String description, GregorianCalendar time, Boolean visible, String type) {
        this.IconId = iconId;
        this.Name = name;
        this.Description = description;
        this.Time = time;
        this.Visible = visible;
        this.Type = type;
    }

    public Notification(int iconId, String name, String description, String happenedAt, GregorianCalendar time, Boolean visible, String type, String isError) {
        this.IconId = iconId;
        this.Name = name;
        this.Description = description;
        this.HappenedAt = happenedAt;
        this.Time = time;
        this.Visible = visible;
        this.Type = type;
        this.IsError = isError;
    }

    @Override
    public boolean equals(Object o) {
        // Compares icon, time in milliseconds, description, name and type, ignoring Visible,
        // HappenedAt and IsError; the other object's Description, Name and Type must be non-null
        // once the earlier fields match.
        return (o == null)? false : !(o instanceof Notification) ? false
                : ((Notification) o).IconId != IconId ? false
                : ((Notification) o).Time.getTime().getTime() !=
                Time.getTime().getTime() ? false
                : !((Notification) o).Description.equals(Description) ? false
                : !((Notification) o).Name.equals(Name) ? false
                : ((Notification) o).Type.equals(Type);
    }

    static {
        formatter = new DateHelper("DDD, hh:mm");
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone already copies every field, so only the Time line changes anything: it gives
        // the copy its own calendar while the strings stay shared.
        Notification obj = (Notification) super.clone();
        obj.IconId = this.IconId;
        obj.Name = this.Name;
        obj.Description = this.Description;
        obj.Time = (GregorianCalendar) this.Time.clone();
        obj.Visible = this.Visible;
        obj.Type = this.Type;

        return obj;
    }
}
