/*
 * Builds NavDirections for the two actions that leave FirstFragment. Each one carries only the
 * action id and no arguments.
 */
package com.zenrilio.tmed;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class FirstFragmentDirections {
    private FirstFragmentDirections() {
    }

    public static NavDirections actionFirstFragmentToSecondFragment() {
        return new ActionOnlyNavDirections(R.id.action_FirstFragment_to_SecondFragment);
    }

    public static NavDirections actionFirstFragmentToWebViewScreenFragment() {
        return new ActionOnlyNavDirections(R.id.action_FirstFragment_to_WebViewScreenFragment);
    }
}
