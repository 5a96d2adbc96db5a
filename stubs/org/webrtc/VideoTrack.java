// Stand-in for WebRTC's org.webrtc.VideoTrack: keeps its sinks and last frame, no native code.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();
    private VideoFrame lastFrame;


    /**
     * Replays the last frame to a new sink at once; WebRTC only sends later frames.
     */
    public void addSink(VideoSink sink) {
        if (sinks.contains(sink)) {
            return;
        }
        sinks.add(sink);
        if (lastFrame != null && enabled()) {
            sink.onFrame(lastFrame);
        }
    }

    void deliver(VideoFrame frame) {
        lastFrame = frame;
        if (enabled()) {
            for (VideoSink sink : new ArrayList<>(sinks)) {
                sink.onFrame(frame);
            }
        }
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
