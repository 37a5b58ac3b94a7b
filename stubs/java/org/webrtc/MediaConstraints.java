/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. Constraints carry nothing here.
 */
package org.webrtc;

public class MediaConstraints {}
