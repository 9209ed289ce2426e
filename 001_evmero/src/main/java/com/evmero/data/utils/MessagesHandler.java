/*
 * Looks up text by key in the "Messages" resource bundle, which loads once when the class
 * initialises; ResourceBundle.getString throws MissingResourceException for an absent key.
 */
package com.evmero.data.utils;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

public class MessagesHandler {
    @NonNls
    private static final String MESSAGES = "Messages";

    @NonNls
    private static final ResourceBundle bundle = ResourceBundle.getBundle(MESSAGES);

    private MessagesHandler() {
    }

    public static String getMessage(@PropertyKey(resourceBundle = MESSAGES) String key) {
        return bundle.getString(key);
    }
}
