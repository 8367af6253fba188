/*
 * Gives the app one device id that lasts across calls: a random UUID is created the first time,
 * stored in the shared WikiMindConfig singleton and saved, then read back on every call.
 */
package com.galtetor.wikimind.util;

import android.content.Context;

import com.galtetor.wikimind.model.WikiMindConfig;

import java.util.UUID;

/**
 * Device facts the app sends to its servers.
 */
public class DeviceUtil {

    /**
     * Returns the id of this device, kept in WikiMindConfig; the first call makes a random UUID
     * and saves it, so every later call gives the same id.
     *
     * @param context context of the caller
     * @return the device id
     */
    public static String getDeviceUUID(Context context) {
        WikiMindConfig config = WikiMindConfig.getInstance();
        if (config.getDeviceId() == null) {
            config.setDeviceId(UUID.randomUUID().toString());
            // Saving straight away keeps the id the same after the config is loaded again;
            // otherwise a new UUID would be made.
            config.savePreferences();
        }

        return config.getDeviceId();
    }
}
