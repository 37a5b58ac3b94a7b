/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. A stream only groups tracks, which this app never reads.
 */
package org.webrtc;

public class MediaStream {}
