/*
 * Keeps the activity-result callback that created it in a final field. It overrides none of
 * MediaProjection.Callback's methods, so it adds no projection handling of its own.
 */
package internal.core.video;

import android.media.projection.MediaProjection;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/**
 * The projection callback of a screen capture, made by the permission result that started it.
 */
public class MediaProjectionCallback extends MediaProjection.Callback {
    public final ActivityResultCallback<ActivityResult> owner;

    public MediaProjectionCallback(ActivityResultCallback<ActivityResult> owner) {
        this.owner = owner;
    }
}
