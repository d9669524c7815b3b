/*
 * Chooses which native runtime library the launcher loads, and downloads newer runtimes described
 * by signed release manifests. The packaged launcher.json supplies the launcher's own version
 * code, ABI, codegen id, update key and update URL. check fetches a manifest, stores the library
 * under runtime/<version_code>, and records it as the candidate in active.json with status
 * update_ready. choose reads that state under a file lock and returns the candidate, the previous
 * healthy release, or the packaged library. A candidate with no healthy file gets two launches
 * before it is rolled back.
 */
package org.eldalia.splatoon;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RuntimeUpdates {
    static final String LIBRARY = "libsplatpc_runtime.so";
    /**
     * Status codes written to runtime/status and reported back by statusCode.
     */
    static final String PC_REQUIRED = "pc_required";
    static final String UPDATE_READY = "update_ready";
    static final String ROLLED_BACK = "rolled_back";

    /**
     * A library to load, with the version string reported for it; health is null for the packaged
     * library, and for a downloaded one it is the marker file whose existence counts as healthy.
     */
    static final class Choice {
        final File library;
        final File health;
        final String version;

        Choice(File library, File health, String version) {
            this.library = library;
            this.health = health;
            this.version = version;
        }
    }

    /**
     * A parsed release manifest: construction throws unless every identity field passes its check
     * and the signature over those fields matches the update key, so any Release that exists has
     * passed both.
     */
    static final class Release {
        final JSONObject record;
        final int versionCode;
        final int minimumLauncher;
        final String abi;
        final String hash;
        final String url;
        final List<String> codegen = new ArrayList<>();

        Release(JSONObject manifest, String updateKey)
                throws JSONException, GeneralSecurityException {
            record = manifest;
            JSONObject runtime = manifest.getJSONObject("runtime");
            versionCode = manifest.getInt("version_code");
            minimumLauncher = manifest.getInt("min_launcher_version_code");
            abi = runtime.getString("abi");
            hash = runtime.getString("sha256");
            url = runtime.getString("url");
            String version = manifest.getString("version");
            // The version must be three dotted numbers, such as "1.4.2"; "1.4" fails, and a
            // version code below its own minimum launcher code (for example 5 against 7) is
            // rejected.
            if (!manifest.getString("channel").equals("stable")
                    || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || minimumLauncher <= 0 || versionCode < minimumLauncher
                    || !LauncherFiles.hashId(abi) || !LauncherFiles.hashId(hash)) {
                throw new JSONException("Invalid runtime identity");
            }
            JSONArray identifiers = runtime.getJSONArray("codegen_ids");
            // Between 1 and 32 codegen ids are allowed.
            if (identifiers.length() < 1 || identifiers.length() > 32) {
                throw new JSONException("Invalid codegen list");
            }
            for (int index = 0; index < identifiers.length(); index++) {
                String value = identifiers.getString(index);
                if (!LauncherFiles.hashId(value)) {
                    throw new JSONException("Invalid codegen identity");
                }
                codegen.add(value);
            }
            String launcherHash = manifest.getJSONObject("launcher").getString("sha256");
            String sdkHash = manifest.getJSONObject("sdk").getString("sha256");
            if (!LauncherFiles.hashId(launcherHash) || !LauncherFiles.hashId(sdkHash)) {
                throw new JSONException("Invalid release artifact hash");
            }
            // The signed text is these fields in this exact order, one per line with a trailing
            // newline and codegen ids joined by commas; changing the order or formatting makes
            // every existing signature fail.
            String message = String.join("\n",
                    "SplatPC-Quest-release-v1",
                    "stable",
                    version,
                    Integer.toString(versionCode),
                    Integer.toString(minimumLauncher),
                    abi,
                    hash,
                    String.join(",", codegen),
                    launcherHash,
                    sdkHash
            ) + "\n";
            if (!RuntimeSignature.verify(updateKey, message, runtime.getString("sig"))) {
                throw new GeneralSecurityException("Invalid update signature");
            }
        }

        /**
         * A release fits only when this launcher's code is new enough and the installed game's ABI
         * and codegen id are among those the release lists.
         */
        boolean accepts(InstalledGame game, int launcherCode) {
            return launcherCode >= minimumLauncher && abi.equals(game.abi)
                    && codegen.contains(game.codegen);
        }
    }

    private static final String TAG = "SplatPCLauncher";

    private final Context context;
    private final File root;
    private final JSONObject packaged;

    /**
     * launcher.json is bundled in the assets and read within LauncherFiles.JSON_LIMIT.
     */
    RuntimeUpdates(Context context) throws IOException, JSONException {
        this.context = context;
        this.root = new File(context.getFilesDir(), "runtime");
        try (InputStream input = context.getAssets().open("launcher.json")) {
            this.packaged = new JSONObject(LauncherFiles.read(input, LauncherFiles.JSON_LIMIT));
        }
    }

    String version() {
        return packaged.optString("version");
    }

    private File location(int versionCode) {
        return new File(root, Integer.toString(versionCode));
    }

    private File state() {
        return new File(root, "active.json");
    }

    private File status() {
        return new File(root, "status");
    }

    /**
     * Returns the stored status code, or "" when the file is missing or unreadable; update_ready
     * is hidden once the candidate has its healthy marker, so a candidate 12 with
     * runtime/12/healthy present gives "".
     */
    String statusCode() {
        try (InputStream input = Files.newInputStream(status().toPath())) {
            String code = LauncherFiles.read(input, 128).trim();
            if (!UPDATE_READY.equals(code)) {
                return code;
            }
            // A ready update that has already been marked healthy needs no notice.
            JSONObject record = readState().optJSONObject("candidate");
            return record == null
                    || !new File(location(record.optInt("version_code")), "healthy").isFile()
                    ? code : "";
        } catch (IOException | JSONException exception) {
            return "";
        }
    }

    /**
     * A missing active.json reads as an empty state, which means no candidate and no attempts.
     */
    private JSONObject readState() throws IOException, JSONException {
        return state().isFile() ? LauncherFiles.readJson(state()) : new JSONObject();
    }

    /**
     * Returns null when the packaged library was built for another ABI or codegen id than the
     * installed game.
     */
    private Choice packagedRuntime(InstalledGame game) {
        if (!packaged.optString("abi").equals(game.abi)
                || !packaged.optString("codegen_id").equals(game.codegen)) {
            return null;
        }
        return new Choice(new File(context.getApplicationInfo().nativeLibraryDir, LIBRARY),
                null, version());
    }

    /**
     * Returns null unless the release fits the game and the stored library's digest equals the
     * signed hash, so a truncated or altered file is never chosen.
     */
    private Choice verified(Release release, InstalledGame game, int launcherCode)
            throws IOException {
        if (!release.accepts(game, launcherCode)) {
            return null;
        }
        File directory = location(release.versionCode);
        File library = new File(directory, LIBRARY);
        if (!library.isFile() || !release.hash.equals(LauncherFiles.digest(library))) {
            return null;
        }
        return new Choice(library, new File(directory, "healthy"), release.record.optString("version"));
    }

    /**
     * mkdirs returns false when the directory already exists, so only a missing, non-directory
     * root is an error; the returned channel's lock serialises choose and the state update in
     * check across processes.
     */
    private FileChannel lockSelection() throws IOException {
        if (!root.mkdirs() && !root.isDirectory()) {
            throw new IOException("Cannot create the runtime directory");
        }
        return FileChannel.open(new File(root, "selection.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    /**
     * Any failure to read state, parse a manifest or check a signature falls back to the packaged
     * library and leaves active.json unchanged.
     */
    Choice choose(InstalledGame game) {
        try (FileChannel channel = lockSelection(); FileLock ignored = channel.lock()) {
            JSONObject stateRecord = readState();
            JSONObject candidate = stateRecord.optJSONObject("candidate");
            String publicKey = packaged.optString("update_key");
            int launcherCode = packaged.optInt("version_code");
            // Without an update key the candidate is ignored and the packaged library is used.
            if (candidate != null && !publicKey.isEmpty()) {
                Release release = new Release(candidate, publicKey);
                Choice result = verified(release, game, launcherCode);
                int attempts = stateRecord.optInt("attempts");
                if (result != null && result.health.isFile()) {
                    return result;
                }
                // An unhealthy candidate is tried with attempts 0 (stored as 1) and 1 (stored as
                // 2); at 2 it falls through to rollback.
                if (result != null && attempts < 2) {
                    stateRecord.put("attempts", attempts + 1);
                    LauncherFiles.write(state(), stateRecord.toString());
                    return result;
                }
                // The candidate is unusable or never became healthy: mark it bad and roll back.
                JSONObject previous = stateRecord.optJSONObject("previous");
                stateRecord.remove("previous");
                // bad_version only grows, and check refuses any release at or below it, so a
                // rolled-back version is never downloaded again.
                stateRecord.put("bad_version", Math.max(stateRecord.optInt("bad_version"),
                        release.versionCode));
                stateRecord.remove("candidate");
                stateRecord.remove("attempts");
                if (previous != null) {
                    // The previous release is restored only if its library still matches its hash
                    // and it had been marked healthy.
                    Choice fallback = verified(new Release(previous, publicKey), game, launcherCode);
                    if (fallback != null && fallback.health.isFile()) {
                        stateRecord.put("candidate", previous);
                        LauncherFiles.write(state(), stateRecord.toString());
                        LauncherFiles.write(status(), ROLLED_BACK);
                        return fallback;
                    }
                }
                LauncherFiles.write(state(), stateRecord.toString());
                LauncherFiles.write(status(), ROLLED_BACK);
            }
            return packagedRuntime(game);
        } catch (IOException | JSONException | GeneralSecurityException exception) {
            Log.e(TAG, "Selecting downloaded runtime", exception);
            return packagedRuntime(game);
        }
    }

    /**
     * Downloads and stages a newer runtime; an empty endpoint means the packaged update_url is
     * used.
     */
    void check(InstalledGame game, String endpoint) throws IOException, JSONException,
            GeneralSecurityException {
        String publicKey = packaged.optString("update_key");
        if (endpoint.isEmpty()) {
            endpoint = packaged.optString("update_url");
        }
        if (publicKey.isEmpty() || endpoint.isEmpty() || Build.VERSION.SDK_INT < 33) {
            return;
        }
        int launcherCode = packaged.optInt("version_code");
        HttpURLConnection connection = open(endpoint);
        Release release;
        try (InputStream input = connection.getInputStream()) {
            release = new Release(
                    new JSONObject(LauncherFiles.read(input, LauncherFiles.JSON_LIMIT)), publicKey);
        } finally {
            connection.disconnect();
        }
        JSONObject stateRecord = readState();
        JSONObject candidate = stateRecord.optJSONObject("candidate");
        // With launcher code 10, candidate 12 and bad_version 14, selected is 14, so only a
        // release of 15 or more is fetched.
        int selected = candidate == null ? launcherCode
                : Math.max(launcherCode, candidate.optInt("version_code"));
        selected = Math.max(selected, stateRecord.optInt("bad_version"));
        if (release.versionCode <= selected) {
            return;
        }
        // A newer release that this launcher or game cannot use is not downloaded; the status
        // tells the user instead.
        if (!release.accepts(game, launcherCode)) {
            LauncherFiles.write(status(), PC_REQUIRED);
            return;
        }
        // The download runs without the lock, so the state is read again below before it is
        // changed.
        HttpURLConnection httpsConnection = open(release.url);
        try (InputStream input = httpsConnection.getInputStream()) {
            LauncherFiles.installLibrary(input,
                    new File(location(release.versionCode), LIBRARY), release.hash);
        } finally {
            httpsConnection.disconnect();
        }
        try (FileChannel channel = lockSelection(); FileLock ignored = channel.lock()) {
            stateRecord = readState();
            candidate = stateRecord.optJSONObject("candidate");
            // A candidate at least as new as this release may have been recorded while
            // downloading; it is kept.
            if (candidate != null && candidate.optInt("version_code") >= release.versionCode) {
                return;
            }
            // The current candidate becomes the rollback target only if it had become healthy.
            if (candidate != null && new File(location(candidate.optInt("version_code")),
                    "healthy").isFile()) {
                stateRecord.put("previous", candidate);
            }
            stateRecord.put("candidate", release.record);
            stateRecord.put("attempts", 0);
            LauncherFiles.write(state(), stateRecord.toString());
            LauncherFiles.write(status(), UPDATE_READY);
        }
    }

    /**
     * Refuses any non-HTTPS address and sets 5 second connect and 10 second read timeouts.
     */
    private static HttpURLConnection open(String address) throws IOException {
        URL url = new URL(address);
        if (!url.getProtocol().equals("https")) {
            throw new IOException("An HTTPS update URL is required");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }
}
