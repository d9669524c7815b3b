/*
 * Launches the game through SDL, loading the runtime library picked by RuntimeUpdates.choose and
 * handing it the game hash and environment settings. getMainSharedObject and getArguments rely on
 * loadLibraries having set runtime first.
 */
package org.eldalia.splatoon;

import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.libsdl.app.SDLActivity;

public final class SplatoonActivity extends SDLActivity {
    private InstalledGame game;
    private RuntimeUpdates.Choice runtime;

    @Override
    public void loadLibraries() {
        game = InstalledGame.current(this);
        if (game == null) {
            throw new UnsatisfiedLinkError("Install the game with SplatPC Builder");
        }
        try {
            // Loading stops while the installing marker is present.
            if (LauncherSettings.external(this, ".install/installing").exists()) {
                throw new UnsatisfiedLinkError("Wait until SplatPC Builder finishes installing");
            }
            // A null choice means no downloaded or packaged library fits this game's ABI and
            // codegen id.
            runtime = new RuntimeUpdates(this).choose(game);
            if (runtime == null) {
                throw new UnsatisfiedLinkError("Rebuild the game with SplatPC Builder");
            }
            System.load(runtime.library.getAbsolutePath());
        } catch (IOException | JSONException exception) {
            Log.e("SplatPCLauncher", "Loading the selected runtime", exception);
            throw new UnsatisfiedLinkError(exception.getMessage());
        }
    }

    @Override
    protected String getMainSharedObject() {
        return runtime.library.getAbsolutePath();
    }

    @Override
    protected String[] getArguments() {
        nativeSetenv("RBREW_XR", "1");
        nativeSetenv("RBREW_QUEST_RUNNING_VERSION", runtime.version);
        // Only downloaded runtimes get a health file path; choose treats that file's existence as
        // healthy.
        if (runtime.health != null) {
            nativeSetenv("RBREW_QUEST_HEALTH_FILE", runtime.health.getAbsolutePath());
        }
        return new String[] { game.sha256 };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ending the process means the next launch starts fresh and runs the library choice again.
        if (isFinishing()) {
            System.exit(0);
        }
    }
}
