/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls.
 * A description lists the connection's tracks as plain lines ("m=audio id", "m=video id WxH"), so
 * that two apps' connections meet through the signalling server: setting a remote description
 * raises onAddTrack for each track it lists, a video track showing a frame of the given size.
 * Setting a local description gathers one candidate; the link counts as connected once both
 * descriptions are set and a remote candidate is added. Candidates and state changes arrive later
 * on the main looper, as the real library's arrive on its own thread.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { NEW, CONNECTED, FAILED, CLOSED }

    public static class IceServer {}

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);
        void onIceConnectionChange(IceConnectionState newState);
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static int created = 0;
    private final int number = ++created;
    private final Observer observer;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local, remote;
    private boolean remoteCandidate = false;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) { this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) { tracks.add(track); }

    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        o.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) { o.onCreateFailure("no remote offer to answer"); return; }
        o.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
    }

    private String describe() {
        StringBuilder sb = new StringBuilder("v=0\n");
        for (MediaStreamTrack t : tracks) {
            if (t instanceof VideoTrack) {
                VideoFrame f = ((VideoTrack) t).source.frame;
                sb.append("m=video ").append(t.id()).append(' ')
                    .append(f == null ? 0 : f.width).append('x').append(f == null ? 0 : f.height).append('\n');
            } else {
                sb.append("m=audio ").append(t.id()).append('\n');
            }
        }
        return sb.toString();
    }

    public void setLocalDescription(SdpObserver o, SessionDescription sdp) {
        if (state == IceConnectionState.CLOSED) { o.onSetFailure("closed"); return; }
        local = sdp;
        o.onSetSuccess();
        main.post(() -> {
            if (state != IceConnectionState.CLOSED) observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + number + " 1 udp 1 localhost 9 typ host"));
        });
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription sdp) {
        boolean answerWithoutOffer = sdp.type == SessionDescription.Type.ANSWER
            && (local == null || local.type != SessionDescription.Type.OFFER);
        if (state == IceConnectionState.CLOSED || answerWithoutOffer) { o.onSetFailure("cannot set remote " + sdp.type.canonicalForm() + " now"); return; }
        remote = sdp;
        for (String line : sdp.description.split("\n")) {
            String[] p = line.split(" ");
            if (p[0].equals("m=video") && p.length == 3) {
                VideoSource source = new VideoSource();
                String[] size = p[2].split("x");
                source.frame = new VideoFrame(Integer.parseInt(size[0]), Integer.parseInt(size[1]), 0);
                observer.onAddTrack(new RtpReceiver(new VideoTrack(p[1], source)), new MediaStream[0]);
            } else if (p[0].equals("m=audio") && p.length == 2) {
                observer.onAddTrack(new RtpReceiver(new AudioTrack(p[1])), new MediaStream[0]);
            }
        }
        o.onSetSuccess();
        connectIfReady();
    }

    /** A candidate before the remote description is refused, as the real library does. */
    public boolean addIceCandidate(IceCandidate candidate) {
        if (remote == null || state == IceConnectionState.CLOSED) return false;
        remoteCandidate = true;
        connectIfReady();
        return true;
    }

    private void connectIfReady() {
        if (state != IceConnectionState.NEW || local == null || remote == null || !remoteCandidate) return;
        state = IceConnectionState.CONNECTED;
        main.post(() -> observer.onIceConnectionChange(IceConnectionState.CONNECTED));
    }

    public IceConnectionState iceConnectionState() { return state; }

    public void dispose() { state = IceConnectionState.CLOSED; }
}
