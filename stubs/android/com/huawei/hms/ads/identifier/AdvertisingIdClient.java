/*
 * Stand-in for Huawei's ads identifier client (HMS), which no registry here serves: it gives this
 * install one random advertising id, kept in the app's preferences. Only the members the library
 * calls.
 */
package com.huawei.hms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences("hms_ads_identifier", Context.MODE_PRIVATE);
        // Gives a random id kept in this app's preferences, unlike HMS, which reads a device-wide
        // OAID from HMS Core.
        if (!preferences.contains("id"))
            preferences.edit().putString("id", UUID.randomUUID().toString()).commit();
        return new Info(preferences.getString("id", null));
    }
}
