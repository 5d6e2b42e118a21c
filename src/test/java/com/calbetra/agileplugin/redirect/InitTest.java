/*
 * Checks that Redirect.init keeps only its first call's effect. A plain Robolectric Application,
 * with neither getPluginInfo nor getPackageInfo, still switches plugin mode on, while the three
 * flags read false, the name is empty and the package info is null. A later init with a full
 * PluginApplication then leaves all of that unchanged.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.calbetra.agileplugin.example.PluginApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/**
 * One JVM whose first init gets an Application without plugin info or package info.
 */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initWithoutPluginInfoStillTurnsPluginModeOnOnce() {
        Application plain = RuntimeEnvironment.getApplication();
        Redirect.init(plain);
        assertTrue(Redirect.isPluginMode());
        assertFalse(Redirect.isPluginOptStartUp());
        assertFalse(Redirect.isThirdPlugin());
        assertFalse(Redirect.isDynamicProxyEnable());
        assertEquals("", Redirect.getPluginName());
        assertNull(Redirect.getPackageInfo());

        Map<String, Object> info = new HashMap<>();
        info.put("agile_plugin_name", "late");
        info.put("is_opt_startup", true);
        // It is attached to the same plain Application, so only its info and package info differ
        // from the first call.
        Redirect.init(new PluginApplication(plain, info, new PackageInfo()));
        assertSame(plain, Redirect.getApplication());
        assertEquals("", Redirect.getPluginName());
        assertFalse(Redirect.isPluginOptStartUp());
        assertNull(Redirect.getPackageInfo());
    }
}
