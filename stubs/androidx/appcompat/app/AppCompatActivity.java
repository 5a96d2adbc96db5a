// Stand-in for androidx.appcompat.app.AppCompatActivity: a plain Activity with activity-result plumbing.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class AppCompatActivity extends Activity {
    private final Map<Integer, BiConsumer<Integer, Intent>> results = new HashMap<>();

    /**
     * Unlike AndroidX, which throws when registration comes after the activity has started, this
     * stub accepts it at any time and numbers request codes from 1.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        int requestCode = results.size() + 1;
        results.put(requestCode, (code, data) -> callback.onActivityResult(contract.parseResult(code, data)));
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                startActivityForResult(contract.createIntent(AppCompatActivity.this, input), requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BiConsumer<Integer, Intent> result = results.get(requestCode);
        if (result != null) {
            result.accept(resultCode, data);
        }
    }
}
