/*
 * Static helpers that start an action mode on a fragment activity or on the main activity, passing
 * the int through as the action mode type and returning the started mode.
 */
package com.evtatec.ktx;

import android.view.ActionMode;

import androidx.fragment.app.FragmentActivity;

import com.evtatec.calculator.MainActivity;

public final class ResourcesExtKt$$ExternalSyntheticApiModelOutline0 {
    public static ActionMode m(FragmentActivity fragmentActivity, ActionMode.Callback actionModeCallback, int i) {
        return fragmentActivity.startActionMode(actionModeCallback, i);
    }

    public static ActionMode m(MainActivity mainActivity, ActionMode.Callback actionModeCallback, int i) {
        return mainActivity.startActionMode(actionModeCallback, i);
    }
}
