/*
 * Holds process-wide plugin state filled once by init and serves it to the other redirect helpers.
 * init stores the plugin application and its resources, reads the plugin info map and PackageInfo
 * by calling getPluginInfo and getPackageInfo reflectively on the application, optionally builds
 * the process-name mapping, and only then switches plugin mode on; until that point every
 * isPluginMode check is false. The flag readers take their values from the info map, and the
 * invoke helpers wrap reflective calls so that any failure is logged and returned as null.
 */
package com.calbetra.agileplugin.redirect;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.calbetra.agileplugin.component.AgilePluginRuntime;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Redirect {
    private static Application sApplication;
    private static Resources sResources;
    private static PackageInfo sPackageInfo;
    /**
     * Raw map from the application's getPluginInfo; keys such as "is_opt_startup",
     * "dynamic_processes" and "agile_plugin_bridge" are read below, and it stays null if that
     * reflective call fails.
     */
    private static Map sPluginInfo;

    private static boolean sHasInit;
    private static boolean sInPluginMode;

    /**
     * Maps a host dynamic process name to a plugin process name; built by parseProcessMapping and
     * left null when dynamic proxy is off.
     */
    private static Map<String, String> sProcessMapping;  // 进程名映射表

    static boolean isPluginMode() {
        return sInPluginMode;
    }

    /**
     * Synchronized and guarded by sHasInit, so only the first call takes effect and later calls,
     * even with another application, are ignored. A failing reflective read prints its trace and
     * leaves that field null, yet plugin mode is still switched on.
     */
    public static synchronized void init(Application application) {
        if (sHasInit) {
            return;
        }
        sApplication = application;
        sResources = application.getResources();
        try {
            sPluginInfo = (Map) application.getClass().getMethod("getPluginInfo").invoke(sApplication);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            sPackageInfo = (PackageInfo) application.getClass().getMethod("getPackageInfo").invoke(sApplication);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must follow both reflective reads, because the mapping uses sPackageInfo and
        // sPluginInfo.
        if(isDynamicProxyEnable()) {
            parseProcessMapping();
        }

        sHasInit = true;
        // Set last, so the helpers keep taking the plain framework path while the fields above are
        // being filled.
        sInPluginMode = true;
    }

    static Application getApplication() {
        return sApplication;
    }

    static Application getHostApplication() {
        // Derived on each call from the plugin application by AgilePluginRuntime; nothing is
        // cached here.
        return AgilePluginRuntime.getHostApplication(sApplication);
    }

    static Context getContext() {
        return getApplication();
    }

    static Resources getResources() {
        return sResources;
    }

    static PackageInfo getPackageInfo() {
        return sPackageInfo;
    }

    static boolean isPluginOptStartUp() {
        if(sPluginInfo == null) {
            return false;
        }
        // A missing key reads as false; a value that is not a Boolean fails the cast with
        // ClassCastException.
        Object obj = sPluginInfo.get("is_opt_startup");
        return obj != null && (boolean)obj;
    }

    static boolean isThirdPlugin() {
        if(sPluginInfo == null) {
            return false;
        }
        Object obj = sPluginInfo.get("is_third_plugin");
        return obj != null && (boolean)obj;
    }

    public static boolean isDynamicProxyEnable() {
        if(sPluginInfo == null) {
            return false;
        }
        Object obj = sPluginInfo.get("dynamic_proxy_enable");
        return obj != null && (boolean)obj;
    }

    private static Object getAgilePluginBridge() {
        if(sPluginInfo == null) {
            return null;
        }
        return sPluginInfo.get("agile_plugin_bridge");
    }

    static String getPluginName() {
        if(sPluginInfo == null) {
            // An empty string is returned both when the map is missing and when the key is absent.
            return "";
        }
        Object obj = sPluginInfo.get("agile_plugin_name");
        if(obj != null) {
            return (String) obj;
        }
        return "";
    }

    static Object getPluginInfo(String key) {
        // Requires the info map; unlike the readers above there is no null check, so a call while
        // the map is null throws NullPointerException.
        return sPluginInfo.get(key);
    }

    /**
     * Requires parseProcessMapping to have run, which happens only when dynamic proxy is enabled;
     * otherwise sProcessMapping is null. Names with no mapping are returned unchanged.
     */
    static String reviseProcessName(String processName) {
        if(sProcessMapping.containsKey(processName)) {
            Log.e("APlugin","revise process: " + processName + ", to: " + sProcessMapping.get(processName));
            return sProcessMapping.get(processName);
        }

        return processName;
    }

    /**
     * Gathers each distinct process name declared by activities, services, providers and
     * receivers, skipping each component's default package process, then sorts the names and pairs
     * them position by position with the host's dynamic_processes array. Example: processes pkg:b
     * and pkg:a sort to [pkg:a, pkg:b]; for a third-party plugin pkg is put first, giving [pkg,
     * pkg:a, pkg:b]; with dynamic processes [h0, h1] the mapping is h0→pkg and h1→pkg:a. Pairing
     * stops at the shorter list, and an exception keeps the entries added so far.
     */
    private static void parseProcessMapping() {
        Log.e("APlugin","parse process mapping process..");
        sProcessMapping = new HashMap<String, String>();
        try {
            List<String> processList = new ArrayList<String>();
            if(sPackageInfo.activities != null) {
                for (ActivityInfo activityInfo : sPackageInfo.activities) {
                    if (!TextUtils.isEmpty(activityInfo.processName)
                            && !activityInfo.processName.equals(activityInfo.packageName)) {
                        if (!processList.contains(activityInfo.processName)) {
                            processList.add(activityInfo.processName);
                        }
                    }
                }
            }
            if(sPackageInfo.services != null) {
                for (ServiceInfo serviceInfo : sPackageInfo.services) {
                    if (!TextUtils.isEmpty(serviceInfo.processName)
                            && !serviceInfo.processName.equals(serviceInfo.packageName)) {
                        if (!processList.contains(serviceInfo.processName)) {
                            processList.add(serviceInfo.processName);
                        }
                    }
                }
            }
            if(sPackageInfo.providers != null) {
                for (ProviderInfo providerInfo : sPackageInfo.providers) {
                    if (!TextUtils.isEmpty(providerInfo.processName)
                            && !providerInfo.processName.equals(providerInfo.packageName)) {
                        if (!processList.contains(providerInfo.processName)) {
                            processList.add(providerInfo.processName);
                        }
                    }
                }
            }
            if(sPackageInfo.receivers != null) {
                for (ActivityInfo receiverInfo : sPackageInfo.receivers) {
                    if (!TextUtils.isEmpty(receiverInfo.processName)
                            && !receiverInfo.processName.equals(receiverInfo.packageName)) {
                        if (!processList.contains(receiverInfo.processName)) {
                            processList.add(receiverInfo.processName);
                        }
                    }
                }
            }
            // Sorting makes the order independent of manifest order, so the same set of processes
            // always pairs the same way.
            Collections.sort(processList);

            // 第三方插件会强制插入一个默认主进程名
            if(isThirdPlugin()) {
                processList.add(0, sPackageInfo.packageName);
            }

            // map the host's dynamic processes onto the plugin's process names in order
            Object[] dynamicProcesses = (Object[])sPluginInfo.get("dynamic_processes");
            if(dynamicProcesses != null) {
                for (int i = 0; ( i < dynamicProcesses.length && i < processList.size() ); i++){
                    sProcessMapping.put((String) dynamicProcesses[i],processList.get(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses getMethod, so only public methods, declared or inherited, are found; a missing method
     * or an exception from the target is logged and turned into null.
     */
    static Object invokeMethod(Object object, String name) {
        try {
            java.lang.Class clazz = object.getClass();
            Method method = clazz.getMethod(name);
            return method.invoke(object);
        } catch (Exception e) {
            Log.e("APlugin", "invoke method: " + name + " fail, clazz is " + object.getClass(), e);
        }
        return null;
    }

    static Object invokeMethod(Object object, String name, Object[] params, java.lang.Class<?>[] paramsClass) {
        try {
            java.lang.Class clazz = object.getClass();
            Method method = clazz.getMethod(name, paramsClass);
            return method.invoke(object, params);
        } catch (Exception e) {
            Log.e("APlugin", "invoke method: " + name + " fail, clazz is " + object.getClass(), e);
        }
        return null;
    }

    static Object invokeStaticMethod(java.lang.Class<?> clazz, String name) {
        try {
            Method method = clazz.getMethod(name);
            return method.invoke(null);
        } catch (Exception e) {
            Log.e("APlugin", "invoke static method: " + name + " fail, clazz is " + clazz, e);
        }
        return null;
    }

    static Object invokeStaticMethod(java.lang.Class<?> clazz, String name, Object[] params, java.lang.Class<?>[] paramsClass) {
        try {
            // An empty params array takes the no-argument lookup and ignores paramsClass.
            if(params.length == 0) {
                Method method = clazz.getMethod(name);
                return method.invoke(null);
            } else {
                Method method = clazz.getMethod(name, paramsClass);
                return method.invoke(null, params);
            }
        } catch (Exception e) {
            Log.e("APlugin", "invoke static method: " + name + " fail, clazz is " + clazz, e);
        }
        return null;
    }

    static Object invokeHostMethod(String methodName, Object... params) {
        try {
            Object agilePluginBridge = getAgilePluginBridge();
            if (agilePluginBridge == null) {
                return null;
            }
            java.lang.Class clazz = agilePluginBridge.getClass();
            // getDeclaredMethod searches only the bridge's own class, not its superclasses;
            // setAccessible lets a non-public invoke be called.
            Method method = clazz.getDeclaredMethod("invoke", String.class, Object[].class);
            method.setAccessible(true);
            // The varargs params reach the bridge as a single Object[] argument after the method
            // name.
            return method.invoke(agilePluginBridge, methodName,  params);
        } catch (Exception e) {
            Log.e("APlugin", "invoke host method: " + methodName + " fail. ", e);
            return null;
        }
    }

}
