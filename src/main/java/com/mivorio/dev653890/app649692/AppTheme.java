package com.mivorio.dev653890.app649692;

import android.content.Context;

/**
 * The app's display name, shown in "Listening to %s" when there is no track text.
 */
final class AppTheme {

    static int getAppNameId(Context context) {
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    static String getAppName(Context context, int appNameId) {
        if (appNameId > 0) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
