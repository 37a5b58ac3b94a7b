/*
 * Runs one voice room screen: it builds the whole view tree in code, joins the room over Signal
 * once it reports ready, and sets up WebRTC voice and screen-share links through Rtc. Server
 * events arrive in onEvent and replace the cached users, seats and screen state, after which
 * renderSeats and updateButtons redraw from those fields and from the local micOn and sharing
 * flags. Taps on seats and buttons send events back through Signal, and Rtc callbacks are posted
 * to the main looper before they touch views. A single lazily created video renderer moves between
 * the inline screen frame and a full-screen overlay that adds pinch zoom, pan and orientation
 * locking.
 */
package com.ms97.voice;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/** 房间页：10 麦位网格 + 屏幕共享画面 + 聊天 + 底部操作（上下麦/开麦/共享/退出）。 */
public class RoomActivity extends Activity implements Signal.Listener, Rtc.Listener {
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell the
     * screen-capture consent result apart from the microphone permission result.
     */
    private static final int REQ_SCREEN = 0x9701;
    private static final int REQ_MIC = 0x9702;

    /**
     * Main-thread handler used to move Rtc and Signal callbacks onto the UI thread and to delay
     * the start of screen capture.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // 运行状态
    private Signal signal;
    private Rtc rtc;
    /**
     * Room number taken from the launching intent; it is sent in the room:join payload once the
     * signal link is ready.
     */
    private int roomId;
    private String myName = "";
    private String myId = null;
    /**
     * Set by the first room:state; until then seat taps are ignored because the seat list and our
     * own id are not yet known.
     */
    private boolean joined = false;
    /**
     * Guards leaveRoom against running twice and stops the reconnect toast from onClosed once the
     * page is closing.
     */
    private boolean leaving = false;

    // 服务器同步的数据
    private JSONArray seats = new JSONArray();   // 每个麦位一项，null 为空
    private JSONArray users = new JSONArray();
    private JSONObject meUser = null;
    /**
     * Last screen-share state from the server, or null when nobody is sharing; while it is
     * non-null, starting a new share is refused.
     */
    private JSONObject screenState = null;
    private boolean micOn = false;
    private boolean sharing = false;
    /**
     * Makes the first-join work in onRoomState, voice offers and chat backfill, run only once even
     * though room:state arrives many times.
     */
    private boolean firstState = false;

    // 视图
    private TextView titleView, topicView, onlineView, micButton, seatButton, shareButton;
    private TextView screenLabel, screenStop;
    private FrameLayout screenFrame;
    private FrameLayout fullscreenOverlay;
    private LinearLayout fullscreenBar;
    /**
     * Full-screen view state: whether the renderer is inside the overlay, whether it fills or
     * fits, and whether the latest video frame is wider than tall.
     */
    private boolean screenFullscreen = false;
    private boolean screenFill = false;
    private boolean videoLandscape = false;
    private TextView fullscreenFitBtn;
    // 缩放 / 拖拽
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Full-screen zoom factor, kept between 1 and 5, plus the renderer translation in pixels; at
     * zoom 1 both pans are forced to 0.
     */
    private float zoom = 1f, panX = 0f, panY = 0f;
    private ScrollView chatScroll;
    private LinearLayout chatBox;
    private EditText chatInput;
    /**
     * Created once on first display and reused for both the local preview and the remote track; it
     * is moved between screenFrame and the overlay instead of being recreated.
     */
    private SurfaceViewRenderer renderer;
    /**
     * Remote screen track from Rtc; it can arrive before or after the renderer exists, so both
     * onRemoteScreen and showScreen attach it.
     */
    private VideoTrack remoteScreen;
    private final List<SeatCell> seatCells = new ArrayList<>();

    /**
     * View handles for one seat tile, kept so renderSeats can refresh the tile in place instead of
     * rebuilding it.
     */
    private static class SeatCell {
        View root;
        TextView avatar, name, status, index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLog.install(this);
        // Any throwable from setup is caught so the page shows the stack trace instead of crashing
        // the app.
        try {
            start();
        } catch (Throwable e) {
            showFatal(e);
        }
    }

    // 页面打开出错时的兜底：把堆栈写盘 + 直接展示出来，不让 App 挂掉
    private void showFatal(Throwable e) {
        // The trace is written through CrashLog and then shown in a plain column with a back
        // button; setContentView is wrapped as well, so a failure there is swallowed too.
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String trace = sw.toString();
        CrashLog.write(this, trace);
        LinearLayout box = Ui.column(this);
        box.setBackgroundColor(0xFF0B0E14);
        box.setPadding(Ui.dp(this, 18), Ui.dp(this, 40), Ui.dp(this, 18), Ui.dp(this, 18));
        box.addView(Ui.text(this, "房间打开失败", 18, 0xFFFF5F6D, true));
        TextView d = Ui.text(this, trace, 10.5f, 0xFF8A93A6, false);
        Ui.margins(d, 0, 12, 0, 0);
        box.addView(d);
        TextView back = Ui.button(this, "返回", 0xFFE6EDF7, 0xFF1B2330, 18);
        Ui.margins(back, 0, 16, 0, 0);
        back.setOnClickListener(v -> finish());
        box.addView(back);
        try { setContentView(box); } catch (Throwable ignore) {}
    }

