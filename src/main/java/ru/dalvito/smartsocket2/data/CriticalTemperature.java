/*
 * Holds one socket's critical-temperature limits both as ints and as strings; getSendingJson turns
 * the strings into a request object and UpdateValues copies them back into the ints. The
 * constructor makes enable and savedEnable equal. Equality covers the limits, socket id, name and
 * transport type but neither flag.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CriticalTemperature implements Serializable {

    private static final long serialVersionUID = -99927744202426556L;
    
    public boolean enable = false;
    
    public boolean savedEnable = false;
    
    public int temperatureMin;
    
    /**
     * String form of the lower limit, read by getSendingJson and UpdateValues; an empty string
     * means no limit.
     */
    public String tempTemperatureMin;
    
    public int temperatureMax;
    
    public String tempTemperatureMax;
    
    public final int socketId;

    private final String transportType;
    
    public final String socketName;
    
    public CriticalTemperature(int socketId, String socketName, String transportType, boolean isEnabled, String min, String max) {
        this.transportType = transportType;
        this.socketId = socketId;
        this.socketName = socketName;
        this.enable = isEnabled;
        this.savedEnable = this.enable;
        // A null or empty string gives limit 0 and an empty string form; any other text must be a
        // whole number or Integer.parseInt throws NumberFormatException.
        if((min != null) && (min.length() > 0)){
            this.temperatureMin = Integer.parseInt(min);
            this.tempTemperatureMin = min;
        } else {
            this.temperatureMin = 0;
            this.tempTemperatureMin = "";
        }
        if((max != null) && (max.length() > 0)){
            this.temperatureMax = Integer.parseInt(max);
            this.tempTemperatureMax = max;
        } else {
            this.temperatureMax = 0;
            this.tempTemperatureMax = "";
        }
    }
    
    @Override
    public boolean equals(Object o) {
        return (o == null) ? false : !(o instanceof CriticalTemperature) ? false
                : ((CriticalTemperature)o).temperatureMax != temperatureMax ? false 
                        : ((CriticalTemperature)o).temperatureMin != temperatureMin ? false 
                                : ((CriticalTemperature)o).socketId != socketId ? false 
                                        : !((CriticalTemperature)o).transportType.equals(transportType) ? false 
                                                : ((CriticalTemperature)o).socketName.equals(socketName);
    }

    /**
     * Only the limits are hashed, which stays consistent with equals; for example min 5 and max 30
     * give 31*5+30 = 185.
     */
    @Override
    public int hashCode() {
        return 31 * temperatureMin + temperatureMax;
    }
    
    /**
     * Builds socket_id, event_type, transport_type and an event_settings object whose limits come
     * from the string fields, not the int ones.
     */
    public JSONObject getSendingJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("socket_id", socketId);
            jsonObject.put("event_type", "critical_temperature");
            JSONObject jsonValues = new JSONObject();

            // An empty string leaves min_t out, so an unset lower limit is omitted rather than
            // sent as 0.
            if(tempTemperatureMin.length() != 0) {
                jsonValues.put("min_t", Integer.parseInt(tempTemperatureMin));
            }
            
            if(tempTemperatureMax.length() != 0) {
                jsonValues.put("max_t", Integer.parseInt(tempTemperatureMax));
            }
            
            jsonObject.put("event_settings", jsonValues);
            jsonObject.put("transport_type", transportType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return jsonObject;
    }
    
    /**
     * Both parses share one try, so text that fails to parse leaves that limit unchanged and skips
     * any parse after it; savedEnable becomes true whatever enable holds.
     */
    public void UpdateValues() {
        savedEnable = true;
        try {
            if(!"".equals(tempTemperatureMax))
                temperatureMax = Integer.parseInt(tempTemperatureMax);
            if(!"".equals(tempTemperatureMin))
                temperatureMin = Integer.parseInt(tempTemperatureMin);
        } catch (Exception e) {
        }
    }
}
