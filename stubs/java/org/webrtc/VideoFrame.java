/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. A frame carries its size and rotation only, no pixels.
 */
package org.webrtc;

public class VideoFrame {
    final int width, height, rotation;

    VideoFrame(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }
}
