/*
 * Drives each group of redirect wrappers in plugin mode and checks what each answers. setUp builds
 * one PackageInfo whose components use three named processes and an empty one, fills the shared
 * INFO map, loads Resources from the test APK and calls Redirect.init. The static fields keep that
 * state, so later runs of setUp return early instead of building it again. Some tests change INFO
 * or the PackageInfo after init and see the wrappers follow, so each change is undone in a finally
 * block. The nested activity, fragment and provider record or echo what reaches them, so an
 * assertion can tell which path was taken.
 */
package com.calbetra.agileplugin.redirect;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.calbetra.agileplugin.example.PluginApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.*;

/**
 * One JVM in plugin mode: a plugin Application attached to Robolectric's, with dynamic proxy on,
 * opt-startup on, and its Resources read from the test APK.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginModeTest {
    /**
     * The plugin's package name; component gives it to every component and prefixes every class
     * name with it.
     */
    static final String PKG = "com.example.plugin";
    // the loader may rename the application's package; lookups answer to either name
    static final String APP_PKG = "com.example.plugin.app";
    /**
     * A relative path is resolved against the JVM's working directory, so the tests must start
     * from the project root to find the APK.
     */
    static final String APK = new File("src/test/resources/plugin.apk").getAbsolutePath();
    /**
     * The package name of Robolectric's Application; lookups by it must reach the system, not the
     * plugin.
     */
    static final String HOST = "org.robolectric.default";
    /**
     * The same map object goes into the PluginApplication, and tests that change it after init see
     * the wrappers follow, so entries are read at call time.
     */
    static final Map<String, Object> INFO = new HashMap<>();
    /**
     * Static so they outlive one test: setUp fills them only on its first run, and InitTest shows
     * a second init would leave Redirect unchanged anyway.
     */
    static PackageInfo packageInfo;
    static PluginApplication plugin;
    static Resources pluginResources;

    android.content.pm.PackageManager manager;
    android.content.ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        // Fetched before the early return below, so every test gets them even when the plugin
        // already exists.
        manager = RuntimeEnvironment.getApplication().getPackageManager();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (plugin != null) {
            return;
        }
        packageInfo = new PackageInfo();
        packageInfo.packageName = PKG;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = APP_PKG;
        // Both source paths point at the APK: getResourcesForApplication loads from it, and a
        // lookup that parses the package again reads it.
        packageInfo.applicationInfo.sourceDir = packageInfo.applicationInfo.publicSourceDir = APK;
        // Process names spread over the components: PKG and PKG:b for activities, PKG:a for the
        // service, empty for the provider, PKG:b again for the receiver.
        packageInfo.activities = new ActivityInfo[]{
                component(new ActivityInfo(), ".MainActivity", PKG), component(new ActivityInfo(), ".B", PKG + ":b")};
        packageInfo.services = new ServiceInfo[]{component(new ServiceInfo(), ".S", PKG + ":a")};
        packageInfo.providers = new ProviderInfo[]{component(new ProviderInfo(), ".P", "")};
        packageInfo.receivers = new ActivityInfo[]{component(new ActivityInfo(), ".R", PKG + ":b")};
        // These three arrays come back as the same objects inside a re-parsed PackageInfo.
        packageInfo.requestedPermissions = new String[]{"android.permission.INTERNET"};
        packageInfo.requestedPermissionsFlags = new int[]{1};
        packageInfo.permissions = new PermissionInfo[0];
        INFO.put("agile_plugin_name", "demo");
        INFO.put("is_opt_startup", true);
        INFO.put("dynamic_proxy_enable", true);
        // Three host processes for two pairable plugin processes, so one host process stays
        // unpaired.
        INFO.put("dynamic_processes", new Object[]{"host:p0", "host:p1", "host:p2"});
        // The host's converter, which the content resolver wrappers consult for plugin uris.
        INFO.put("agile_plugin_bridge", new Bridge());
        // Loaded through the host's manager from the APK paths above, and before the plugin is
        // built, because its getResources override returns this object.
        pluginResources = manager.getResourcesForApplication(packageInfo.applicationInfo);
        plugin = new PluginApplication(RuntimeEnvironment.getApplication(), INFO, packageInfo) {
            @Override
            public Resources getResources() {
                return pluginResources;
            }
        };
        // Called last, once the map and PackageInfo are complete, since init reads both from the
        // plugin.
        Redirect.init(plugin);
    }

    /**
     * Fills the package, the full class name and the process name, and returns the same object
     * with its own type, so calls sit straight in ActivityInfo or ServiceInfo arrays; suffix .B
     * gives com.example.plugin.B.
     */
    static <T extends ComponentInfo> T component(T info, String name, String processName) {
        info.packageName = PKG;
        info.name = PKG + name;
        info.processName = processName;
        return info;
    }

    @Test
    public void initReadsThePluginApplication() {
        assertTrue(Redirect.isPluginMode());
        assertSame(plugin, Redirect.getApplication());
        assertSame(packageInfo, Redirect.getPackageInfo());
        assertSame(pluginResources, Redirect.getResources());
        assertEquals("demo", Redirect.getPluginName());
        assertTrue(Redirect.isPluginOptStartUp());
        assertFalse(Redirect.isThirdPlugin());
        // The host is found through the plugin's base context, the Robolectric Application, whose
        // package is HOST.
        assertEquals(HOST, Redirect.getHostApplication().getPackageName());
    }

    @Test
    public void processNamesPairInSortedOrderWithDynamicProcesses() {
        // The distinct process names are PKG, PKG:a, PKG:b and the empty one; the test expects PKG
        // and the empty name to be skipped and the rest sorted, so p0 gets PKG:a and p1 gets
        // PKG:b.
        assertEquals(PKG + ":a", Redirect.reviseProcessName("host:p0"));
        assertEquals(PKG + ":b", Redirect.reviseProcessName("host:p1"));
        // one dynamic process more than the plugin's names: it stays as it is
        assertEquals("host:p2", Redirect.reviseProcessName("host:p2"));
    }

    /**
     * Each underscore method logs its call, so a test can tell the wrapper invoked it rather than
     * the framework method of the same name.
     */
    public static class PluginActivity_ extends android.app.Activity {
        final List<String> calls = new ArrayList<>();

        public boolean _requestWindowFeature(int featureId) {
            calls.add("_requestWindowFeature " + featureId);
            return true;
        }

        public void _setResult(int resultCode) {
            calls.add("_setResult " + resultCode);
        }

        public void _setResult(int resultCode, Intent data) {
            calls.add("_setResult " + resultCode + " " + data.getAction());
        }

        public void _requestPermissions(String[] permissions, int requestCode) {
            calls.add("_requestPermissions " + Arrays.toString(permissions) + " " + requestCode);
        }
    }

    @Test
    public void activityCallsReachUnderscoreMethods() {
        // Built with new and never attached; the answers below come from the plugin or the
        // underscore methods, not from framework state.
        PluginActivity_ activity = new PluginActivity_();
        // Plugin mode gives the plugin's Application, not the Robolectric one that
        // OutsidePluginModeTest gets.
        assertSame(plugin, Activity.getApplication(activity));
        assertTrue(Activity.requestWindowFeature(activity, 5));
        Activity.setResult(activity, 1);
        Activity.setResult(activity, 2, new Intent("done"));
        Activity.requestPermissions(activity, new String[]{"p"}, 3);
        assertEquals(Arrays.asList("_requestWindowFeature 5", "_setResult 1", "_setResult 2 done",
                "_requestPermissions [p] 3"), activity.calls);
    }

    /**
     * Each underscore method returns a marker built from its arguments, so the assertion shows
     * which call arrived; _getString(3, "a", 4) gives "string 3 [a, 4]".
     */
    public static class PluginFragment extends android.app.Fragment {
        public Object _getContext() {
            return plugin;
        }

        public Object _getActivity() {
            return new PluginActivity_();
        }

        public Resources _getResources() {
            return pluginResources;
        }

        public CharSequence _getText(int resId) {
            return "text " + resId;
        }

        public String _getString(int resId) {
            return "string " + resId;
        }

        public String _getString(int resId, Object... formatArgs) {
            return "string " + resId + " " + Arrays.toString(formatArgs);
        }
    }

    @Test
    public void fragmentCallsReachUnderscoreMethods() {
        PluginFragment fragment = new PluginFragment();
        assertSame(plugin, Fragment.getContext(fragment));
        assertTrue(Fragment.getActivity(fragment) instanceof PluginActivity_);
        assertSame(pluginResources, Fragment.getResources(fragment));
        assertEquals("text 1", Fragment.getText(fragment, 1));
        assertEquals("string 2", Fragment.getString(fragment, 2));
        assertEquals("string 3 [a, 4]", Fragment.getString(fragment, 3, "a", 4));
    }

    /**
     * Only their Class objects are used, so abstract is enough; each extends one of the four
     * component types whose names lose the underscore.
     */
    abstract static class Service_ extends android.app.Service {
    }

    abstract static class Receiver_ extends android.content.BroadcastReceiver {
    }

    abstract static class Provider_ extends android.content.ContentProvider {
    }

    /**
     * Not a component type, so its name keeps the underscore.
     */
    static class Foo_ {
    }

    @Test
    public void classNamesDropTheUnderscoreOfComponentsWithOptStartup() {
        for (java.lang.Class<?> clazz : new java.lang.Class<?>[]{
                PluginActivity_.class, Service_.class, Receiver_.class, Provider_.class}) {
            // The expected name drops one trailing underscore:
            // com.calbetra.agileplugin.redirect.PluginModeTest$PluginActivity_ becomes
            // com.calbetra.agileplugin.redirect.PluginModeTest$PluginActivity, and the simple name
            // PluginActivity_ becomes PluginActivity.
            assertEquals(clazz.getName().replaceAll("_$", ""), Class.getName(clazz));
            assertEquals(clazz.getSimpleName().replaceAll("_$", ""), Class.getSimpleName(clazz));
        }
        assertEquals(Foo_.class.getName(), Class.getName(Foo_.class));
        assertEquals("Foo_", Class.getSimpleName(Foo_.class));
        // Turning opt-startup off in the shared map after init keeps the underscore; the finally
        // restores true for tests that run later, in any order.
        INFO.put("is_opt_startup", false);
        try {
            assertEquals(PluginActivity_.class.getName(), Class.getName(PluginActivity_.class));
            assertEquals("PluginActivity_", Class.getSimpleName(PluginActivity_.class));
        } finally {
            INFO.put("is_opt_startup", true);
        }
        // In plugin mode the test expects true for an Activity class against String, while
        // OutsidePluginModeTest gets false for the same pair.
        assertTrue(Class.isAssignableFrom(PluginActivity_.class, String.class));
        assertFalse(Class.isAssignableFrom(String.class, Object.class));
    }

    /** The host's side: rewrites the plugin's authority, and answers null for every other. */
    static class Bridge {
        /**
         * Being private, invoke can be reached from outside Bridge only by reflection; params[0]
         * carries the plugin name and params[1] the Uri, and another plugin name or authority
         * yields null.
         */
        private Object invoke(String method, Object[] params) {
            Uri uri = (Uri) params[1];
            if ("content_resolver_uri_convert".equals(method) && "demo".equals(params[0])
                    && "plugin.auth".equals(uri.getAuthority())) {
                return uri.buildUpon().authority("host.auth").build();
            }
            return null;
        }
    }

    /**
     * query, getType and insert echo the uri they receive, delete returns 7 and update returns 8,
     * so each assertion shows both the uri that arrived and the method reached.
     */
    public static class HostProvider extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"uri"});
            cursor.addRow(new Object[]{uri.toString()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.toString();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 7;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 8;
        }
    }

    @Test
    public void contentUrisGoThroughTheHostsConverter() {
        // Only host.auth has a provider, so any answer for a plugin.auth uri proves it was
        // converted first.
        Robolectric.setupContentProvider(HostProvider.class, "host.auth");
        Uri uri = Uri.parse("content://plugin.auth/items");
        Cursor cursor = ContentResolver.query(resolver, uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("content://host.auth/items", cursor.getString(0));
        assertEquals("content://host.auth/items", ContentResolver.insert(resolver, uri, new ContentValues()).toString());
        assertEquals(8, ContentResolver.update(resolver, uri, new ContentValues(), null, null));
        assertEquals(7, ContentResolver.delete(resolver, uri, null, null));
        assertEquals("content://host.auth/items", ContentResolver.getType(resolver, uri));
        // the bridge answers null: the original uri is used
        assertEquals("content://host.auth/other", ContentResolver.getType(resolver, Uri.parse("content://host.auth/other")));
        // Without a bridge the uri stays at plugin.auth, where no provider is registered, so
        // getType gives null; the finally puts the bridge back for later tests.
        Object bridge = INFO.remove("agile_plugin_bridge");
        try {
            assertNull(ContentResolver.getType(resolver, uri));
        } finally {
            INFO.put("agile_plugin_bridge", bridge);
        }
    }

    /**
     * It passes a null resolver, since the uris used here are expected to open without one.
     */
    static String read(Uri uri) throws Exception {
        try (InputStream in = ContentResolver.openInputStream(null, uri)) {
            return new Scanner(in).nextLine();
        }
    }

    @Test
    public void openInputStreamReadsPluginResourcesAndFiles() throws Exception {
        int id = pluginResources.getIdentifier("note", "raw", PKG);
        // The authority is HOST, yet the numeric id is resolved in the plugin's Resources, so the
        // APK's raw note is read.
        assertEquals("plugin note", read(Uri.parse("android.resource://" + HOST + "/" + id)));
        // The package/type/name form, looked up under PKG.
        assertEquals("plugin note", read(Uri.parse("android.resource://" + PKG + "/raw/note")));
        File file = File.createTempFile("plugin", ".txt");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("file text\n");
        }
        assertEquals("file text", read(Uri.fromFile(file)));
        // Each fails with FileNotFoundException: no authority, one path segment, three segments, a
        // name the APK lacks, and an unknown package.
        for (String bad : new String[]{"android.resource:/raw/note", "android.resource://" + PKG + "/note",
                "android.resource://" + PKG + "/raw/note/x", "android.resource://" + PKG + "/raw/missing",
                "android.resource://no.such.package/raw/note"}) {
            try {
                read(Uri.parse(bad));
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void packageLookupsAnswerForThePlugin() throws Exception {
        // The plugin's PackageInfo already covers these flags, so the same object comes back under
        // either package name.
        int cached = android.content.pm.PackageManager.GET_ACTIVITIES | android.content.pm.PackageManager.GET_META_DATA;
        assertSame(packageInfo, PackageManager.getPackageInfo(manager, PKG, cached));
        assertSame(packageInfo, PackageManager.getPackageInfo(manager, APP_PKG, cached));
        int signatures = android.content.pm.PackageManager.GET_SIGNATURES;
        try {
            // without cached signatures the APK is parsed again; Robolectric cannot verify its
            // signatures, the parse gives null, and the wrapper, which does not check it, throws
            PackageManager.getPackageInfo(manager, PKG, signatures);
            fail();
        } catch (NullPointerException reparsed) {
        }
        // With a signature in place the flags are covered and the cached object answers; the
        // finally clears it again for later tests.
        packageInfo.signatures = new Signature[]{new Signature("00")};
        try {
            assertSame(packageInfo, PackageManager.getPackageInfo(manager, PKG, signatures));
        } finally {
            packageInfo.signatures = null;
        }
        // GET_PERMISSIONS forces a parse of the APK: versionCode 7 comes from it, while the
        // ApplicationInfo and the three permission arrays are replaced by the plugin's own
        // objects.
        PackageInfo parsed = PackageManager.getPackageInfo(manager, PKG, android.content.pm.PackageManager.GET_PERMISSIONS);
        assertEquals(7, parsed.versionCode);
        assertSame(packageInfo.applicationInfo, parsed.applicationInfo);
        assertSame(packageInfo.requestedPermissions, parsed.requestedPermissions);
        assertSame(packageInfo.requestedPermissionsFlags, parsed.requestedPermissionsFlags);
        assertSame(packageInfo.permissions, parsed.permissions);
        // The host's name is not the plugin's, so the system manager answers.
        assertEquals(HOST, PackageManager.getPackageInfo(manager, HOST, 0).packageName);

        assertSame(packageInfo.applicationInfo, PackageManager.getApplicationInfo(manager, PKG, 0));
        assertSame(packageInfo.applicationInfo, PackageManager.getApplicationInfo(manager, APP_PKG, 0));
        assertEquals(HOST, PackageManager.getApplicationInfo(manager, HOST, 0).packageName);

        // Found by class name in the plugin's activity list, where index 1 holds .B.
        assertSame(packageInfo.activities[1],
                PackageManager.getActivityInfo(manager, new ComponentName(PKG, PKG + ".B"), 0));
        try {
            // A name absent from the list throws NameNotFoundException.
            PackageManager.getActivityInfo(manager, new ComponentName(PKG, PKG + ".Missing"), 0);
            fail();
        } catch (android.content.pm.PackageManager.NameNotFoundException expected) {
        }
        ActivityInfo[] activities = packageInfo.activities;
        packageInfo.activities = null;
        try {
            // no activity list: the lookup goes to the system manager
            PackageManager.getActivityInfo(manager, new ComponentName(PKG, PKG + ".B"), 0);
            fail();
        } catch (android.content.pm.PackageManager.NameNotFoundException expected) {
        } finally {
            // Restored so later tests see the full list.
            packageInfo.activities = activities;
        }
    }
}
