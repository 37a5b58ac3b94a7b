package com.ms97.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

/** The mic, voice links and the screen share, two pages through the server stand-in. */
public class RoomMediaTest extends RoomTest {
    private static Map<String, PeerConnection> voicePeers(RoomActivity a) { return field(field(a, "rtc"), "voicePeers"); }

    private static boolean linked(RoomActivity a, RoomActivity to) {
        PeerConnection pc = voicePeers(a).get((String) field(to, "myId"));
        return pc != null && pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED;
    }

    /** Taps 共享屏幕 and answers the consent screen with the given result. */
    private static void share(RoomActivity a, int result) {
        tap(a, "共享屏幕");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0x9701, asked.requestCode);
        shadowOf(a).receiveResult(asked.intent, result, result == Activity.RESULT_OK ? new Intent() : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void voiceLinksOpenToEachOtherUserAndClose() {
        RoomActivity a = open("小明");
        online(a, 1);
        RoomActivity b = open("小红");
        until(() -> linked(a, b) && linked(b, a));
        destroy(b);
        until(() -> voicePeers(a).isEmpty());
    }

    @Test
    public void micNeedsASeatAndPermissionAndShowsOnBothPages() {
        RoomActivity a = open("小明"), b = open("小红");
        online(b, 2);
        tap(a, "开麦");
        assertEquals("请先点一个空麦位上麦", ShadowToast.getTextOfLatestToast());
        tile(a, 1).performClick();
        until(() -> find(a, "下麦") != null);
        tap(a, "开麦");
        assertEquals("需要麦克风权限才能开麦", ShadowToast.getTextOfLatestToast());
        assertEquals(0x9702, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        a.onRequestPermissionsResult(0x9702, mic, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有麦克风权限，无法开麦", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
        a.onRequestPermissionsResult(0x9702, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        MediaStreamTrack track = field(field(a, "rtc"), "audioTrack");
        assertTrue(track.enabled());
        assertNotNull(find(a, "闭麦"));
        until(() -> texts(tile(b, 1)).contains("已开麦"));
        tap(a, "闭麦");
        assertFalse(track.enabled());
        until(() -> texts(tile(b, 1)).contains("已闭麦"));
        tap(a, "开麦");
        tap(a, "下麦");
        until(() -> find(a, "上麦") != null);
        assertFalse(track.enabled());
        assertNotNull(find(a, "开麦"));
    }

    @Test
    public void sharingRunsTheServiceAndStops() {
        RoomActivity a = open("小明");
        online(a, 1);
        share(a, Activity.RESULT_CANCELED);
        assertEquals("已取消屏幕共享", ShadowToast.getTextOfLatestToast());
        share(a, Activity.RESULT_OK);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenForegroundService.class.getName(), started.getComponent().getClassName());
        until(() -> find(a, "你正在共享屏幕") != null);
        tap(a, "结束共享");
        assertNull(find(a, "你正在共享屏幕"));
        assertNotNull(find(a, "共享屏幕"));
        assertEquals(ScreenForegroundService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The system ending the capture tells the server too; a state with no sharer stops our capture.
        until(() -> field(a, "screenState") == null);
        share(a, Activity.RESULT_OK);
        until(() -> field(a, "screenState") != null);
        a.onScreenEnded();
        until(() -> field(a, "screenState") == null);
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        share(a, Activity.RESULT_OK);
        until(() -> field(a, "screenState") != null);
        a.onEvent("screen:state", new JSONObject(Map.of("__null", true)));
        assertNull(((Rtc) field(a, "rtc")).localScreenTrack());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        ScreenForegroundService service = Robolectric.buildService(ScreenForegroundService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void othersWatchTheShareUntilItStops() {
        RoomActivity a = open("小明"), b = open("小红");
        online(b, 2);
        share(a, Activity.RESULT_OK);
        until(() -> find(b, "小明 正在共享屏幕") != null && field(b, "remoteScreen") != null);
        tap(b, "共享屏幕");
        assertEquals("房间里已经有人在共享屏幕", ShadowToast.getTextOfLatestToast());
        RoomActivity c = open("小刚");
        until(() -> field(c, "remoteScreen") != null);
        tap(a, "结束共享");
        until(() -> find(b, "小明 正在共享屏幕") == null && find(c, "小明 正在共享屏幕") == null);
    }

    @Test
    @Config(qualifiers = "land")
    public void theFullScreenViewerFollowsTheVideoAndBackLeavesIt() {
        RoomActivity a = open("小明"), b = open("小红");
        online(b, 2);
        share(a, Activity.RESULT_OK);
        until(() -> field(b, "remoteScreen") != null);
        tap(b, "全屏 ⤢");
        assertNotNull(find(b, "退出全屏"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, b.getRequestedOrientation());
        tap(b, "铺满");
        assertEquals("已铺满全屏", ShadowToast.getTextOfLatestToast());
        tap(b, "适应");
        assertEquals("已保持比例", ShadowToast.getTextOfLatestToast());
        b.onBackPressed();
        assertNull(find(b, "退出全屏"));
        assertFalse(b.isFinishing());
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }
}
