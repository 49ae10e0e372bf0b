/*
 * Builds the NavDirections for the single action from the web view back to FirstFragment, carrying
 * no arguments.
 */
package com.zenrilio.tmed;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class WebViewScreenDirections {
    private WebViewScreenDirections() {
    }

    public static NavDirections actionSWebViewScreenFragmentToFirstFragment() {
        return new ActionOnlyNavDirections(R.id.action_SWebViewScreenFragment_to_FirstFragment);
    }
}
