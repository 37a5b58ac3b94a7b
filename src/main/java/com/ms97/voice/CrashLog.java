/*
 * Keeps the latest crash's stack trace in crash.txt in the app's files folder: write stores a
 * trace, and install records every uncaught crash there before the previous handler goes on.
 */
package com.ms97.voice;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public final class CrashLog {
    /** The latest room's application context, where an uncaught crash is written. */
    private static Context app;

    private CrashLog() {}

    /** Installs the handler once per process; later rooms reuse it. */
    public static void install(Activity activity) {
        boolean first = app == null;
        app = activity.getApplicationContext();
        if (!first) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            write(app, sw.toString());
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static void write(Context ctx, String trace) {
        try (FileOutputStream out = new FileOutputStream(file(ctx))) {
            out.write(trace.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignore) {}
    }

    static File file(Context ctx) { return new File(ctx.getFilesDir(), "crash.txt"); }
}
