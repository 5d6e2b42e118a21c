/*
 * Wraps ContentResolver calls so that each Uri is first offered to the host through
 * Redirect.invokeHostMethod for conversion, and then the real resolver runs with the result. When
 * no bridge is present or the host call fails, the Uri passes through unchanged, so the wrappers
 * behave like direct calls. openInputStream differs: it skips conversion and, in plugin mode,
 * serves android.resource and file URIs itself, using getResourceId to map a resource Uri to a
 * Resources object and an id.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class ContentResolver {

    /**
     * There is no plugin-mode check here; before Redirect.init the plugin info map is null, the
     * bridge lookup returns null, and the original uri comes back.
     */
    private static Uri convertUri(Uri uri) {
        // let the host convert the uri; fall back to the original one
        Uri _uri = (Uri) Redirect.invokeHostMethod("content_resolver_uri_convert",
                Redirect.getPluginName(), uri);
        if (_uri != null) {
            return _uri;
        }
        return uri;
    }

    public static Cursor query(android.content.ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        Log.e("APlugin", "content provider query uri: " + uri);
        Uri _uri = convertUri(uri);
        Log.e("APlugin", "content provider query convert uri: " + _uri);
        return resolver.query(_uri, projection, selection, selectionArgs, sortOrder);
    }

    public static String getType(android.content.ContentResolver resolver, Uri uri) {
        return resolver.getType(convertUri(uri));
    }

    public static Uri insert(android.content.ContentResolver resolver, Uri uri, ContentValues values) {
        Log.e("APlugin", "content provider insert uri: " + uri);
        Uri _uri = convertUri(uri);
        Log.e("APlugin", "content provider insert convert uri: " + _uri);
        return resolver.insert(_uri, values);
    }

    public static int delete(android.content.ContentResolver resolver, Uri uri, String where, String[] selectionArgs) {
        Log.e("APlugin", "content provider delete uri: " + uri);
        Uri _uri = convertUri(uri);
        Log.e("APlugin", "content provider delete convert uri: " + _uri);
        return resolver.delete(_uri, where, selectionArgs);
    }

    public static int update(android.content.ContentResolver resolver, Uri uri, ContentValues values,
                             String where, String[] selectionArgs) {
        Log.e("APlugin", "content provider update uri: " + uri);
        Uri _uri = convertUri(uri);
        Log.e("APlugin", "content provider update convert uri: " + _uri);
        return resolver.update(_uri, values, where, selectionArgs);
    }

    public static String[] getStreamTypes(android.content.ContentResolver resolver, Uri uri, String mimeTypeFilter) {
        return resolver.getStreamTypes(convertUri(uri), mimeTypeFilter);
    }

    public static void notifyChange(android.content.ContentResolver resolver, Uri uri, ContentObserver observer) {
        resolver.notifyChange(convertUri(uri), observer);
    }

    public static void notifyChange(android.content.ContentResolver resolver, Uri uri, ContentObserver observer, boolean syncToNetwork) {
        resolver.notifyChange(convertUri(uri), observer, syncToNetwork);
    }

    public static void startSync(android.content.ContentResolver resolver, Uri uri, Bundle extras) {
        resolver.startSync(convertUri(uri), extras);
    }

    public static void cancelSync(android.content.ContentResolver resolver, Uri uri) {
        resolver.cancelSync(convertUri(uri));
    }

    public static InputStream openInputStream(android.content.ContentResolver resolver, Uri uri) throws Exception {
        if (Redirect.isPluginMode()) {
            String scheme = uri.getScheme();
            if (SCHEME_ANDROID_RESOURCE.equals(scheme)) {
                OpenResourceIdResult r = getResourceId(uri);
                try {
                    // A NotFoundException from openRawResource is rethrown as
                    // FileNotFoundException, the same type the other paths raise for a missing
                    // resource.
                    return r.r.openRawResource(r.id);
                } catch (Resources.NotFoundException e) {
                    throw new FileNotFoundException("Resource does not exist: " + uri);
                }
            } else if (SCHEME_FILE.equals(scheme)) {
                // File URIs are read straight from their path, bypassing the resolver.
                return new FileInputStream(uri.getPath());
            }
        }
        // Non-plugin mode and every other scheme, such as content, fall back to the resolver with
        // the original, unconverted uri.
        return resolver.openInputStream(uri);
    }

    private static final String SCHEME_ANDROID_RESOURCE = "android.resource";
    private static final String SCHEME_FILE = "file";

    /**
     * Pairs the Resources to read from with the resource id found in them.
     */
    static class OpenResourceIdResult {
        Resources r;
        int id;
    }

    /**
     * Returns a resource ID and Resources based on a resource URI.
     */
    private static OpenResourceIdResult getResourceId(Uri uri) throws FileNotFoundException {
        // Null and empty authorities are both rejected, since the authority names the package
        // whose resources are read.
        String authority = uri.getAuthority();
        if (authority == null) {
            throw new FileNotFoundException("No authority: " + uri);
        } else if ("".equals(authority)) {
            throw new FileNotFoundException("No authority: " + uri);
        }
        Resources r;
        Application hostApplication = Redirect.getHostApplication();
        // the host's and the plugin's own package resolve against the plugin resources
        if (authority.equals(hostApplication.getPackageName())
                || authority.equals(Redirect.getPackageInfo().packageName)) {
            // The plugin application's resources, captured in Redirect.init.
            r = Redirect.getResources();
        } else {
            try {
                // Any other authority must be an installed package; otherwise a
                // FileNotFoundException is thrown.
                r = hostApplication.getPackageManager().getResourcesForApplication(authority);
            } catch (android.content.pm.PackageManager.NameNotFoundException ex) {
                throw new FileNotFoundException("No package found for authority: " + uri);
            }
        }
        List<String> path = uri.getPathSegments();
        if (path == null) {
            throw new FileNotFoundException("No path: " + uri);
        }
        int len = path.size();
        int id;
        // One segment is a numeric id, so /pkg/123 gives 123. Two segments are type then name, so
        // /drawable/icon calls getIdentifier("icon", "drawable", pkg). Zero segments also fall
        // into the last branch and get its message.
        if (len == 1) {
            try {
                id = Integer.parseInt(path.get(0));
            } catch (NumberFormatException e) {
                throw new FileNotFoundException("Single path segment is not a resource ID: " + uri);
            }
        } else if (len == 2) {
            id = r.getIdentifier(path.get(1), path.get(0), authority);
        } else {
            throw new FileNotFoundException("More than two path segments: " + uri);
        }
        // Catches both an explicit 0 in a single-segment uri and a name lookup that matched
        // nothing.
        if (id == 0) {
            throw new FileNotFoundException("No resource found for: " + uri);
        }
        OpenResourceIdResult res = new OpenResourceIdResult();
        res.r = r;
        res.id = id;
        return res;
    }

}