    private void start() {
        // Defaults to room 1 when the intent carries no roomId.
        roomId = getIntent().getIntExtra("roomId", 1);
        myName = Prefs.name(this);
        // Fallback nickname: Math.random() is in [0,1), so the suffix is 1000 to 9999, for example
        // 0.5 gives 1000 + 4500.
        if (myName.isEmpty()) myName = "玩家" + (1000 + (int) (Math.random() * 9000));

        // 深色沉浸：状态栏 / 底部导航栏都是深底，才不会看到白条
        Window w = getWindow();
        w.setStatusBarColor(0xFF0B0E14);
        w.setNavigationBarColor(0xFF0B0E14);
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Views are built before Rtc and Signal start, because their callbacks write straight into
        // these fields.
        buildUi();

        // Rtc is created before Signal connects, so any signal event that calls into rtc finds it
        // already set.
        rtc = new Rtc(this, this);
        rtc.init();
        signal = new Signal(this);
        signal.connect();

        // 预先拿麦克风权限（上麦后才能开麦）
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The permission result only turns the mic on automatically if the user is already
            // seated by then; otherwise it just records consent.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
        }
    }

    // ---------------- UI ----------------

    private void buildUi() {
        // Builds the whole page in code: top bar, a scrolling body with the screen frame, seat
        // grid and chat, then the input row and the action buttons, all under a FrameLayout that
        // also holds the full-screen overlay.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFF0B0E14);

        // 顶部栏
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 14), Ui.dp(this, 8));
        TextView back = Ui.text(this, "‹", 30, 0xFFE6EDF7, false);
        back.setGravity(Gravity.CENTER);
        back.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 10), Ui.dp(this, 4));
        back.setOnClickListener(v -> leaveRoom());
        top.addView(back);
        LinearLayout titleWrap = Ui.column(this);
        titleView = Ui.text(this, "语音房间", 17, 0xFFE6EDF7, true);
        topicView = Ui.text(this, "正在连接…", 11.5f, 0xFF8A93A6, false);
        Ui.margins(topicView, 0, 3, 0, 0);
        titleWrap.addView(titleView);
        titleWrap.addView(topicView);
        top.addView(titleWrap, Ui.lp(0, WRAP_CONTENT, 1f));
        onlineView = Ui.text(this, "0 人", 11, 0xFF3DDC97, true);
        onlineView.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        onlineView.setBackground(Ui.bg(Ui.alpha(0xFF3DDC97, 0.12f), 10, this));
        top.addView(onlineView);
        root.addView(top);

        // 中部可滚动：屏幕画面 + 麦位网格 + 聊天
        ScrollView scroller = new ScrollView(this);
        // The screen frame starts hidden and fixed at 200dp tall; showScreen makes it visible and
        // the renderer is later inserted beneath its label and buttons.
        scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout body = Ui.column(this);
        body.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), Ui.dp(this, 8));
        scroller.addView(body);

        // 屏幕画面区（初始隐藏）
        screenFrame = new FrameLayout(this);
        screenFrame.setBackground(Ui.bg(0xFF000000, 14, this));
        screenFrame.setVisibility(View.GONE);
        LinearLayout.LayoutParams sp = Ui.lp(MATCH_PARENT, Ui.dp(this, 200));
        sp.bottomMargin = Ui.dp(this, 10);
        screenFrame.setLayoutParams(sp);
        screenLabel = Ui.text(this, "正在共享屏幕", 11.5f, 0xFFE6EDF7, true);
        screenLabel.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        screenLabel.setBackground(Ui.bg(0x99000000, 8, this));
        FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        slp.gravity = Gravity.TOP | Gravity.START;
        slp.setMargins(Ui.dp(this, 8), Ui.dp(this, 8), 0, 0);
        screenFrame.addView(screenLabel, slp);
        screenStop = Ui.button(this, "结束共享", 0xFFE6EDF7, 0xCC1B2330, 10);
        screenStop.setTextSize(11);
        screenStop.setVisibility(View.GONE);
        screenStop.setOnClickListener(v -> stopShare());
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        bp.gravity = Gravity.BOTTOM | Gravity.END;
        bp.setMargins(0, 0, Ui.dp(this, 8), Ui.dp(this, 8));
        screenFrame.addView(screenStop, bp);
        // 点整块画面进入全屏；右上角按钮也直接进全屏（进全屏后可选适应/填满）
        screenFrame.setClickable(true);
        // The whole frame is clickable, but once the renderer is added its own touch listener
        // handles taps over the video.
        screenFrame.setOnClickListener(v -> enterScreenFullscreen());
        TextView fitEntry = Ui.button(this, "全屏 ⤢", 0xFFE6EDF7, 0x99000000, 10);
        fitEntry.setTextSize(11);
        fitEntry.setOnClickListener(v -> enterScreenFullscreen());
        FrameLayout.LayoutParams ep = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ep.gravity = Gravity.TOP | Gravity.END;
        ep.setMargins(0, Ui.dp(this, 8), Ui.dp(this, 8), 0);
        screenFrame.addView(fitEntry, ep);
        body.addView(screenFrame);

        // 麦位标题
        LinearLayout secHead = Ui.row(this);
        secHead.addView(Ui.text(this, "麦位", 12, 0xFF8A93A6, true), Ui.lp(0, WRAP_CONTENT, 1f));
        secHead.addView(Ui.text(this, "点空位即可上麦", 10.5f, 0xFF8A93A6, false));
        body.addView(secHead);
        Ui.margins(secHead, 4, 0, 4, 8);

        // 10 麦位：2 列 × 5 行
        for (int i = 0; i < 10; i++) {
            // Seats are laid out two per row: even indexes open a new row, and odd indexes reuse
            // the last child of body, which is the row just added, so nothing else may be added to
            // body inside this loop.
            LinearLayout row;
            if (i % 2 == 0) {
                row = Ui.row(this);
                row.setId(1000 + i);
                body.addView(row);
            } else {
                row = (LinearLayout) body.getChildAt(body.getChildCount() - 1);
            }
            SeatCell cell = createSeatCell(i);
            // Width 0 with weight 1 splits each row into two equal columns; every tile is 92dp
            // tall.
            LinearLayout.LayoutParams cp = Ui.lp(0, Ui.dp(this, 92), 1f);
            cp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            row.addView(cell.root, cp);
            seatCells.add(cell);
        }

        // 聊天
        Ui.spacer(this, 6);
        body.addView(Ui.spacer(this, 6));
        TextView chatTitle = Ui.text(this, "房间聊天", 12, 0xFF8A93A6, true);
        Ui.margins(chatTitle, 4, 4, 0, 8);
        body.addView(chatTitle);
        chatScroll = new ScrollView(this);
        chatScroll.setBackground(Ui.bg(0xFF141A23, 14, 0x1FFFFFFF, 1, this));
        chatScroll.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        chatBox = Ui.column(this);
        chatScroll.addView(chatBox);
        body.addView(chatScroll, Ui.lp(MATCH_PARENT, Ui.dp(this, 150)));

        // Height 0 with weight 1 lets the scroller take all space left after the top bar, input
        // row and action buttons.
        root.addView(scroller, Ui.lp(MATCH_PARENT, 0, 1f));

        // 输入区
        LinearLayout inputRow = Ui.row(this);
        inputRow.setPadding(Ui.dp(this, 14), Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 4));
        chatInput = new EditText(this);
        chatInput.setHint("说点什么…");
        chatInput.setSingleLine(true);
        chatInput.setTextSize(13);
        chatInput.setTextColor(0xFFE6EDF7);
        chatInput.setHintTextColor(0xFF8A93A6);
        chatInput.setBackground(Ui.bg(0xFF1B2330, 18, this));
        chatInput.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        chatInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // Only the keyboard's send action submits; other editor actions return false so default
        // handling goes on.
        chatInput.setOnEditorActionListener((tv, actionId, ev) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendChat(); return true; }
            return false;
        });
        inputRow.addView(chatInput, Ui.lp(0, WRAP_CONTENT, 1f));
        TextView send = Ui.button(this, "发送", 0xFF0B0E14, 0xFFFF9F43, 18);
        send.setTextSize(12.5f);
        Ui.margins(send, 8, 0, 0, 0);
        send.setOnClickListener(v -> sendChat());
        inputRow.addView(send);
        root.addView(inputRow);

        // 底部大按钮：上麦｜开麦｜共享屏幕
        LinearLayout actions = Ui.row(this);
        actions.setPadding(Ui.dp(this, 14), Ui.dp(this, 4), Ui.dp(this, 14), Ui.dp(this, 16));
        seatButton = Ui.button(this, "上麦", 0xFF0B0E14, 0xFF3DDC97, 22);
        seatButton.setOnClickListener(v -> toggleSeat());
        actions.addView(seatButton, Ui.lp(0, WRAP_CONTENT, 1f));
        micButton = Ui.button(this, "开麦", 0xFFE6EDF7, 0xFF1B2330, 22);
        micButton.setOnClickListener(v -> toggleMic());
        Ui.margins(micButton, 8, 0, 8, 0);
        actions.addView(micButton, Ui.lp(0, WRAP_CONTENT, 1f));
        shareButton = Ui.button(this, "共享屏幕", 0xFFE6EDF7, 0xFF1B2330, 22);
        shareButton.setOnClickListener(v -> toggleShare());
        actions.addView(shareButton, Ui.lp(0, WRAP_CONTENT, 1f));
        root.addView(actions);

        // 用 FrameLayout 叠加：底层是房间界面，全屏时把画面覆盖到最上面
        FrameLayout rootFrame = new FrameLayout(this);
        rootFrame.setBackgroundColor(0xFF0B0E14);
        rootFrame.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The overlay is built before it is added last to the root frame, so it draws above the
        // room UI when made visible.
        buildFullscreenOverlay();
        rootFrame.addView(fullscreenOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(rootFrame);
    }

    /**
     * Builds the hidden black overlay with a top bar holding a title, the fit/fill toggle and an
     * exit button; enterScreenFullscreen later puts the renderer at index 0 under that bar.
     */
    private void buildFullscreenOverlay() {
        fullscreenOverlay = new FrameLayout(this);
        fullscreenOverlay.setBackgroundColor(0xFF000000);
        fullscreenOverlay.setVisibility(View.GONE);
        fullscreenOverlay.setClickable(true);
        // 点空白区域：展开/收起 顶部控制条
        fullscreenOverlay.setOnClickListener(v -> toggleFullscreenBar());

        fullscreenBar = Ui.row(this);
        fullscreenBar.setBackgroundColor(0x99000000);
        fullscreenBar.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        TextView t = Ui.text(this, "屏幕共享", 13, 0xFFE6EDF7, true);
        fullscreenBar.addView(t, Ui.lp(0, WRAP_CONTENT, 1f));
        // 适应 / 填满 切换（看清全貌 or 铺满）
        fullscreenFitBtn = Ui.button(this, "适应", 0xFFE6EDF7, 0x55FFFFFF, 10);
        fullscreenFitBtn.setTextSize(12);
        fullscreenFitBtn.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        fullscreenFitBtn.setOnClickListener(v -> toggleScreenFill());
        Ui.margins(fullscreenFitBtn, 8, 0, 8, 0);
        fullscreenBar.addView(fullscreenFitBtn);
        TextView exit = Ui.button(this, "退出全屏", 0xFFE6EDF7, 0x55FFFFFF, 10);
        exit.setTextSize(12);
        exit.setPadding(Ui.dp(this, 12), Ui.dp(this, 7), Ui.dp(this, 12), Ui.dp(this, 7));
        exit.setOnClickListener(v -> exitScreenFullscreen());
        fullscreenBar.addView(exit);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.gravity = Gravity.TOP;
        fullscreenOverlay.addView(fullscreenBar, bp);
    }

    private void enterScreenFullscreen() {
        // Skips a second call, or a call before any renderer exists, or a call while the inline
        // screen frame is hidden.
        if (screenFullscreen || renderer == null || screenFrame.getVisibility() != View.VISIBLE) return;
        screenFullscreen = true;
        // 把画面 renderer 移到覆盖层
        ViewParent p = renderer.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(renderer);
        // Index 0 keeps the video beneath the control bar, which was added earlier.
        fullscreenOverlay.addView(renderer, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        fullscreenOverlay.setVisibility(View.VISIBLE);
        fullscreenBar.setVisibility(View.VISIBLE);
        applyImmersive(true);
        resetZoom();
        applyFullscreenOrientation();   // 按视频的竖/横方向锁定屏幕方向
        applyRendererScale();
    }

    /**
     * Returns to zoom 1 with no pan; applyZoomTransform then writes that onto the renderer.
     */
    private void resetZoom() { zoom = 1f; panX = 0f; panY = 0f; applyZoomTransform(); }

    // 以 (focusX,focusY) 为中心缩放（坐标相对 renderer 左上角）
    private void setZoom(float newZoom, float fx, float fy) {
        // Clamps the requested zoom to 1–5 and ignores changes too small to see.
        newZoom = Math.max(1f, Math.min(5f, newZoom));
        if (Math.abs(newZoom - zoom) < 0.0005f) return;
        float cx = renderer.getWidth() / 2f, cy = renderer.getHeight() / 2f;
        float dx = fx - cx, dy = fy - cy;      // 焦点相对中心的偏移
        // Example: a 1000x500 renderer, zoom 1 to 2, focus (750,250): dx=250, dy=0, ratio=2, so
        // panX = 250 − 250·2 = −250; the focus point was 250px right of centre, scaling about the
        // centre puts it at 500, and the −250 shift brings it back to 250.
        float ratio = newZoom / zoom;
        panX = dx - (dx - panX) * ratio;       // 焦点下的内容保持不动
        panY = dy - (dy - panY) * ratio;
        zoom = newZoom;
        applyZoomTransform();
    }

    // 把 zoom/pan 用 scale+translate 作用在 renderer 上，并按边界夹紧平移
    private void applyZoomTransform() {
        // Pivot at the centre plus translation is the model setZoom assumes, so both must stay in
        // step.
        if (renderer == null) return;
        float w = renderer.getWidth(), h = renderer.getHeight();
        // Values at or below 1.001 snap to exactly 1 with no pan, so tiny float drift never leaves
        // the image offset.
        if (zoom <= 1.001f) { zoom = 1f; panX = 0f; panY = 0f; }
        // Pan is limited to half of the extra scaled size on each axis; for example zoom 3 on a
        // 1000px-wide view allows panX from −1000 to 1000, so no empty edge is revealed.
        float maxX = Math.max(0, (zoom - 1f) * w / 2f);
        float maxY = Math.max(0, (zoom - 1f) * h / 2f);
        panX = Math.max(-maxX, Math.min(maxX, panX));
        panY = Math.max(-maxY, Math.min(maxY, panY));
        renderer.setPivotX(w / 2f);
        renderer.setPivotY(h / 2f);
        renderer.setScaleX(zoom);
        renderer.setScaleY(zoom);
        renderer.setTranslationX(panX);
        renderer.setTranslationY(panY);
    }

    // 初始化双指缩放 + 单击/双击/拖拽的手势
    private void initScreenGestures() {
        // Both detectors are created when the renderer is first built; the touch listener feeds
        // them events only while full screen.
        scaleDetector = new ScaleGestureDetector(this,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector d) {
                    if (!screenFullscreen) return false;
                    setZoom(zoom * d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
        gestureDetector = new GestureDetector(this,
            new GestureDetector.SimpleOnGestureListener() {
                // A confirmed single tap, which waits out a possible double tap, toggles the
                // control bar in full screen and enters full screen otherwise.
                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (screenFullscreen) toggleFullscreenBar(); else enterScreenFullscreen();
                    return true;
                }
                // Double tap only resets when the view is actually zoomed beyond 1.01 or panned by
                // more than 1px, so the toast is not shown needlessly.
                @Override public boolean onDoubleTap(MotionEvent e) {
                    if (!screenFullscreen) return false;
                    if (zoom > 1.01f || Math.abs(panX) > 1 || Math.abs(panY) > 1) {
                        resetZoom(); toast("已恢复默认画面");
                    }
                    return true;
                }
                // The scroll distances are the previous minus the current position, so subtracting
                // them moves the content in the finger's direction; drags are ignored while a
                // pinch is in progress.
                @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (!screenFullscreen || zoom <= 1.01f) return false;   // 不放大时不吃滑动
                    if (scaleDetector != null && scaleDetector.isInProgress()) return false;
                    panX -= dx; panY -= dy;     // 内容跟手移动
                    applyZoomTransform();
                    return true;
                }
            });
    }

    // 全屏方向：按视频宽高比锁定屏幕方向
    private void applyFullscreenOrientation() {
        if (!screenFullscreen) return;
        // Sensor landscape lets the device turn either landscape way; portrait videos lock to
        // plain portrait.
        int want = videoLandscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (getRequestedOrientation() != want) {
            try { setRequestedOrientation(want); } catch (Throwable ignore) {}
        }
    }

    /**
     * Undoes enterScreenFullscreen: the renderer goes back to index 0 of screenFrame, under its
     * label and buttons, zoom resets, system bars return and orientation is forced back to
     * portrait.
     */
    private void exitScreenFullscreen() {
        if (!screenFullscreen) return;
        screenFullscreen = false;
        if (renderer != null) {
            ViewParent p = renderer.getParent();
            if (p instanceof ViewGroup) ((ViewGroup) p).removeView(renderer);
            screenFrame.addView(renderer, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        fullscreenOverlay.setVisibility(View.GONE);
        resetZoom();
        applyImmersive(false);
        try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); } catch (Throwable ignore) {}
        applyRendererScale();
    }

    private void toggleFullscreenBar() {
        // Flips the top bar between shown and hidden; it is shown again each time full screen is
        // entered.
        fullscreenBar.setVisibility(fullscreenBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // 全屏画面缩放模式：false=适应（SCALE_ASPECT_FIT，看到全貌）/ true=填满（SCALE_ASPECT_FILL，铺满裁切）
    private void toggleScreenFill() {
        // The fill choice survives leaving full screen and applies again on the next entry.
        screenFill = !screenFill;
        applyRendererScale();
        toast(screenFill ? "已铺满全屏" : "已保持比例");
    }

    // 依据全屏状态 + 是否填满，设置视频缩放方式
    private void applyRendererScale() {
        // Called after every mode or layout change; outside full screen the renderer always uses
        // FIT, whatever screenFill holds.
        if (renderer == null) return;
        // The button names the mode a tap switches to: "铺满" while fitting and "适应" while filling.
        if (fullscreenFitBtn != null) fullscreenFitBtn.setText(screenFill ? "适应" : "铺满");
        if (screenFullscreen && screenFill) {
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        } else {
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        }
    }

    // 沉浸模式：全屏时隐藏系统状态栏/导航栏。
    // Android 11+ 用 WindowInsetsController；更老的版本用 setSystemUiVisibility。
    @SuppressWarnings("deprecation")
    private void applyImmersive(boolean on) {
        // Shows or hides the status and navigation bars for full screen, using the insets
        // controller on Android 11 and later and system UI flags on older versions.
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Turning decor fitting off on entry lets the video draw into the space the hidden
            // bars used.
            w.setDecorFitsSystemWindows(!on);
            WindowInsetsController c = w.getInsetsController();
            if (c != null) {
                if (on) {
                    c.hide(WindowInsets.Type.systemBars());
                    c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    c.show(WindowInsets.Type.systemBars());
                }
            }
        } else {
            View decor = w.getDecorView();
            if (on) {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * Builds one tile: a centred avatar circle, name and status, plus a two-digit seat number in
     * the top-left corner, for example 3 becomes "03".
     */
    private SeatCell createSeatCell(int index) {
        SeatCell cell = new SeatCell();
        FrameLayout root = new FrameLayout(this);
        root.setBackground(Ui.bg(0xFF141A23, 14, 0x1FFFFFFF, 1, this));
        LinearLayout col = Ui.column(this);
        col.setGravity(Gravity.CENTER);
        cell.avatar = Ui.text(this, "+", 15, 0xFF8A93A6, true);
        cell.avatar.setGravity(Gravity.CENTER);
        cell.avatar.setBackground(Ui.bg(0xFF1B2330, 30, this));
        col.addView(cell.avatar, Ui.lp(Ui.dp(this, 40), Ui.dp(this, 40)));
        cell.name = Ui.text(this, "空麦位", 12, 0xFF8A93A6, false);
        Ui.margins(cell.name, 0, 6, 0, 0);
        col.addView(cell.name);
        cell.status = Ui.text(this, "点击上麦", 10, 0xFF5A6478, false);
        Ui.margins(cell.status, 0, 2, 0, 0);
        col.addView(cell.status);
        root.addView(col, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
        cell.index = Ui.text(this, String.format(Locale.US, "%02d", index), 9.5f, 0xFF5A6478, false);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ip.gravity = Gravity.TOP | Gravity.START;
        ip.setMargins(Ui.dp(this, 8), Ui.dp(this, 6), 0, 0);
        root.addView(cell.index, ip);
        cell.root = root;
        // The listener captures this tile's index, so a tap always refers to the seat it was built
        // for.
        root.setOnClickListener(v -> onSeatClick(index));
        return cell;
    }

    // ---------------- 麦位逻辑 ----------------

    private int mySeat() {
        // Finds our own seat by matching myId against each seat's id; returns −1 when our id is
        // not yet known or we hold no seat.
        if (myId == null) return -1;
        for (int i = 0; i < seats.length(); i++) {
            JSONObject s = seats.optJSONObject(i);
            if (s != null && myId.equals(Ui.str(s, "id", ""))) return i;
        }
        return -1;
    }

    /**
     * An empty seat sends seat:take with its index, our own seat sends seat:leave, and a seat held
     * by someone else only shows a toast.
     */
    private void onSeatClick(int index) {
        // Seat taps before the first room:state are ignored.
        if (!joined) return;
        JSONObject s = seats.optJSONObject(index);
        if (s == null) {
            JSONObject p = new JSONObject();
            try { p.put("seat", index); } catch (Throwable ignore) {}
            signal.emit("seat:take", p);
        } else if (myId != null && myId.equals(Ui.str(s, "id", ""))) {
            signal.emit("seat:leave", new JSONObject());
        } else {
            toast(Ui.str(s, "name", "对方") + " 在麦上");
        }
    }

    /**
     * The bottom button leaves our seat if we hold one, otherwise takes the lowest empty seat
     * among 0–9.
     */
    private void toggleSeat() {
        int mine = mySeat();
        if (mine >= 0) {
            signal.emit("seat:leave", new JSONObject());
        } else {
            int free = -1;
            // Indexes past the end of the seats array read as null, so a short or empty array
            // counts as free seats; for example with seat 0 taken and seat 1 empty, seat 1 is
            // requested.
            for (int i = 0; i < 10; i++) {
                if (seats.optJSONObject(i) == null) { free = i; break; }
            }
            if (free < 0) { toast("10 个麦位都满了"); return; }
            JSONObject p = new JSONObject();
            try { p.put("seat", free); } catch (Throwable ignore) {}
            signal.emit("seat:take", p);
        }
    }

    /**
     * Mic can only be toggled while seated. Turning it on without permission asks for it and
     * leaves micOn unchanged, and the permission callback then finishes the switch.
     */
    private void toggleMic() {
        if (mySeat() < 0) { toast("请先点一个空麦位上麦"); return; }
        if (!micOn && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            toast("需要麦克风权限才能开麦");
            return;
        }
        // Local audio is switched through rtc first, then the new state is sent with mic:set so
        // others see it, and the buttons are redrawn.
        micOn = !micOn;
        rtc.setMicEnabled(micOn);
        JSONObject p = new JSONObject();
        try { p.put("on", micOn); } catch (Throwable ignore) {}
        signal.emit("mic:set", p);
        updateButtons();
    }

    /**
     * Stops our own share if active; otherwise asks the system for screen-capture consent, whose
     * result comes back to onActivityResult.
     */
    private void toggleShare() {
        if (sharing) { stopShare(); return; }
        // Only one sharer per room: any non-null screen state blocks a new request.
        if (screenState != null) { toast("房间里已经有人在共享屏幕"); return; }
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            if (mpm == null) { toast("当前设备不支持屏幕共享"); return; }
            Intent capture = mpm.createScreenCaptureIntent();
            startActivityForResult(capture, REQ_SCREEN);
        } catch (Throwable e) {
            toast("无法发起屏幕共享：" + e.getClass().getSimpleName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the screen-capture request is handled here; a denied or empty result just shows a
        // cancel toast.
        if (requestCode != REQ_SCREEN) return;
        if (resultCode != Activity.RESULT_OK || data == null) {
            toast("已取消屏幕共享");
            return;
        }
        // 先起前台服务，再开始屏幕采集
        ScreenForegroundService.start(this);
        main.postDelayed(() -> {
            // 给所有听众发起屏幕 offer
            Set<String> viewers = new HashSet<>();
            // Viewers are every listed user except ourselves; if our id is still unknown the set
            // stays empty.
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u != null && myId != null && !myId.equals(Ui.str(u, "id", ""))) {
                    viewers.add(Ui.str(u, "id", ""));
                }
            }
            // On failure the foreground service is stopped again; on success the server is told
            // with screen:start and our own capture is shown in the inline frame.
            boolean ok = rtc.startScreen(data, viewers);
            if (!ok) {
                ScreenForegroundService.stop(this);
                toast("屏幕共享启动失败");
            } else {
                sharing = true;
                signal.emit("screen:start", new JSONObject());
                showScreen(true, myName + " 的屏幕共享");
                attachSelfPreview();
            }
            updateButtons();
        }, 600);
    }

    /**
     * Clears local sharing first, leaves full screen, stops capture in rtc, tells the server,
     * stops the foreground service, then hides the frame; the renderer view is kept for later
     * reuse.
     */
    private void stopShare() {
        sharing = false;
        exitScreenFullscreen();
        rtc.stopScreen();
        signal.emit("screen:stop", new JSONObject());
        ScreenForegroundService.stop(this);
        detachRenderer();
        screenFrame.setVisibility(View.GONE);
        updateButtons();
    }

    /**
     * Errors while stopping the share or closing the link are swallowed, so finish is always
     * reached.
     */
    private void leaveRoom() {
        if (leaving) return;
        leaving = true;
        try {
            if (sharing) stopShare();
            signal.emit("room:leave", new JSONObject());
            signal.close();
        } catch (Throwable ignore) {}
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant only turns the mic on when we are seated and it is off; a denial for the mic
        // request shows a toast instead.
        if (requestCode == REQ_MIC && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mySeat() >= 0 && !micOn) {
                micOn = true;
                rtc.setMicEnabled(true);
                JSONObject p = new JSONObject();
                try { p.put("on", true); } catch (Throwable ignore) {}
                signal.emit("mic:set", p);
                updateButtons();
            }
        } else if (requestCode == REQ_MIC) {
            toast("没有麦克风权限，无法开麦");
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full screen; a second back press then leaves the room.
        if (screenFullscreen) exitScreenFullscreen(); else leaveRoom();
    }

    // ---------------- Signal.Listener ----------------

    @Override
    public void onReady() {
        // Each ready callback sends room:join with the room id, nickname and an empty avatar.
        JSONObject p = new JSONObject();
        try { p.put("roomId", roomId).put("name", myName).put("avatar", ""); }
        catch (Throwable ignore) {}
        signal.emit("room:join", p);
    }

    @Override
    public void onClosed() {
        // Posted to the main thread because a toast is shown; it is skipped while leaving so
        // closing the page does not announce a reconnect.
        main.post(() -> { if (!leaving) toast("连接断开，正在重连…"); });
    }

    @Override
    public void onEvent(String type, JSONObject data) {
        // Dispatches server events by type; types not listed here are ignored.
        switch (type) {
            case "room:state":
                onRoomState(data);
                break;
            case "peer:joined": {
                String nid = Ui.str(data, "id", "");
                // While we share, each newly joined peer is sent a screen offer so it can watch
                // without waiting for a restart.
                if (sharing && !nid.isEmpty()) rtc.offerScreenTo(nid);
                break;
            }
            case "peer:left": {
                String lid = Ui.str(data, "id", "");
                if (!lid.isEmpty()) rtc.closeVoicePeer(lid);
                break;
            }
            case "peer:signal":
                onPeerSignal(data);
                break;
            case "chat:message":
                addChat(data);
                break;
            case "screen:state":
                // A screen:state carrying a true "__null" flag means nobody shares, and
                // applyScreen receives null.
                applyScreen(data.optBoolean("__null") ? null : data);
                break;
            case "error:msg":
                toast(Ui.str(data, "message", "操作失败"));
                break;
        }
    }

    /**
     * Relays peer signalling to rtc: kinds starting with "screen-" go to the screen handler and
     * all others to the voice handler, and packets missing a sender or kind are dropped.
     */
    private void onPeerSignal(JSONObject pkt) {
        String from = Ui.str(pkt, "from", "");
        String sigType = Ui.str(pkt, "kind", "");
        JSONObject payload = pkt.optJSONObject("data");
        if (from.isEmpty() || sigType.isEmpty()) return;
        if (sigType.startsWith("screen-")) {
            rtc.handleScreenSignal(from, sigType, payload);
        } else {
            rtc.handleVoiceSignal(from, sigType, payload);
        }
    }

    /**
     * Applies a full room snapshot: header text, our id, the user and seat arrays, which replace
     * the previous ones wholesale, the optional screen state, and then a redraw.
     */
    private void onRoomState(JSONObject s) {
        JSONObject room = s.optJSONObject("room");
        if (room != null) {
            titleView.setText(Ui.str(room, "name", "语音房间"));
            topicView.setText(Ui.str(room, "topic", ""));
            onlineView.setText(room.optInt("online", 0) + " 人");
        }
        String you = Ui.str(s, "you", "");
        // An empty "you" keeps the id learned earlier instead of clearing it.
        if (!you.isEmpty()) myId = you;
        // Missing arrays become empty ones, so later loops never see null.
        users = s.optJSONArray("users") != null ? s.optJSONArray("users") : new JSONArray();
        seats = s.optJSONArray("seats") != null ? s.optJSONArray("seats") : new JSONArray();
        if (myId != null) {
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u != null && myId.equals(Ui.str(u, "id", ""))) { meUser = u; }
            }
        }
        // Set on every snapshot; this enables seat taps.
        joined = true;
        // Once we hold no seat, by leaving it or otherwise, our mic is switched off too.
        if (micOn && mySeat() < 0) { micOn = false; rtc.setMicEnabled(false); }

        // 首次进房：给所有现有听众发起语音 offer 建立连接；并补上房间内已有聊天
        if (!firstState && myId != null) {
            // Done once we know our id: a voice offer goes to every other user present, and recent
            // chat is backfilled.
            firstState = true;
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u == null) continue;
                String uid = Ui.str(u, "id", "");
                if (!uid.equals(myId)) rtc.offerVoice(uid);
            }
            JSONArray msgs = s.optJSONArray("messages");
            if (msgs != null) {
                // Only the last 20 stored messages are added; for example 35 messages give a start
                // of 15 and add indexes 15 to 34.
                int start = Math.max(0, msgs.length() - 20);
                for (int i = start; i < msgs.length(); i++) {
                    JSONObject o = msgs.optJSONObject(i);
                    if (o != null) addChat(o);
                }
            }
        }
        // 屏幕同步
        if (s.has("screen")) applyScreen(s.optJSONObject("screen"));
        // The screen key is only applied when present; a JSON null or non-object value reaches
        // applyScreen as null and clears the share view.
        renderSeats();
        updateButtons();
    }

    /**
     * Redraws every tile from seats by index: empty slots get the plus placeholder, and taken
     * slots get the first character of the name, the sender's colour and the mic status.
     */
    private void renderSeats() {
        for (int i = 0; i < seatCells.size(); i++) {
            SeatCell cell = seatCells.get(i);
            JSONObject s = seats.optJSONObject(i);
            if (s == null) {
                cell.avatar.setText("+");
                cell.avatar.setTextColor(0xFF8A93A6);
                cell.avatar.setBackground(Ui.bg(0xFF1B2330, 30, this));
                cell.name.setText("空麦位");
                cell.name.setTextColor(0xFF8A93A6);
                cell.status.setText("点击上麦");
                cell.status.setTextColor(0xFF5A6478);
                cell.root.setBackground(Ui.bg(0xFF141A23, 14, 0x1FFFFFFF, 1, this));
            } else {
                String nick = Ui.str(s, "name", "玩家");
                boolean isMe = myId != null && myId.equals(Ui.str(s, "id", ""));
                int color = parseColor(Ui.str(s, "color", "#ff9f43"));
                // The avatar shows only the first character of the nickname on a circle in the
                // user's colour.
                cell.avatar.setText(nick.substring(0, 1));
                cell.avatar.setTextColor(0xFF0B0E14);
                cell.avatar.setBackground(Ui.bg(color, 30, this));
                cell.name.setText(isMe ? nick + "（我）" : nick);
                cell.name.setTextColor(0xFFE6EDF7);
                boolean mic = s.optBoolean("mic", false);
                cell.status.setText(mic ? "已开麦" : "已闭麦");
                cell.status.setTextColor(mic ? 0xFF3DDC97 : 0xFF5A6478);
                // Our own tile gets an orange border so it stands out from the others.
                cell.root.setBackground(Ui.bg(0xFF141A23, 14, isMe ? Ui.alpha(0xFFFF9F43, 0.65f) : 0x1FFFFFFF, 1.2f, this));
            }
        }
    }

    /**
     * Derives all three button labels and colours from mySeat(), micOn and sharing; call it after
     * any of them change.
     */
    private void updateButtons() {
        boolean inSeat = mySeat() >= 0;
        seatButton.setText(inSeat ? "下麦" : "上麦");
        seatButton.setBackground(Ui.bg(inSeat ? 0xFF1B2330 : 0xFF3DDC97, 22, this));
        seatButton.setTextColor(inSeat ? 0xFFE6EDF7 : 0xFF0B0E14);
        micButton.setText(micOn ? "闭麦" : "开麦");
        micButton.setBackground(Ui.bg(micOn ? Ui.alpha(0xFF3DDC97, 0.18f) : 0xFF1B2330, 22, this));
        micButton.setTextColor(micOn ? 0xFF3DDC97 : 0xFFE6EDF7);
        shareButton.setText(sharing ? "结束共享" : "共享屏幕");
        shareButton.setBackground(Ui.bg(sharing ? Ui.alpha(0xFFFF5F6D, 0.18f) : 0xFF1B2330, 22, this));
        shareButton.setTextColor(sharing ? 0xFFFF5F6D : 0xFFE6EDF7);
    }

    /**
     * Appends one chat row: system messages are plain grey text, while user messages show a
     * coloured nickname capped at 120dp followed by the text.
     */
    private void addChat(JSONObject m) {
        boolean system = "system".equals(m.optString("type", "user"));
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        if (system) {
            TextView t = Ui.text(this, m.optString("text", ""), 11.5f, 0xFF8A93A6, false);
            row.addView(t);
        } else {
            TextView nick = Ui.text(this, Ui.str(m, "name", "玩家"), 12, parseColor(Ui.str(m, "color", "#ff9f43")), true);
            nick.setMaxWidth(Ui.dp(this, 120));
            row.addView(nick);
            TextView text = Ui.text(this, m.optString("text", ""), 12.5f, 0xFFE6EDF7, false);
            text.setPadding(Ui.dp(this, 6), 0, 0, 0);
            row.addView(text, Ui.lp(0, WRAP_CONTENT, 1f));
        }
        // After adding, the oldest rows are removed so the box never holds more than 30.
        chatBox.addView(row);
        while (chatBox.getChildCount() > 30) chatBox.removeViewAt(0);
        // Scrolling is posted so it runs after the new row has been laid out and the full height
        // is known.
        chatScroll.post(() -> chatScroll.fullScroll(View.FOCUS_DOWN));
    }

    private void sendChat() {
        // Trimmed empty text is not sent; the input is cleared right after emitting.
        String text = chatInput.getText().toString().trim();
        if (text.isEmpty()) return;
        JSONObject p = new JSONObject();
        try { p.put("text", text); } catch (Throwable ignore) {}
        signal.emit("chat:send", p);
        chatInput.setText("");
    }

    // ---------------- 屏幕共享显示 ----------------

    private void applyScreen(JSONObject sc) {
        // Stores the new state first, so toggleShare and onRemoteScreen see it. Null tears down
        // the share view; otherwise the frame shows who is sharing.
        screenState = sc;
        if (sc == null) {
            // A null state also ends our own share: flag cleared, capture and foreground service
            // stopped, so the buttons stop showing "结束共享".
            if (sharing) { sharing = false; rtc.stopScreen(); ScreenForegroundService.stop(this); }
            exitScreenFullscreen();
            detachRenderer();
            screenFrame.setVisibility(View.GONE);
            updateButtons();
            return;
        }
        String sharer = Ui.str(sc, "sharer", "");
        String sharerName = Ui.str(sc, "name", "有人");
        boolean mine = myId != null && myId.equals(sharer);
        // Only the sharer gets the stop button and the local preview; everyone else sees the
        // sharer's name.
        showScreen(mine, mine ? "你正在共享屏幕" : sharerName + " 正在共享屏幕");
        if (mine) attachSelfPreview();
        updateButtons();
    }

    private void showScreen(boolean mine, String text) {
        // Makes the frame visible and sets its label, creating the renderer on first use; later
        // calls reuse it and only re-attach the remote track and scaling.
        screenFrame.setVisibility(View.VISIBLE);
        screenLabel.setText(text);
        screenStop.setVisibility(mine ? View.VISIBLE : View.GONE);
        if (renderer == null) {
            renderer = new SurfaceViewRenderer(this);
            renderer.init(rtc.eglContext(), new RendererCommon.RendererEvents() {
                @Override public void onFirstFrameRendered() {}
                @Override public void onFrameResolutionChanged(int w, int h, int rotation) {
                    // Decides landscape from the displayed size: at rotation 0 or 180 width is
                    // compared with height, at 90 or 270 they swap; for example 1920x1080 at 90
                    // gives portrait.
                    videoLandscape = (rotation % 180 == 0) ? (w >= h) : (h >= w);
                    main.post(() -> { if (screenFullscreen) applyFullscreenOrientation(); });
                }
            });
            // 初始 = 视频居中显示（FIT）；填满 = FILL（铺满、可能裁切）。仅全屏生效，可切换
            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            // Gesture detectors are made here because they only make sense once there is a
            // renderer to transform.
            renderer.setEnableHardwareScaler(true);
            initScreenGestures();
            // Inline, every event is consumed and a finger lift opens full screen; in full screen
            // the events feed both detectors.
            renderer.setOnTouchListener((v, ev) -> {
                if (!screenFullscreen) {
                    if (ev.getAction() == MotionEvent.ACTION_UP) enterScreenFullscreen();
                    return true;
                }
                gestureDetector.onTouchEvent(ev);   // 单击/双击/拖拽
                scaleDetector.onTouchEvent(ev);     // 双指缩放
                return true;
            });
            // Index 0 keeps the video beneath the label, stop and full-screen buttons already in
            // the frame.
            screenFrame.addView(renderer, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Attaches a remote track that arrived before the renderer existed.
        if (remoteScreen != null) remoteScreen.addSink(renderer);
        applyRendererScale();
    }

    private void attachSelfPreview() {
        // Feeds our own capture into the renderer as a preview when rtc has a local screen track.
        if (renderer != null && rtc.localScreenTrack() != null) rtc.localScreenTrack().addSink(renderer);
    }

    private void detachRenderer() {
        // Removes both the remote and the local track from the renderer; the view itself stays in
        // place for reuse.
        if (renderer != null) {
            if (remoteScreen != null) remoteScreen.removeSink(renderer);
            if (rtc.localScreenTrack() != null) rtc.localScreenTrack().removeSink(renderer);
        }
    }

    private static int parseColor(String s) {
        // Invalid or unknown colour strings fall back to the same orange as the default.
        try { return Color.parseColor(s); } catch (Throwable ignore) { return 0xFFFF9F43; }
    }

    /**
     * Null or empty messages are skipped, so callers can pass server text without checking.
     */
    private void toast(String s) { if (s != null && !s.isEmpty()) Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---------------- Rtc.Listener ----------------

    @Override
    public void onSignal(String to, String kind, JSONObject data) {
        // Wraps an outgoing WebRTC message as peer:signal addressed with to and kind, and emits it
        // from the main thread.
        main.post(() -> {
            JSONObject p = new JSONObject();
            try { p.put("to", to).put("kind", kind).put("data", data); }
            catch (Throwable ignore) {}
            signal.emit("peer:signal", p);
        });
    }

    @Override
    public void onRemoteScreen(VideoTrack track) {
        // Stores the track, then attaches it to an existing renderer; if there is none yet but a
        // share is known, showScreen builds one and attaches the stored track there.
        main.post(() -> {
            remoteScreen = track;
            if (renderer != null) track.addSink(renderer);
            else if (screenState != null) showScreen(false, screenLabel.getText().toString());
        });
    }

    @Override
    public void onScreenEnded() {
        // The system ended our capture: the share is stopped on the main thread as if 结束共享
        // were tapped.
        main.post(this::stopShare);
    }

    @Override
    public void onStatus(String s) { main.post(() -> toast(s)); }

    @Override
    protected void onDestroy() {
        // Marking leaving first stops a late onClosed from showing the reconnect toast; rtc
        // release errors are swallowed so the remaining teardown still runs. The renderer is
        // released before rtc releases the graphics context it shares.
        leaving = true;
        if (renderer != null) renderer.release();
        try { rtc.release(); } catch (Throwable ignore) {}
        if (signal != null) signal.close();
        ScreenForegroundService.stop(this);
        super.onDestroy();
    }
}
