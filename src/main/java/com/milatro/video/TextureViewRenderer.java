/*
 * An Android TextureView that serves as a WebRTC VideoSink. It records the rotated size of each
 * frame it is given and holds a scaling type for callers to read.
 */
package com.milatro.video;

import android.content.Context;
import android.view.TextureView;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A TextureView that a video track renders into, keeping the size of the last frame it got.
 */
public class TextureViewRenderer extends TextureView implements VideoSink {
    public MilatroVideo.ScalingType scalingType = MilatroVideo.ScalingType.SCALE_ASPECT_FIT;
    public int frameWidth;
    public int frameHeight;

    public TextureViewRenderer(Context context) {
        super(context);
    }

    public void setScalingType(MilatroVideo.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Rotated sizes, so a 640x480 frame carrying a 90-degree rotation is recorded as 480 wide
        // and 640 high.
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
    }

    /**
     * Resets only the recorded size to zero; the scaling type stays as it was.
     */
    public void release() {
        frameWidth = 0;
        frameHeight = 0;
    }
}
