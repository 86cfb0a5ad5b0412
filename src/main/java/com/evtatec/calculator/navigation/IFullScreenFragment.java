package com.evtatec.calculator.navigation;

import androidx.annotation.StringRes;

/**
 * A Fragment that NavigationFragment can show full screen, above its tabs.
 */
public interface IFullScreenFragment {
    @StringRes
    int getTitle();

    String getFullScreenFragmentTag();
}
