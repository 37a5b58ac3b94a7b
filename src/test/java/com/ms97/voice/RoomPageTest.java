package com.ms97.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** The room page, and the crash page. */
public class RoomPageTest extends RoomTest {
    @Test
    public void launchShowsTheRoomPageWithTheKeptOrAPickedNickname() {
        server = "http://127.0.0.1:1";   // nothing listens: the page stays as it opens
        RoomActivity a = open("小明");
        for (String s : new String[]{"‹", "语音房间", "正在连接…", "0 人", "上麦", "开麦", "共享屏幕", "发送"}) {
            assertNotNull(s, find(a, s));
        }
        for (int i = 0; i < 10; i++) assertTrue(texts(tile(a, i)).contains(String.format("0%d|", i)));
        assertNull(find(a, "正在共享屏幕"));   // the screen frame is hidden
        assertEquals("小明", field(a, "myName"));
        assertTrue(((String) field(open(null), "myName")).matches("玩家[1-9]\\d{3}"));
    }

    @Test
    public void aSetupFailureShowsAndKeepsTheTrace() throws Exception {
        server = "http://bad host:1";
        RoomActivity a = open("小明");
        assertNotNull(find(a, "房间打开失败"));
        String trace = new String(Files.readAllBytes(CrashLog.file(a).toPath()), "UTF-8");
        assertTrue(trace.contains("bad server address"));
        assertNotNull(find(a, trace));
        tap(a, "返回");
        assertTrue(a.isFinishing());

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("uncaught boom"));
        assertTrue(new String(Files.readAllBytes(CrashLog.file(a).toPath()), "UTF-8").contains("uncaught boom"));
    }
}
