/*
 * Lets a fragment or an activity start another activity and receive its result through a callback
 * handed to launch. One of the package-private create methods must register the AndroidX launcher
 * before launch is called. Each launch replaces the stored callback, so with two launches pending,
 * both results go to the callback from the later launch.
 */
package com.zalrolor.gba.emulator.base;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;

public class StartActivityResultLauncher {
    /**
     * The callback is held in a field so both registration paths pass the same instance, which
     * forwards to whichever onResult is current.
     */
    private final ActivityResultCallback<ActivityResult> onActivityResultCallback = this::onActivityResult;
    private ActivityResultLauncher<Intent> launcher;
    private OnActivityResult onResult;

    void onFragmentCreate(Fragment fragment) {
        launcher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), onActivityResultCallback);
    }

    void onActivityCreate(ComponentActivity activity) {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), onActivityResultCallback);
    }

    public void launch(Intent intent, OnActivityResult onResult) {
        launch(intent, onResult, null);
    }

    public void launch(Intent intent, OnActivityResult onResult, @Nullable ActivityOptionsCompat options) {
        this.onResult = onResult;
        launcher.launch(intent, options);
    }

    private void onActivityResult(ActivityResult activityResult) {
        // A result arriving when no launch has set a callback is dropped.
        if (onResult != null) {
            onResult.onResult(activityResult);
        }
    }

    public interface OnActivityResult {
        void onResult(ActivityResult activityResult);
    }
}
