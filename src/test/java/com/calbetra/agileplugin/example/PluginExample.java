/*
 * Runs the plugin start-up sequence against a Robolectric host and prints what four wrappers
 * answer. It builds the plugin info map and PackageInfo, wraps them in a PluginApplication
 * attached to the Robolectric Application, and hands that to Redirect.init. Only after init does
 * it call the redirect classes Activity, Class, ContentResolver and PackageManager, each taking as
 * first argument the object the framework method would have been called on. Nothing is asserted;
 * the output is for reading.
 */
package com.calbetra.agileplugin.example;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.calbetra.agileplugin.redirect.Activity;
import com.calbetra.agileplugin.redirect.Class;
import com.calbetra.agileplugin.redirect.ContentResolver;
import com.calbetra.agileplugin.redirect.PackageManager;
import com.calbetra.agileplugin.redirect.Redirect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The caller's part, with Robolectric as the host: a plugin Application attached to the host's,
 * Redirect.init, then wrapper calls as rewritten plugin code makes them.
 * Run it with: mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    public static class MainActivity_ extends android.app.Activity {
    }

    @Test
    public void run() throws Exception {
        Map<String, Object> pluginInfo = new HashMap<>();
        pluginInfo.put("agile_plugin_name", "demo");
        pluginInfo.put("is_opt_startup", true);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.example.plugin";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageInfo.packageName;
        // The plugin's base context is the Robolectric Application, which therefore plays the
        // host.
        PluginApplication plugin = new PluginApplication(RuntimeEnvironment.getApplication(), pluginInfo, packageInfo);
        Redirect.init(plugin);

        // get() builds the activity without moving it through create or resume.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).get();
        System.out.println("Activity.getApplication: " + Activity.getApplication(activity));
        System.out.println("Class.getName: " + Class.getName(MainActivity_.class));

        File file = File.createTempFile("plugin", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("hello from a plugin file\n");
        }
        try (InputStream in = ContentResolver.openInputStream(activity.getContentResolver(), Uri.fromFile(file))) {
            System.out.println("ContentResolver.openInputStream: " + new Scanner(in).nextLine());
        }

        ApplicationInfo info = PackageManager.getApplicationInfo(activity.getPackageManager(), "com.example.plugin", 0);
        // The last value is true only when the wrapper hands back the very ApplicationInfo object
        // set up above, not another instance from the system.
        System.out.println("PackageManager.getApplicationInfo: " + info + " (the plugin's own: " + (info == packageInfo.applicationInfo) + ")");
    }
}
