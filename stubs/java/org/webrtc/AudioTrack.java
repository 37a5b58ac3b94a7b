/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. An audio track carries no sound.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) { super(id); }
}
