/*
 * Holds one schedule entry of a socket: a list of weekday strings, a start/end time-of-day pair
 * and a start/end timestamp pair. Socket.initLastProfileDate fills it through the getters, which
 * hand out the live list and arrays. Socket.getLastDataJsonModel sends it back through
 * getJsonModel, which leaves out any part that is unset.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements Serializable {
    private static final long serialVersionUID = 5865058827759810374L;

    /**
     * Marks an unset date bound. It is written by the constructor and checked by
     * getJsonModel.
     */
    public static final long emptyValueForDate = -1L;

    /**
     * Position in the socket's schedule list; Socket.CheckScheduleNumber rewrites it from the list
     * index.
     */
    public int number = 0;

    private ArrayList<String> daysDiapason = new ArrayList<>();
    /**
     * Slot 0 is the start and slot 1 the end; both stay null until written through getTimeRange.
     */
    private String[] timeRange = new String[2];
    private long[] dateRange = new long[2];

    public Schedule() {
        dateRange[0] = emptyValueForDate;
        dateRange[1] = emptyValueForDate;
    }

    public void setDaysDiapason(ArrayList<String> daysDiapason) {
        this.daysDiapason = daysDiapason;
    }

    public ArrayList<String> getDaysDiapason() {
        return daysDiapason;
    }

    public String[] getTimeRange() {
        return timeRange;
    }

    public long[] getDateRange() {
        return dateRange;
    }

    /**
     * Builds the server form, where an empty weekday list, a null start time or an unset start
     * date drops that key. Example: timeRange {"08:00", null} gives range_time_of_day ["08:00"].
     */
    public JSONObject getJsonModel() {
        JSONObject jsonModel = new JSONObject();

        if (daysDiapason.size() > 0) {
            JSONArray jsonDaysArray = new JSONArray();
            for (int i = 0; i < daysDiapason.size(); i++) {
                jsonDaysArray.put(daysDiapason.get(i));
            }
            try {
                jsonModel.put("list_of_weekdays", jsonDaysArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (timeRange[0] != null) {
            JSONArray jsonTimeArray = new JSONArray();
            jsonTimeArray.put(timeRange[0]);
            if (timeRange[1] != null)
                jsonTimeArray.put(timeRange[1]);
            try {
                jsonModel.put("range_time_of_day", jsonTimeArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (dateRange[0] != emptyValueForDate) {
            JSONArray jsonDateArray = new JSONArray();
            jsonDateArray.put(dateRange[0]);
            if (dateRange[1] != emptyValueForDate)
                jsonDateArray.put(dateRange[1]);
            try {
                jsonModel.put("range_utc_timestamps", jsonDateArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonModel;
    }
}
