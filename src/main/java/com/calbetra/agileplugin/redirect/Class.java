/*
 * Hides a trailing underscore on the names of plugin component classes when Redirect reports
 * plugin mode with the opt-startup flag; otherwise the plain JVM names are returned. A class
 * ending in "_" that extends Activity, Service, BroadcastReceiver or ContentProvider, such as
 * com.example.MainActivity_, is reported as com.example.MainActivity, while a helper class Foo_
 * keeps its name.
 */
package com.calbetra.agileplugin.redirect;

public class Class {

    public static String getName(java.lang.Class<?> clazz) {
        if (Redirect.isPluginMode() && Redirect.isPluginOptStartUp()) {
            String _name = clazz.getName();
            // sub-component classes carry a trailing "_" that is hidden from callers
            if(_name.endsWith("_")) {
                // The underscore is stripped only for component subclasses; any other class name
                // ending in "_" is returned unchanged.
                if(asSubComponent(clazz)) {
                    return _name.substring(0,_name.length()-1);
                }
            }
            return _name;
        } else {
            return clazz.getName();
        }
    }

    public static String getSimpleName(java.lang.Class<?> clazz) {
        String simpleName = clazz.getSimpleName();
        if(Redirect.isPluginMode() && Redirect.isPluginOptStartUp() && simpleName.endsWith("_") && asSubComponent(clazz)) {
            simpleName = simpleName.substring(0,simpleName.length()-1);
        }
        return simpleName;
    }

    public static boolean isAssignableFrom(java.lang.Class<?> clazz, java.lang.Class<?> other) {
        boolean isAssignableFrom;
        // In plugin mode an Activity subclass as the receiver yields true whatever other is, and
        // other is never consulted.
        if (Redirect.isPluginMode() && android.app.Activity.class.isAssignableFrom(clazz)) {
            isAssignableFrom = true;
        } else {
            isAssignableFrom = clazz.isAssignableFrom(other);
        }
        return isAssignableFrom;
    }

    /**
     * 要对类名进行特殊处理到子组件
     */
    private static boolean asSubComponent(java.lang.Class<?> clazz) {
        // 对于Class.getName clazz.getSimpleName 进行处理的子组件，都必须继承于以下几种父类（包括间接继承）
        return android.app.Activity.class.isAssignableFrom(clazz)
                || android.app.Service.class.isAssignableFrom(clazz)
                || android.content.BroadcastReceiver.class.isAssignableFrom(clazz)
                || android.content.ContentProvider.class.isAssignableFrom(clazz);
    }
}
