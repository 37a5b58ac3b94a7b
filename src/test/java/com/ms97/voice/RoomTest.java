package com.ms97.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the room tests: the signalling server stand-in runs once for the test JVM, and
 * each test opens RoomActivity from the manifest's launcher intent in a room of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RoomTest {
    protected String server = sharedServer();
    protected final int room = 100 + new Random().nextInt(1_000_000);
    private final List<ActivityController<RoomActivity>> opened = new ArrayList<>();

    /** Starts server.js on the port (0 for a free one) and returns its address on this machine. */
    protected static String startServer(int port, List<Process> into) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
        pb.environment().put("PORT", String.valueOf(port));
        Process p = pb.start();
        into.add(p);
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening ")) throw new IOException("server stand-in did not start: " + line);
        return "http://127.0.0.1:" + line.substring("listening ".length());
    }

    private static String sharedServer() {
        String url = System.getProperty("voice.server");
        if (url != null) return url;
        try {
            url = startServer(0, new ArrayList<>());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("voice.server", url);
        return url;
    }

    /** Opens the launcher's activity with the given nickname (none when null) in this test's room. */
    protected RoomActivity open(String name) { return open(name, room); }

    protected RoomActivity open(String name, Integer roomId) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("voice", Context.MODE_PRIVATE).edit()
            .putString("server", server).putString("name", name == null ? "" : name).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (roomId != null) launch.putExtra("roomId", roomId);
        ActivityController<RoomActivity> c = Robolectric.buildActivity(RoomActivity.class, launch).setup();
        opened.add(c);
        return c.get();
    }

    protected void destroy(RoomActivity a) {
        for (ActivityController<RoomActivity> c : opened) {
            if (c.get() == a && !a.isDestroyed()) c.pause().stop().destroy();
        }
    }

    @After
    public void closeAll() {
        for (ActivityController<RoomActivity> c : opened) destroy(c.get());
    }

    /** Turns the main looper, with the clock, until the condition holds; fails after 15 s. */
    protected static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    protected static void online(RoomActivity a, int n) { until(() -> find(a, n + " 人") != null); }

    /** The first shown TextView under the page whose text is s, or null. */
    protected static TextView find(RoomActivity a, String s) { return find(a.getWindow().getDecorView(), s); }

    private static TextView find(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString()) && v.isShown()) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    protected static void tap(RoomActivity a, String label) {
        TextView t = find(a, label);
        if (t == null) throw new AssertionError("no " + label + " on the page");
        t.performClick();
    }

    /** Seat i's tile: rows 1000, 1002, … hold two tiles each. */
    protected static View tile(RoomActivity a, int i) {
        return ((ViewGroup) a.findViewById(1000 + i / 2 * 2)).getChildAt(i % 2);
    }

    /** All texts under the view, joined by "|". */
    protected static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i))).append('|');
        }
        return sb.toString();
    }

    protected static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }
}
