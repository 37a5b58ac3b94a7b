/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. No GL: the context is a plain token handed to renderers and capturers.
 */
package org.webrtc;

public class EglBase {
    public interface Context {}

    private final Context context = new Context() {};

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() {}
}
