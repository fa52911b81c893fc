// Stand-in for Google Analytics v4 (play-services-analytics).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    /**
     * Discards the hit; the real Tracker sends it to Google Analytics.
     */
    public void send(Map<String, String> params) {
    }
}
