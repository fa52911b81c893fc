/*
 * Keeps user profile values read from a JSON object, plus a phone, a pending phone and a
 * confirmation code set afterwards. Socket lists and schedule checks are handed to the
 * SocketsService and CategoriesService singletons, so their results follow those services' current
 * state.
 */
package ru.dalvito.smartsocket2.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.dalvito.smartsocket2.Services.CategoriesService;
import ru.dalvito.smartsocket2.Services.SocketsService;
import ru.dalvito.smartsocket2.Utils;

/**
 * The socket list getters and DisableChoosen read the service singletons; rosettsList is unused.
 */
public class CurrentUser implements Serializable {

    private static final long serialVersionUID = -5747627332783868975L;

    private final ArrayList<Socket> rosettsList = new ArrayList<>();

    /**
     * Stays -1 until setConfirmationCode stores a code.
     */
    private int confirmationCode = -1;

    public final String appKey;

    public final String login;

    private String contact_phone = "";

    public final String contact_email;

    /**
     * Phone held apart from contact_phone; only setPhone changes the value getPhone returns.
     */
    private String tempPhone = "";

    public int timezone;

    public boolean rosettsListIsEmpty = false;

    public CurrentUser(JSONObject args) {
        // Missing keys fall back to empty strings.
        login = args.optString("login", "");
        appKey = args.optString("app_key", "");
        contact_phone = args.optString("contact_phone", "");
        // A contact_phone spelled "null" in any letter case is stored as empty.
        if (contact_phone == null || contact_phone.equalsIgnoreCase("null")) {
            contact_phone = "";
        }

        contact_email = args.optString("contact_email", "");
        timezone = args.optInt("timezone", Utils.getInstance().getTimezoneSec());
        // A missing timezone and a zero timezone both end up as the getTimezoneSec value from
        // Utils, so 0 is never kept.
        if (timezone == 0) {
            timezone = Utils.getInstance().getTimezoneSec();
        }
    }

    public void DisableChoosen() {
        // Clears isChoosen on every socket SocketsService returns, not only those of the current
        // category.
        for (Socket r : SocketsService.getInstance().getAll())
            r.isChoosen = false;
    }

    public Socket[] getSocketList() {
        return CategoriesService.getInstance().getSocketsForCurrentCategory();
    }

    public void setPhone(String phone) {
        contact_phone = phone;
    }

    public String getPhone() {
        return contact_phone;
    }

    public boolean isPhoneValidate() {
        return true;
    }

    public void setConfirmationCode(int code) {
        this.confirmationCode = code;
    }

    public int getConfirmationCode() {
        return this.confirmationCode;
    }

    public void setTemporaryPhone(String phone) {
        tempPhone = phone;
    }

    public String getTemporaryPhone() {
        return tempPhone;
    }

    public void checkRosettsSchedulesNumber() {
        SocketsService.getInstance().checkSocketsSchedulesNumber();
    }

    public Socket[] getTargetRosettsList() {
        return SocketsService.getInstance().getTargetSocketList();
    }

}
