package com.ms97.voice;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

/**
 * The app's start on this host (README): the server stand-in runs, the server setting points at it,
 * and RoomActivity opens from the launcher intent in room 1; after the looper turns a while the
 * page's title, topic, "N 人", seats and chat rows are printed.
 */
public class RoomLauncher extends RoomTest {
    @Test
    public void start() {
        RoomActivity a = open(null, null);
        until(() -> !"0 人".equals(((TextView) field(a, "onlineView")).getText().toString()));
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        System.out.println(((TextView) field(a, "titleView")).getText() + " — " + ((TextView) field(a, "topicView")).getText());
        System.out.println(((TextView) field(a, "onlineView")).getText());
        for (int i = 0; i < 10; i++) System.out.println(texts(tile(a, i)));
        ViewGroup chat = field(a, "chatBox");
        for (int i = 0; i < chat.getChildCount(); i++) System.out.println(texts(chat.getChildAt(i)));
    }
}
