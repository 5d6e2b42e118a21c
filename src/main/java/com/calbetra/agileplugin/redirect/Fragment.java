/*
 * Routes a few android.app.Fragment getters by Redirect.isPluginMode(). In plugin mode each one
 * reflectively calls the same-named method prefixed with "_" on the fragment's runtime class and
 * casts the result; otherwise the framework method runs. A reflective failure is logged by
 * Redirect.invokeMethod and returns null, so plugin-mode callers can receive null.
 */
package com.calbetra.agileplugin.redirect;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;

public class Fragment {

    /**
     * Fragment.getContext exists from API 23, which the annotation declares for the non-plugin
     * branch.
     */
    @TargetApi(23)
    public static Context getContext(android.app.Fragment fragment) {
        if (Redirect.isPluginMode()) {
            return (Context) Redirect.invokeMethod(fragment, "_getContext");

        } else {
            return fragment.getContext();
        }
    }

    public static android.app.Activity getActivity(android.app.Fragment fragment) {
        if (Redirect.isPluginMode()) {
            return (android.app.Activity) Redirect.invokeMethod(fragment, "_getActivity");

        } else {
            return fragment.getActivity();
        }
    }

    public static Resources getResources(android.app.Fragment fragment) {
        if (Redirect.isPluginMode()) {
            return (Resources) Redirect.invokeMethod(fragment, "_getResources");

        } else {
            return fragment.getResources();
        }
    }

    public static CharSequence getText(android.app.Fragment fragment, int resId) {
        if (Redirect.isPluginMode()) {
            return (CharSequence) Redirect.invokeMethod(fragment, "_getText",
                    new Object[]{resId}, new java.lang.Class[]{int.class});

        } else {
            return fragment.getText(resId);
        }
    }

    public static String getString(android.app.Fragment fragment, int resId) {
        if (Redirect.isPluginMode()) {
            return (String) Redirect.invokeMethod(fragment, "_getString",
                    new Object[]{resId}, new java.lang.Class[]{int.class});

        } else {
            return fragment.getString(resId);
        }
    }

    public static String getString(android.app.Fragment fragment, int resId, Object... formatArgs) {
        if (Redirect.isPluginMode()) {
            // formatArgs travels as one Object[] argument, matching a target declared with an
            // Object[] or varargs parameter.
            return (String) Redirect.invokeMethod(fragment, "_getString",
                    new Object[]{resId, formatArgs}, new java.lang.Class[]{int.class, Object[].class});

        } else {
            return fragment.getString(resId, formatArgs);
        }
    }
}
