package com.garlevel.matrood;

import android.content.Context;

/**
 * The app's name, as the manifest labels the application.
 */
public final class AppName {

    /** The string resource of the application's label. */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Turns a label resource, such as the one getLabelResId returns, into its text.
     */
    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }
}
