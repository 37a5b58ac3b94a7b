/*
 * The room's WebRTC side: one voice connection per other user carrying the local audio track,
 * which setMicEnabled switches, and while we share, one screen connection per viewer carrying the
 * capture's video track. Offers, answers and ICE candidates leave through Listener.onSignal and
 * come back through handleVoiceSignal and handleScreenSignal, screen kinds with a "screen-"
 * prefix. A viewer's screen connection hands the sharer's track to onRemoteScreen.
 */
package com.ms97.voice;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Rtc {
    public interface Listener {
        void onSignal(String to, String kind, JSONObject data);
        void onRemoteScreen(VideoTrack track);
        void onScreenEnded();
        void onStatus(String text);
    }

    private static final String SCREEN = "screen-";

    private final Context ctx;
    private final Listener listener;
    private EglBase egl;
    private PeerConnectionFactory factory;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    /** Keyed by the other user's id. */
    private final Map<String, PeerConnection> voicePeers = new HashMap<>();
    /** While sharing, one per viewer; while watching, the one from the sharer. */
    private final Map<String, PeerConnection> screenPeers = new HashMap<>();
    private ScreenCapturerAndroid capturer;
    private SurfaceTextureHelper captureHelper;
    private VideoSource screenSource;
    private VideoTrack screenTrack;

    public Rtc(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    /** The mic track starts disabled; setMicEnabled turns it on once seated. */
    public void init() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions());
        egl = EglBase.create();
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        audioSource = factory.createAudioSource(new MediaConstraints());
        audioTrack = factory.createAudioTrack("mic", audioSource);
        audioTrack.setEnabled(false);
    }

    public EglBase.Context eglContext() { return egl.getEglBaseContext(); }

    public VideoTrack localScreenTrack() { return screenTrack; }

    public void setMicEnabled(boolean on) { audioTrack.setEnabled(on); }

    public void offerVoice(String id) { offer(voicePeers, "", id, audioTrack); }

    /** Does nothing unless we are sharing. */
    public void offerScreenTo(String id) { if (screenTrack != null) offer(screenPeers, SCREEN, id, screenTrack); }

    public void closeVoicePeer(String id) { dispose(voicePeers.remove(id)); }

    public void handleVoiceSignal(String from, String kind, JSONObject data) { handle(voicePeers, "", audioTrack, from, kind, data); }

    /** A viewer sends nothing back on the screen connection, so its answer carries no track. */
    public void handleScreenSignal(String from, String kind, JSONObject data) { handle(screenPeers, SCREEN, null, from, kind, data); }

    /** Captures the screen at the display's size and offers it to every viewer. */
    public boolean startScreen(Intent data, Set<String> viewerIds) {
        try {
            capturer = new ScreenCapturerAndroid(data, new MediaProjection.Callback() {
                @Override public void onStop() { listener.onScreenEnded(); }
            });
            captureHelper = SurfaceTextureHelper.create("screen", egl.getEglBaseContext());
            screenSource = factory.createVideoSource(true);
            capturer.initialize(captureHelper, ctx, screenSource.getCapturerObserver());
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            capturer.startCapture(dm.widthPixels, dm.heightPixels, 15);
            screenTrack = factory.createVideoTrack("screen", screenSource);
            for (String id : viewerIds) offerScreenTo(id);
            return true;
        } catch (RuntimeException e) {
            stopScreen();
            return false;
        }
    }

    public void stopScreen() {
        for (PeerConnection pc : screenPeers.values()) pc.dispose();
        screenPeers.clear();
        if (capturer != null) { capturer.stopCapture(); capturer.dispose(); capturer = null; }
        if (screenTrack != null) { screenTrack.dispose(); screenTrack = null; }
        if (screenSource != null) { screenSource.dispose(); screenSource = null; }
        if (captureHelper != null) { captureHelper.dispose(); captureHelper = null; }
    }

    public void release() {
        stopScreen();
        for (PeerConnection pc : voicePeers.values()) pc.dispose();
        voicePeers.clear();
        audioTrack.dispose();
        audioSource.dispose();
        factory.dispose();
        egl.release();
    }

    private void offer(Map<String, PeerConnection> peers, String prefix, String id, MediaStreamTrack track) {
        PeerConnection pc = peer(peers, prefix, id, track);
        pc.createOffer(new Sdp(pc, id, prefix + "offer"), new MediaConstraints());
    }

    /** An offer replaces any earlier connection with that user; answers and candidates need one. */
    private void handle(Map<String, PeerConnection> peers, String prefix, MediaStreamTrack track,
                        String from, String kind, JSONObject data) {
        if (data == null) return;
        String k = kind.substring(prefix.length());
        if (k.equals("offer")) {
            PeerConnection pc = peer(peers, prefix, from, track);
            pc.setRemoteDescription(new Sdp(pc, from, null), description(data));
            pc.createAnswer(new Sdp(pc, from, prefix + "answer"), new MediaConstraints());
            return;
        }
        PeerConnection pc = peers.get(from);
        if (pc == null) return;
        if (k.equals("answer")) {
            pc.setRemoteDescription(new Sdp(pc, from, null), description(data));
        } else if (k.equals("ice")) {
            pc.addIceCandidate(new IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate")));
        }
    }

    private static SessionDescription description(JSONObject data) {
        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(data.optString("type")), data.optString("sdp"));
    }

    private PeerConnection peer(Map<String, PeerConnection> peers, String prefix, String id, MediaStreamTrack track) {
        dispose(peers.remove(id));
        PeerConnection pc = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override public void onIceCandidate(IceCandidate c) {
                JSONObject j = new JSONObject();
                try { j.put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex).put("candidate", c.sdp); }
                catch (Throwable ignore) {}
                listener.onSignal(id, prefix + "ice", j);
            }
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                if (state == PeerConnection.IceConnectionState.FAILED) listener.onStatus(prefix.isEmpty() ? "语音连接失败" : "屏幕共享连接失败");
            }
            @Override public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
                if (receiver.track() instanceof VideoTrack) listener.onRemoteScreen((VideoTrack) receiver.track());
            }
        });
        if (track != null) pc.addTrack(track, Collections.singletonList("room"));
        peers.put(id, pc);
        return pc;
    }

    private static void dispose(PeerConnection pc) { if (pc != null) pc.dispose(); }

    /** Sends each description it creates after setting it locally; failures are told to the user. */
    private class Sdp implements SdpObserver {
        private final PeerConnection pc;
        private final String to, kind;

        Sdp(PeerConnection pc, String to, String kind) {
            this.pc = pc;
            this.to = to;
            this.kind = kind;
        }

        @Override public void onCreateSuccess(SessionDescription sdp) {
            pc.setLocalDescription(this, sdp);
            JSONObject j = new JSONObject();
            try { j.put("type", sdp.type.canonicalForm()).put("sdp", sdp.description); }
            catch (Throwable ignore) {}
            listener.onSignal(to, kind, j);
        }

        @Override public void onSetSuccess() {}

        @Override public void onCreateFailure(String error) { listener.onStatus("连接失败：" + error); }

        @Override public void onSetFailure(String error) { listener.onStatus("连接失败：" + error); }
    }
}
