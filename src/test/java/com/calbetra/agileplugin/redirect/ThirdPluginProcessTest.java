/*
 * Checks process pairing for a third-party plugin. init gets is_third_plugin with two dynamic
 * processes and a PackageInfo holding two activities, on PKG:b then PKG:a. It holds only if no
 * init ran earlier in the same JVM.
 */
package com.calbetra.agileplugin.redirect;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import com.calbetra.agileplugin.example.PluginApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static com.calbetra.agileplugin.redirect.PluginModeTest.PKG;
import static com.calbetra.agileplugin.redirect.PluginModeTest.component;
import static org.junit.Assert.assertEquals;

/**
 * One JVM whose plugin is a third-party one: its package name takes the first dynamic process.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPluginProcessTest {

    @Test
    public void thirdPluginMapsItsPackageFirst() {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PKG;
        // These are listed b before a, yet the pairing below gives PKG:a first, so the named
        // processes are sorted rather than taken in list order.
        packageInfo.activities = new ActivityInfo[]{
                component(new ActivityInfo(), ".B", PKG + ":b"), component(new ActivityInfo(), ".A", PKG + ":a")};
        Map<String, Object> info = new HashMap<>();
        info.put("is_third_plugin", true);
        info.put("dynamic_proxy_enable", true);
        info.put("dynamic_processes", new Object[]{"host:p0", "host:p1"});
        Redirect.init(new PluginApplication(RuntimeEnvironment.getApplication(), info, packageInfo));
        // A third plugin pairs its own package name first, so p0 gets PKG and p1 gets PKG:a; PKG:b
        // finds no host process left and stays unpaired.
        assertEquals(PKG, Redirect.reviseProcessName("host:p0"));
        assertEquals(PKG + ":a", Redirect.reviseProcessName("host:p1"));
    }
}
