/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. Where a capturer hands its frames.
 */
package org.webrtc;

public interface CapturerObserver {
    void onFrameCaptured(VideoFrame frame);
}
