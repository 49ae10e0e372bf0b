/*
 * Declares an empty public class with no fields, methods or constructors of its own.
 */
package com.zenrilio.tmed;

public class AuthenticationJsonObj {
}
