package com.bradetec.azzalzalah;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppVersion {

    private AppVersion() {
    }

    /** The version name of the installed package, or "" when it can't be read. */
    static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
