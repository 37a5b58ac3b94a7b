/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. A track is an id and an enabled flag; no media flows.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) { this.id = id; }

    public String id() { return id; }

    public boolean setEnabled(boolean enable) { enabled = enable; return true; }

    public boolean enabled() { return enabled; }

    public void dispose() {}
}
