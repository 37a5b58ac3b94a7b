/*
 * Stand-in for the WebRTC Android library (org.webrtc), whose native media engine cannot run here:
 * only the members this app calls. A real view that draws nothing: it reports the first frame and
 * each change of frame size to its events, as the real renderer does.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private int width = -1, height = -1, rotation = -1;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) { events = rendererEvents; }

    public void setScalingType(RendererCommon.ScalingType scalingType) {}

    public void setEnableHardwareScaler(boolean enabled) {}

    public void release() { events = null; }

    @Override
    public void onFrame(VideoFrame frame) {
        if (events == null) return;
        if (width < 0) events.onFirstFrameRendered();
        if (frame.width != width || frame.height != height || frame.rotation != rotation) {
            width = frame.width;
            height = frame.height;
            rotation = frame.rotation;
            events.onFrameResolutionChanged(width, height, rotation);
        }
    }
}
