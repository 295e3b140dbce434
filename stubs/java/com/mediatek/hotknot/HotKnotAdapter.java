/*
 * Stand-in for MediaTek's HotKnot framework class, a device feature that this machine lacks.
 * isEnabled() reports the device's HotKnot switch, read here from the system property
 * "hotknot.enabled" (off when unset).
 */
package com.mediatek.hotknot;

import android.content.Context;

public class HotKnotAdapter {

    public static HotKnotAdapter getDefaultAdapter(Context context) {
        return new HotKnotAdapter();
    }

    public boolean isEnabled() {
        return Boolean.getBoolean("hotknot.enabled");
    }
}
