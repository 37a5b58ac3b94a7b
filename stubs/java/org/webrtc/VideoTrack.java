/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. A track shows its source's latest frame to each sink added.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    final VideoSource source;
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        if (sinks.contains(sink)) return;
        sinks.add(sink);
        if (source.frame != null) sink.onFrame(source.frame);
    }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    @Override public void dispose() { sinks.clear(); }
}
