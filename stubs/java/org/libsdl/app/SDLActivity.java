/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity), which no registry serves; it keeps
 * only the members SplatoonActivity uses. onCreate calls loadLibraries; an UnsatisfiedLinkError
 * from it is shown to the user in a dialog and nothing starts. Otherwise it reads getArguments and
 * getMainSharedObject and logs one line, tag SDL, naming the library, the arguments and the
 * environment that nativeSetenv collected, where SDL would run the library's main.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class SDLActivity extends Activity {
    private static final Map<String, String> environment = new TreeMap<>();

    public static void nativeSetenv(String name, String value) {
        environment.put(name, value);
    }

    public void loadLibraries() {}

    protected String getMainSharedObject() {
        return "libmain.so";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError error) {
            new AlertDialog.Builder(this)
                    .setMessage(error.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, button) -> finish())
                    .show();
            return;
        }
        environment.clear();
        String[] arguments = getArguments();
        Log.i("SDL", "main " + getMainSharedObject() + " arguments " + Arrays.toString(arguments)
                + " environment " + environment);
    }
}
