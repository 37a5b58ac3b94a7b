package com.ms97.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Joining, seats, chat and leaving: the room as Signal and the server stand-in keep it. */
public class RoomSignalTest extends RoomTest {
    private static void toasted(String s) { until(() -> s.equals(ShadowToast.getTextOfLatestToast())); }

    @Test
    public void joinsFollowsTheRoomAndRejoinsAfterADrop() throws Exception {
        List<Process> own = new ArrayList<>();
        server = startServer(0, own);
        RoomActivity a = open("小明");
        online(a, 1);
        assertNotNull(find(a, room + " 号房间"));
        assertNotNull(find(a, "欢迎来到语音房间"));
        String firstId = field(a, "myId");
        assertNotNull(firstId);
        open("小红");
        online(a, 2);

        own.get(0).destroy();
        own.get(0).waitFor();
        toasted("连接断开，正在重连…");
        startServer(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)), own);
        until(() -> find(a, "2 人") != null && !firstId.equals(field(a, "myId")));
        own.get(1).destroy();
    }

    @Test
    public void seatsAreTakenLeftAndRefused() throws Exception {
        RoomActivity a = open("小明"), b = open("小红");
        online(a, 2);
        online(b, 2);
        tile(a, 3).performClick();
        until(() -> texts(tile(b, 3)).contains("|小明|"));
        assertTrue(texts(tile(a, 3)).contains("|小明（我）|"));
        assertNotNull(find(a, "下麦"));
        tile(b, 3).performClick();
        assertEquals("小明 在麦上", ShadowToast.getTextOfLatestToast());
        tap(b, "上麦");                           // the lowest free seat
        until(() -> texts(tile(a, 0)).contains("|小红|"));
        tile(a, 3).performClick();                // own tile leaves it
        until(() -> texts(tile(b, 3)).contains("空麦位"));
        assertNotNull(find(a, "上麦"));

        tile(a, 5).performClick();                // both ask before either hears of the other
        tile(b, 5).performClick();
        toasted("这个麦位已经有人了");

        JSONArray full = new JSONArray();
        for (int i = 0; i < 10; i++) full.put(new JSONObject().put("id", "u" + i).put("name", "甲"));
        a.onEvent("room:state", new JSONObject().put("seats", full));
        tap(a, "上麦");
        assertEquals("10 个麦位都满了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatReachesTheRoomWithBackfillAndACap() {
        RoomActivity a = open("小明");
        online(a, 1);
        EditText input = field(a, "chatInput");
        for (int i = 0; i < 25; i++) {
            input.setText("话" + i);
            tap(a, "发送");
        }
        until(() -> find(a, "话24") != null);
        RoomActivity b = open("小红");
        until(() -> find(b, "话24") != null);
        assertNotNull(find(b, "话6"));             // the last 20 of the history
        assertNull(find(b, "话5"));

        input.setText("   ");
        tap(a, "发送");
        assertEquals("   ", input.getText().toString());   // blank is not sent
        for (int i = 25; i < 30; i++) {
            input.setText("话" + i);
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        }
        until(() -> find(b, "话29") != null);
        assertEquals(30, ((LinearLayout) field(a, "chatBox")).getChildCount());
        assertNull(find(a, "话0"));
    }

    @Test
    public void leavingFreesTheSeatForTheOthers() {
        RoomActivity a = open("小明"), b = open("小红");
        online(b, 2);
        tile(a, 2).performClick();
        until(() -> texts(tile(b, 2)).contains("|小明|"));
        tap(a, "‹");
        assertTrue(a.isFinishing());
        online(b, 1);
        until(() -> texts(tile(b, 2)).contains("空麦位"));
        assertNotNull(find(b, "小明 离开了房间"));
    }
}
