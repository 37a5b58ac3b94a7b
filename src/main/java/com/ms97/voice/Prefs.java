/*
 * The app's own settings, kept in the "voice" shared preferences: the nickname ("name") and the
 * signalling server's address ("server"), which a run points at the server on its machine.
 */
package com.ms97.voice;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private Prefs() {}

    private static SharedPreferences of(Context ctx) {
        return ctx.getSharedPreferences("voice", Context.MODE_PRIVATE);
    }

    /** The kept nickname, or "" when none is kept. */
    public static String name(Context ctx) { return of(ctx).getString("name", ""); }

    public static String server(Context ctx) { return of(ctx).getString("server", "http://localhost:3000"); }
}
