/*
 * Static helpers that each make one direct platform call: building a DelegateLastClassLoader or a
 * TouchDelegateInfo, reading root window insets, setting editor content MIME types, or toggling a
 * keyboard navigation cluster; the methods share no state.
 */
package androidx.tracing;

import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.appbar.AppBarLayout;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    /**
     * The loader searches the class path in str before delegating to classLoader.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Returns null while the drawer is not attached to a window.
     */
    public static WindowInsets m(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // The array reference is stored as given, so later edits to it show through.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static void m(AppBarLayout appBarLayout, boolean enabled) {
        appBarLayout.setKeyboardNavigationCluster(enabled);
    }
}
