/*
 * Asks the user for screen-capture permission and, once it is granted, builds a local
 * screen-capture track and hands it to a listener. The constructor registers the result launcher
 * and fetches the projection manager; create stores the options and listener, launches the
 * permission request and prepares the track, and the result callback later turns that track into a
 * capture.
 */
package com.milatro.video;

import internal.core.video.MediaProjectionCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowMetrics;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.milatro.exception.MilatroError;
import com.milatro.messaging.listeners.CallbackListener;

import org.webrtc.ScreenCapturerAndroid;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScreenCapture {
    public AppCompatActivity activity;
    public MediaProjectionManager manager;
    public ActivityResultLauncher<Intent> activityResultLauncher;
    public MilatroVideoTrack captureTrack;
    public CallbackListener<MilatroVideoTrack> listener;
    public MilatroVideoTrack.Options options;

    public ScreenCapture(AppCompatActivity activity) {
        this.activity = activity;
        // registerForActivityResult must run before the activity reaches STARTED, so this object
        // has to be built while the activity is being created.
        activityResultLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only an approved request builds the capture; any other result code
                        // reaches the listener as an error.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // The capturer is built from the returned permission data, and
                            // captureTrack uses the options as create left them, including any
                            // filled-in dimensions.
                            captureTrack.createCapture(activity, options, new ScreenCapturerAndroid(result.getData(), new MediaProjectionCallback(this)));
                            listener.onSuccess(captureTrack);
                        } else {
                            listener.onError(new MilatroError(-1, "Screen capture was not allowed."));
                        }
                    }
                });

        manager = (MediaProjectionManager) activity.getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    public void create(MilatroVideoTrack.Options options, CallbackListener<MilatroVideoTrack> listener) {
        this.listener = listener;
        this.options = options;
        // The request is launched before captureTrack is built; the result is delivered later
        // through the callback, which by then finds the track and options in place.
        activityResultLauncher.launch(manager.createScreenCaptureIntent());
        captureTrack = new MilatroVideoTrack();
        captureTrack.setLocal(true);
        if (options != null) {
            captureTrack.setAudio(options.audioEnabled());
            captureTrack.setVideo(options.videoEnabled());
            captureTrack.setScreen(options.screenEnabled());
            // Dimensions are filled in only when the caller gave none, and are written back into
            // the caller's options object.
            if (options.getVideoDimensions() == null) {
                int width;
                int height;
                // From API 30 the window bounds minus system-bar insets are used, so 1080x2400
                // with 63 px top and 126 px bottom insets gives 1080x2211; earlier versions take
                // half the real display size, so 1080x2340 gives 540x1170.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                    Insets insets = windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                    width = windowMetrics.getBounds().width() - insets.left - insets.right;
                    height = windowMetrics.getBounds().height() - insets.top - insets.bottom;
                } else {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
                    width = displayMetrics.widthPixels / 2;
                    height = displayMetrics.heightPixels / 2;
                }
                options.videoDimensions(new VideoDimensions(width, height));
            }
        }
    }
}
