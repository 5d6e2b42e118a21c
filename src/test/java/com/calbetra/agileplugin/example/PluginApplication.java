package com.calbetra.agileplugin.example;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Map;

/**
 * A plugin's Application as the program that loads the plugin hands it to Redirect.init: attached
 * to the host's context, with the plugin info and package info that init reads.
 */
public class PluginApplication extends Application {
    private final Map<String, Object> mPluginInfo;
    private final PackageInfo mPackageInfo;

    public PluginApplication(Context host, Map<String, Object> pluginInfo, PackageInfo packageInfo) {
        attachBaseContext(host);
        mPluginInfo = pluginInfo;
        mPackageInfo = packageInfo;
    }

    public Map getPluginInfo() {
        return mPluginInfo;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }
}
