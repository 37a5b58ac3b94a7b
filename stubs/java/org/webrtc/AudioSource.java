/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. No microphone is opened.
 */
package org.webrtc;

public class AudioSource {
    public void dispose() {}
}
