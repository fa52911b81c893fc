/*
 * Holds the low SIM balance notification settings for one socket. It keeps an enable flag with its
 * last saved copy, and a minimum balance both as a parsed int and as edited text. getSendingJson
 * builds the request body from the text and the transport type. UpdateValues commits the edited
 * values into the saved ones.
 */
package ru.dalvito.smartsocket2.data.RosettInner;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LowBalance implements Serializable {
    private static final long serialVersionUID = -99927744202426556L;

    public boolean enable = false;
    public boolean savedEnable = false;
    public int balanceMin;
    public String tempBalanceMin;
    public final String socketName;
    public final int socketId;
    private final String transportType;

    /**
     * tempMin must not be null. An empty string gives a minimum of 0 with empty text; anything
     * else must parse as an int, or Integer.parseInt throws NumberFormatException.
     */
    public LowBalance(int socketId, String socketName, String transportType, boolean enable, String tempMin) {
        this.transportType = transportType;
        this.socketId = socketId;
        this.socketName = socketName;
        this.enable = enable;
        this.savedEnable = this.enable;
        if (tempMin.length() > 0) {
            this.balanceMin = Integer.parseInt(tempMin);
            this.tempBalanceMin = tempMin;
        } else {
            this.balanceMin = 0;
            this.tempBalanceMin = "";
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof LowBalance))
            return false;

        LowBalance ct = (LowBalance) other;

        // Compares balanceMin, socket id, transport and name only; the enable flags and the edited
        // text are ignored.
        return ct.balanceMin == balanceMin
                && ct.socketId == socketId
                && ct.transportType.equals(transportType)
                && ct.socketName.equals(socketName);
    }

    public JSONObject getSendingJson() {
        JSONObject sendingJson = new JSONObject();
        try {
            sendingJson.put("socket_id", socketId);
            sendingJson.put("event_type", "low_balance_of_sim");

            JSONObject jsonValues = new JSONObject();

            // With empty text, event_settings is an empty object; the text "50" gives
            // {"low_balance_of_sim":50}.
            if (tempBalanceMin.length() != 0) {
                jsonValues.put("low_balance_of_sim", Integer.parseInt(tempBalanceMin));
            }

            sendingJson.put("event_settings", jsonValues);
            sendingJson.put("transport_type", transportType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendingJson;
    }

    /**
     * Copies enable to savedEnable, and the text becomes balanceMin if it parses; a parse failure
     * is swallowed and the old minimum stays.
     */
    public void UpdateValues() {
        savedEnable = enable;
        try {
            if (tempBalanceMin != "") {
                balanceMin = Integer.parseInt(tempBalanceMin);
            }
        } catch (Exception ignored) {
        }
    }
}
