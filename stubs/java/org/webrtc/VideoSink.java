/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. Takes the frames of a video track.
 */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
