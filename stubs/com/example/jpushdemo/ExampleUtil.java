/*
 * Stand-in for com.example.jpushdemo.ExampleUtil, a helper class of the JPush demo app, which no package
 * registry serves.
 */
package com.example.jpushdemo;

public class ExampleUtil {

    /**
     * True for null, empty or blank text.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
