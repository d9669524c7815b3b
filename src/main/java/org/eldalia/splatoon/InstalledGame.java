/*
 * Describes one imported game library by its descriptor JSON and moves a newly staged library from
 * external storage into private app storage. The installed library is named by its sha256 inside
 * the game directory of internal files, and active.json there holds the descriptor of the library
 * in use. importFromPC compares the staged descriptor with current and installs the library only
 * when the hash differs. Either way it acknowledges the result by writing installed.sha256 beside
 * the staged files.
 */
package org.eldalia.splatoon;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

final class InstalledGame {
  private static final String TAG = "SplatPCLauncher";

  final String abi;
  final String codegen;
  final String sha256;
  final JSONObject descriptor;

  InstalledGame(JSONObject value) throws JSONException {
    abi = value.getString("abi");
    codegen = value.getString("codegen_id");
    sha256 = value.getString("sha256");
    // Construction fails unless revision equals 0x120, region is EUR and all three ids are 64
    // lowercase hex characters, so sha256 can be used directly as a file name without path
    // separators.
    if (value.getInt("revision") != 0x120
        || !value.getString("region").equals("EUR")
        || !LauncherFiles.hashId(abi)
        || !LauncherFiles.hashId(codegen)
        || !LauncherFiles.hashId(sha256)) {
      throw new JSONException("Invalid Quest game descriptor");
    }
    descriptor = value;
  }

  private static File directory(Context context) {
    return new File(context.getFilesDir(), "game");
  }

  File library(Context context) {
    return new File(directory(context), sha256 + ".so");
  }

  private static File active(Context context) {
    return new File(directory(context), "active.json");
  }

  static InstalledGame current(Context context) {
    try {
      File manifest = active(context);
      if (!manifest.isFile()) return null;
      InstalledGame game = new InstalledGame(LauncherFiles.readJson(manifest));
      // A manifest whose library file has gone missing counts as no install.
      return game.library(context).isFile() ? game : null;
    } catch (IOException | JSONException error) {
      Log.e(TAG, "Reading installed game", error);
      return null;
    }
  }

  static InstalledGame importFromPC(Context context) throws IOException, JSONException {
    InstalledGame current = current(context);
    File storage = context.getExternalFilesDir(null);
    if (storage == null) return current;
    File source = new File(storage, ".install");
    File manifestFile = new File(source, "game.json");
    if (!manifestFile.isFile()) return current;

    InstalledGame incoming = new InstalledGame(LauncherFiles.readJson(manifestFile));
    if (current != null && current.sha256.equals(incoming.sha256)) {
      LauncherFiles.write(new File(source, "installed.sha256"), current.sha256 + "\n");
      return current;
    }
    // The library is hashed while it is copied and must match incoming.sha256; active.json is only
    // rewritten after that succeeds, so it never names a library that was not fully installed.
    try (InputStream library = Files.newInputStream(new File(source, "libGambit.so").toPath())) {
      LauncherFiles.installLibrary(library, incoming.library(context), incoming.sha256);
    }
    LauncherFiles.write(active(context), incoming.descriptor.toString());
    LauncherFiles.write(new File(source, "installed.sha256"), incoming.sha256 + "\n");
    // The hashes differ here, so the old library is a different file; a failure to delete it is
    // only logged.
    if (current != null) {
      try {
        Files.deleteIfExists(current.library(context).toPath());
      } catch (IOException error) {
        Log.w(TAG, "Removing superseded game library", error);
      }
    }
    Log.i(TAG, "GAME_IMPORTED " + incoming.sha256);
    return incoming;
  }
}
