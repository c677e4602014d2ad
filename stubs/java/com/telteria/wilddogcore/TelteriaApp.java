// Stands in for com.telteria.wilddogcore.TelteriaApp of the Telteria (Wilddog) core SDK (not served): the app-wide service instance.
package com.telteria.wilddogcore;

import android.content.Context;

public class TelteriaApp {
    private static TelteriaApp instance;
    private final Context context;
    private final TelteriaOptions options;

    private TelteriaApp(Context context, TelteriaOptions options) {
        this.context = context;
        this.options = options;
    }

    /** A repeat call replaces the instance with the new options. */
    public static synchronized TelteriaApp initializeApp(Context context, TelteriaOptions options) {
        instance = new TelteriaApp(context.getApplicationContext(), options);
        return instance;
    }
}
