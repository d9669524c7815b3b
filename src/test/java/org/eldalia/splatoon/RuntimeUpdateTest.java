package org.eldalia.splatoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeUpdateTest {
  /**
   * Sixty-four hex zeros, the length of a sha256 in hex, filled in for the launcher and sdk hashes
   * that the signed message includes.
   */
  private static final String ZERO = "0".repeat(64);
  private final Context context = RuntimeEnvironment.getApplication();
  private JSONObject launcher;
  private String codegen;
  /**
   * The server of the latest release call; release and stopServer stop it so that at most one
   * serves at a time.
   */
  private ReleaseServer server;

  @Before
  public void readLauncher() throws Exception {
    launcher = GameImportTest.launcher(context);
    codegen = launcher.getString("codegen_id");
  }

  /** Serves a release of the stand-in runtime listing one codegen id; settings.ini points at it. */
  private void release(int versionCode, String listedCodegen) throws Exception {
    if (server != null) server.stop();
    JSONObject fields = new JSONObject()
        .put("channel", "stable")
        .put("version", "1.1." + versionCode)
        .put("version_code", versionCode)
        .put("min_launcher_version_code", 10)
        .put("runtime", new JSONObject()
            .put("abi", launcher.getString("abi"))
            .put("codegen_ids", new JSONArray().put(listedCodegen)))
        .put("launcher", new JSONObject().put("sha256", ZERO))
        .put("sdk", new JSONObject().put("sha256", ZERO));
    // Port 0 lets the system pick a free port; the served library is the runtime in native.dir
    // under the name RuntimeUpdates.LIBRARY.
    server = new ReleaseServer(
        0, new File(System.getProperty("native.dir"), RuntimeUpdates.LIBRARY), fields);
    point(server.url());
  }

  private void point(String url) throws Exception {
    LauncherSettings.put(
        LauncherSettings.external(context, "settings.ini"), "quest_update_url", url);
    LauncherSettings.put(
        LauncherSettings.external(context, "settings.ini"), "quest_update_check", "1");
  }

  private File runtime(String name) {
    return new File(context.getFilesDir(), "runtime/" + name);
  }

  private String status() throws Exception {
    // Each call opens a fresh hub, so it runs a new refresh and update check before the status
    // line is read.
    return Start.screen(Start.open().get()).get(3);
  }

  @After
  public void stopServer() {
    if (server != null) server.stop();
  }

  @Test
  public void aNewerFittingReleaseIsDownloadedAndPlayed() throws Exception {
    String game = GameImportTest.stage(context, "game");
    release(11, codegen);
    // Version 11 listing the launcher's own codegen id is downloaded into runtime/11 and recorded
    // as candidate in runtime/active.json.
    assertEquals(context.getString(R.string.update_ready), status());
    assertTrue(runtime("11/" + RuntimeUpdates.LIBRARY).isFile());
    assertEquals(11, LauncherFiles.readJson(runtime("active.json"))
        .getJSONObject("candidate").getInt("version_code"));
    // A candidate launch gets RBREW_QUEST_HEALTH_FILE pointing at runtime/11/healthy, and the
    // running version becomes the release's 1.1.11.
    assertEquals("main " + runtime("11/" + RuntimeUpdates.LIBRARY) + " arguments [" + game
        + "] environment {RBREW_QUEST_HEALTH_FILE=" + runtime("11/healthy")
        + ", RBREW_QUEST_RUNNING_VERSION=1.1.11, RBREW_XR=1}", Start.play(Start.open().get()));
  }

  @Test
  public void unfitUnsignedOrPlainHttpReleasesAreNotDownloaded() throws Exception {
    GameImportTest.stage(context, "game");
    release(11, codegen);
    byte[] signed = server.manifest.toString().getBytes(StandardCharsets.UTF_8);
    // Plain HTTP on another loopback port, serving the same signed manifest, is not used, so the
    // status stays ready.
    HttpServer plain =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    plain.createContext("/release.json", exchange -> ReleaseServer.send(exchange, signed));
    plain.start();
    point("http://localhost:" + plain.getAddress().getPort() + "/release.json");
    try {
      assertEquals(context.getString(R.string.ready), status());
    } finally {
      plain.stop(0);
    }

    release(11, codegen);
    // version_code is covered by the signature but changed after signing; the server serializes
    // manifest at each request, so the edited release is sent and ignored.
    server.manifest.put("version_code", 12);
    assertEquals(context.getString(R.string.ready), status());

    // A release listing only a codegen id that differs from the game's asks for a PC update and
    // downloads nothing, as the missing runtime/11, runtime/12 and active.json show.
    release(11, "f".repeat(64));
    assertEquals(context.getString(R.string.update_pc), status());
    assertFalse(runtime("11").exists());
    assertFalse(runtime("12").exists());
    assertFalse(runtime("active.json").exists());
  }

  @Test
  public void anUnhealthyCandidateRollsBackAndAHealthyOneStays() throws Exception {
    GameImportTest.stage(context, "game");
    release(11, codegen);
    assertEquals(context.getString(R.string.update_ready), status());
    HubActivity hub = Start.open().get();
    // Without a healthy file, candidate 11 is launched twice; the third play falls back to the
    // packaged runtime in native.dir, the status becomes rollback and the candidate leaves
    // active.json.
    assertTrue(Start.play(hub).startsWith("main " + runtime("11/")));
    assertTrue(Start.play(hub).startsWith("main " + runtime("11/")));
    assertTrue(Start.play(hub).startsWith("main " + System.getProperty("native.dir")));
    assertEquals(context.getString(R.string.rollback), status());
    assertFalse(LauncherFiles.readJson(runtime("active.json")).has("candidate"));

    release(12, codegen);
    assertEquals(context.getString(R.string.update_ready), status());
    // The health file confirms 12, after which the status is ready and every play uses 12, beyond
    // the two launches an unconfirmed candidate gets.
    assertTrue(runtime("12/healthy").createNewFile());
    assertEquals(context.getString(R.string.ready), status());
    for (int launch = 0; launch < 3; launch++) {
      assertTrue(Start.play(hub).startsWith("main " + runtime("12/")));
    }

    release(13, codegen);
    assertEquals(context.getString(R.string.update_ready), status());
    assertTrue(Start.play(hub).startsWith("main " + runtime("13/")));
    assertTrue(Start.play(hub).startsWith("main " + runtime("13/")));
    // A failed candidate 13 falls back to 12, the last healthy runtime, not to the packaged one.
    assertTrue(Start.play(hub).startsWith("main " + runtime("12/")));
    assertEquals(context.getString(R.string.rollback), status());
  }
}
