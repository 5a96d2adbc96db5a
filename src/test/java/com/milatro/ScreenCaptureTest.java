/*
 * Runs ScreenCapture inside a Robolectric activity and answers its screen-capture request by hand.
 * answer calls create, takes the activity-for-result intent that create launched from the shadow
 * activity, and feeds back a result code. The stub AppCompatActivity routes that result by request
 * code. Approval should give one local screen track whose renderer sees frames of the requested
 * size. Refusal should give no callback, yet the options still get dimensions from the window.
 */
package com.milatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.ScreenCapture;
import com.milatro.video.TextureViewRenderer;
import com.milatro.video.VideoDimensions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The screen-capture permission flow in an activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    public static class CaptureActivity extends AppCompatActivity {
        ScreenCapture capture;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built once the activity exists, since it takes the activity itself.
            capture = new ScreenCapture(this);
        }
    }

    private final List<MilatroVideoTrack> tracks = new ArrayList<>();
    private CaptureActivity activity;
    private MilatroVideoTrack.Options options;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        options = new MilatroVideoTrack.Options();
        // Screen only, with no audio, so the track should hold one video track and no audio track.
        options.audio(false);
        options.video(true);
        options.screen(true);
    }

    private void answer(int resultCode) {
        activity.capture.create(options, new CallbackListener<MilatroVideoTrack>() {
            @Override
            public void onSuccess(MilatroVideoTrack track) {
                tracks.add(track);
            }
        });
        // Null would mean create started no request; the test fails here rather than at a later
        // step.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);
        // The returned data is an empty Intent; the tests differ only in the result code.
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent());
    }

    @Test
    public void approvedRequestGivesACaptureTrack() {
        options.videoDimensions(new VideoDimensions(320, 240));
        answer(Activity.RESULT_OK);
        assertEquals(1, tracks.size());
        MilatroVideoTrack track = tracks.get(0);
        assertTrue(track.isLocal() && track.screenEnabled() && track.videoEnabled() && !track.audioEnabled());
        assertEquals(1, track.getMediaStream().videoTracks.size());
        assertTrue(track.getMediaStream().audioTracks.isEmpty());
        TextureViewRenderer view = track.getView2(activity);
        // Capture starts with the dimensions from options, so the 320 by 240 set above should
        // reach the view's frameWidth and frameHeight.
        track.renderView2();
        assertEquals(320, view.frameWidth);
        assertEquals(240, view.frameHeight);
    }

    @Test
    public void refusedRequestCallsNothingAndMissingDimensionsComeFromTheWindow() {
        answer(Activity.RESULT_CANCELED);
        assertTrue(tracks.isEmpty());
        // No dimensions were set, so they are expected to come from the window: width above zero
        // and both sides within the current window bounds.
        Rect bounds = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
        assertTrue(options.getVideoDimensions().width > 0);
        assertTrue(options.getVideoDimensions().width <= bounds.width());
        assertTrue(options.getVideoDimensions().height <= bounds.height());
    }
}
