/*
 * Builds NavDirections for the actions that leave SecondFragment, back to FirstFragment or on to
 * the web view. Each one carries only an action id.
 */
package com.zenrilio.tmed;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class SecondFragmentDirections {
    private SecondFragmentDirections() {
    }

    public static NavDirections actionSecondFragmentToFirstFragment() {
        return new ActionOnlyNavDirections(R.id.action_SecondFragment_to_FirstFragment);
    }

    public static NavDirections actionSecondFragmentToWebViewScreenFragment() {
        return new ActionOnlyNavDirections(R.id.action_SecondFragment_to_WebViewScreenFragment);
    }
}
