// Stand-in for Google Tag Manager (play-services-tagmanager).
package com.google.android.gms.tagmanager;

import java.util.HashMap;
import java.util.Map;

public class DataLayer {

    private final Map<String, Object> data = new HashMap<String, Object>();

    DataLayer() {
    }

    public synchronized Object get(String key) {
        return data.get(key);
    }

    /**
     * Plain overwrite, unlike the real merging push.
     */
    public synchronized void push(String key, Object value) {
        data.put(key, value);
    }
}
