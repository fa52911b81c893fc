/*
 * Holds one notification rule: a display name, the server event name, the JSON payload sent when
 * enabled, its kind, and an enable flag with a savedEnable snapshot for rollback. Two settings
 * count as equal when their names match, which is how NotificationRules finds them.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSetting implements Serializable
{
    private static final long serialVersionUID = -5871518796859802226L;
    
    public enum TypeOfNotification
    {
        simple,
        critical_temperature,
        critical_balance,
        critical_temperature_item,
        critical_balance_item
        
    }
    
    public final String name;
    public final String serverName;
    public final String json;
    public final TypeOfNotification type;
    public boolean enable = false;
    public boolean savedEnable = false;

    
    public NotificationSetting(String name, String serverName, String json, TypeOfNotification type)
    {
        this.name = name;
        this.serverName = serverName;
        this.json = json;
        enable = false;
        // Each new setting starts with its snapshot equal to its current state.
        savedEnable = enable;
        this.type = type;
    }

    public NotificationSetting(String name, String serverName, String json, boolean value, TypeOfNotification type)
    {
        this.name = name;
        this.serverName = serverName;
        this.json = json;
        enable = value;
        savedEnable = enable;
        this.type = type;
    }

    /**
     * Only name is compared, so settings with different flags or JSON are still equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean equals = false;
        
        if (obj != null && obj instanceof NotificationSetting){
            NotificationSetting other = (NotificationSetting)obj;
            if (other.name.equals(this.name))
                equals = true;
        }
        return equals;
    }

    /**
     * Uses the name's hash, which keeps it consistent with equals. A null name gives -1.
     */
    @Override
    public int hashCode()
    {
        int hashCode = -1;
        try
        {
            hashCode = this.name.hashCode();
        }
        catch (Exception ignored)
        {}
        return hashCode;
    }

    /**
     * Parses the stored JSON text on each call. Unparseable text is printed, and null is returned.
     */
    public JSONObject getJson()
    {
        JSONObject j = null;
        try
        {
            j = new JSONObject(json);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return j;
    }

}
