package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the OAID library, which asks the device maker's identifier service, a device part
 * that is not rebuilt here: the OAID is the one the device reports in the system setting
 * Settings.Global "oaid", and "" when the device has none.
 */
public class DeviceIdentifier {
    public static String getOAID(Context context) {
        String oaid = Settings.Global.getString(context.getContentResolver(), "oaid");
        return oaid == null ? "" : oaid;
    }
}
