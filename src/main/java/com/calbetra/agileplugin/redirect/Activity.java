/*
 * Mirrors a few Activity calls as static helpers that choose their path on
 * Redirect.isPluginMode(), which becomes true only once Redirect.init finishes. In plugin mode
 * each call goes by reflection to an underscore-prefixed method with the same parameters on the
 * activity's runtime class. A failed reflective call is logged and yields null; outside plugin
 * mode the ordinary Activity method runs.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

public class Activity {

    public static Application getApplication(android.app.Activity activity) {
        if (Redirect.isPluginMode()) {
            // Returns the application handed to Redirect.init rather than the one the activity
            // reports.
            return Redirect.getApplication();
        } else {
            return activity.getApplication();
        }
    }

    public static boolean requestWindowFeature(android.app.Activity activity, int featureId) {
        if (Redirect.isPluginMode()) {
            // The Class array must match the declared parameter types exactly, because lookup goes
            // through getMethod; int.class here, not Integer.class.
            return (boolean) Redirect.invokeMethod(activity,"_requestWindowFeature",
                    new Object[]{featureId}, new java.lang.Class[]{int.class});

        } else {
            return activity.requestWindowFeature(featureId);
        }
    }

    public static void setResult(android.app.Activity activity, int resultCode) {
        if (Redirect.isPluginMode()) {
            Redirect.invokeMethod(activity,"_setResult",
                    new Object[]{resultCode}, new java.lang.Class[]{int.class});

        } else {
            activity.setResult(resultCode);
        }
    }

    public static void setResult(android.app.Activity activity, int resultCode, Intent data) {
        if (Redirect.isPluginMode()) {
            Redirect.invokeMethod(activity,"_setResult",
                    new Object[]{resultCode, data}, new java.lang.Class[]{int.class, Intent.class});

        } else {
            activity.setResult(resultCode, data);
        }
    }

    public static void requestPermissions(android.app.Activity activity, String[] permissions, int requestCode) {
        if (Redirect.isPluginMode()) {
            Redirect.invokeMethod(activity,"_requestPermissions",
                    new Object[]{permissions, requestCode}, new java.lang.Class[]{String[].class, int.class});

        } else {
            // Below API 23 this branch does nothing, so no permission request is made.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                activity.requestPermissions(permissions, requestCode);
        }
    }
}
