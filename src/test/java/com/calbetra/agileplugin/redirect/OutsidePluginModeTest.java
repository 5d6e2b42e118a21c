/*
 * Checks that, without Redirect.init, every wrapper falls through to the framework method. It
 * reuses PluginModeTest's activity and fragment, whose underscore methods record or return
 * markers, so a framework answer can be told apart from an underscore one. It holds only if no
 * init ran earlier in the same JVM.
 */
package com.calbetra.agileplugin.redirect;

import android.content.Intent;
import android.net.Uri;

import com.calbetra.agileplugin.redirect.PluginModeTest.PluginActivity_;
import com.calbetra.agileplugin.redirect.PluginModeTest.PluginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * One JVM where init never runs: every wrapper goes straight to the framework.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsidePluginModeTest {

    @Test
    public void wrappersCallTheFramework() throws Exception {
        assertFalse(Redirect.isPluginMode());
        PluginActivity_ activity = Robolectric.buildActivity(PluginActivity_.class).get();
        assertSame(RuntimeEnvironment.getApplication(), Activity.getApplication(activity));
        // The shadow holds result code 3 and calls stays empty, so the framework setResult ran
        // rather than _setResult.
        Activity.setResult(activity, 3, new Intent("done"));
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(activity.calls.isEmpty());

        // A detached fragment's framework getActivity gives null; _getActivity would have returned
        // a new PluginActivity_.
        assertNull(Fragment.getActivity(new PluginFragment()));

        assertEquals(PluginActivity_.class.getName(), Class.getName(PluginActivity_.class));
        // PluginModeTest expects true for this pair in plugin mode; here the framework answer,
        // false, comes back.
        assertFalse(Class.isAssignableFrom(PluginActivity_.class, String.class));

        String host = RuntimeEnvironment.getApplication().getPackageName();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertNotNull(ContentResolver.openInputStream(resolver,
                Uri.parse("android.resource://" + host + "/" + android.R.drawable.ic_delete)));

        android.content.pm.PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(host, PackageManager.getApplicationInfo(manager, host, 0).packageName);
    }
}
