/*
 * Declares a class with no members, so it adds no behavior.
 */
package com.zenrilio.tmed.util;

public class SharedPrefsHelper {
}
