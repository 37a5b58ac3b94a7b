/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. A source keeps the latest captured frame, which its tracks show to every new sink.
 */
package org.webrtc;

public class VideoSource {
    VideoFrame frame;

    public CapturerObserver getCapturerObserver() { return f -> frame = f; }

    public void dispose() {}
}
