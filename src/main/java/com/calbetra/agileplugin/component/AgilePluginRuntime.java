package com.calbetra.agileplugin.component;

import android.app.Application;

/**
 * Links a plugin's Application to the host it runs in.
 */
public class AgilePluginRuntime {

    /**
     * The plugin's Application is attached to the host's context, so the host's Application is the
     * application context of its base context. The plugin's own getApplicationContext and
     * getResources may answer for the plugin, so neither is asked. An Application attached to no
     * other gives itself.
     */
    public static Application getHostApplication(Application application) {
        return (Application) application.getBaseContext().getApplicationContext();
    }
}
