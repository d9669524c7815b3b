/*
 * Robolectric tests of how the launcher imports a game staged in external storage, moves old
 * internal data outward and decides whether Play may start. Each test writes files the way the PC
 * builder would, through stage, then opens HubActivity with Start.open, which waits for the
 * background refresh. It then checks the lines from Start.screen (index 2 is the Play button, 3
 * the status, the last the version) and the files left in internal and external storage. stage and
 * launcher are package-visible because RuntimeUpdateTest reuses them to stage a game and to read
 * launcher.json.
 */
package org.eldalia.splatoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameImportTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Leaves .install/libGambit.so and game.json as the PC builder does, for the ABI and codegen id
   * of the packaged runtime; overrides are key, value pairs put into game.json. Update checks are
   * turned off, so nothing on launcher.json's update_url is asked. Returns the library's sha256.
   */
  static String stage(Context context, String library, Object... overrides) throws Exception {
    // .install sits in the external files dir, so the settings.ini written at the end lands beside
    // it, in the folder whose settings.ini the launcher reads.
    File staged = new File(context.getExternalFilesDir(null), ".install");
    File file = new File(staged, "libGambit.so");
    LauncherFiles.write(file, library);
    String sha256 = LauncherFiles.digest(file);
    JSONObject launcher = launcher(context);
    // abi and codegen_id are copied from the packaged launcher.json, so by default game.json names
    // the same ABI and codegen id as the packaged runtime; revision 0x120 and region EUR are
    // defaults a test can change through overrides.
    JSONObject game = new JSONObject()
        .put("abi", launcher.getString("abi"))
        .put("codegen_id", launcher.getString("codegen_id"))
        .put("sha256", sha256)
        .put("revision", 0x120)
        .put("region", "EUR");
    // Overrides are read as key, value pairs and replace the defaults above; an odd count throws
    // ArrayIndexOutOfBoundsException on the missing value.
    for (int index = 0; index < overrides.length; index += 2) {
      game.put((String) overrides[index], overrides[index + 1]);
    }
    LauncherFiles.write(new File(staged, "game.json"), game.toString());
    // Turning checks off keeps refresh from asking a server; RuntimeUpdateTest turns them back on
    // after staging, so its calls must come in that order.
    LauncherSettings.put(new File(staged.getParentFile(), "settings.ini"), "quest_update_check", "0");
    return sha256;
  }

  static JSONObject launcher(Context context) throws Exception {
    // launcher.json comes from the app's assets, read with the LauncherFiles.JSON_LIMIT size cap.
    return new JSONObject(
        LauncherFiles.read(context.getAssets().open("launcher.json"), LauncherFiles.JSON_LIMIT));
  }

  private File internal(String name) {
    return new File(context.getFilesDir(), name);
  }

  private File external(String name) {
    return new File(context.getExternalFilesDir(null), name);
  }

  private static String text(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void importsAStagedGameAndReplacesItWithTheNextOne() throws Exception {
    // Opening the hub imports the staged library as internal game/<sha256>.so, records that hash
    // in game/active.json and writes it plus a newline to .install/installed.sha256 in external
    // storage.
    String first = stage(context, "first game");
    List<String> screen = Start.screen(Start.open().get());
    assertEquals("[Play]", screen.get(2));
    assertEquals(context.getString(R.string.ready), screen.get(3));
    assertEquals("Launcher version 1.0.0", screen.get(screen.size() - 1));
    assertEquals("first game", text(internal("game/" + first + ".so")));
    assertEquals(first, new JSONObject(text(internal("game/active.json"))).getString("sha256"));
    assertEquals(first + "\n", text(external(".install/installed.sha256")));

    // Different bytes give a different hash; the next open imports the new file and deletes the
    // one named by the earlier hash.
    String second = stage(context, "second game");
    Start.open();
    assertTrue(internal("game/" + second + ".so").isFile());
    assertFalse(internal("game/" + first + ".so").exists());
    assertEquals(second + "\n", text(external(".install/installed.sha256")));
  }

  @Test
  public void aBadStagedGameFailsOrKeepsTheEarlierOne() throws Exception {
    // Arguments are evaluated first, so the inner stage writes "other game" and returns its hash;
    // the outer stage then writes "game" but puts that other hash in game.json, so the digest of
    // libGambit.so no longer matches and the import fails.
    stage(context, "game", "sha256", stage(context, "other game"));
    List<String> screen = Start.screen(Start.open().get());
    assertEquals("[Play] disabled", screen.get(2));
    assertEquals(context.getString(R.string.import_failed), screen.get(3));
    assertFalse(internal("game/active.json").exists());

    String installed = stage(context, "game");
    Start.open();
    // Region USA instead of the default EUR is not imported, yet with an earlier import present
    // the status stays ready and active.json still names the earlier hash.
    stage(context, "newer game", "region", "USA");
    screen = Start.screen(Start.open().get());
    assertEquals(context.getString(R.string.ready), screen.get(3));
    assertEquals(installed, new JSONObject(text(internal("game/active.json"))).getString("sha256"));
  }

  @Test
  public void whileInstallingItWaitsAndRefusesToLoad() throws Exception {
    stage(context, "game");
    Start.open();
    // An installing file in .install means the builder is still writing: Play is disabled, the
    // status is preparing, and SplatoonActivity, started by the tap anyway, refuses with the
    // builder message.
    assertTrue(external(".install/installing").createNewFile());
    HubActivity hub = Start.open().get();
    List<String> screen = Start.screen(hub);
    assertEquals("[Play] disabled", screen.get(2));
    assertEquals(context.getString(R.string.preparing), screen.get(3));
    assertEquals("Refused: Wait until SplatPC Builder finishes installing", Start.play(hub));
  }

  @Test
  public void oldDataMovesToExternalStorageOnce() throws Exception {
    // settings.ini and mlc01 exist only internally and are moved out; vr.ini exists in both
    // places, so the external copy is kept and the internal one is left untouched.
    LauncherFiles.write(internal("settings.ini"), "theater=1\n");
    LauncherFiles.write(internal("mlc01/usr/save.dat"), "save");
    LauncherFiles.write(internal("vr.ini"), "old");
    LauncherFiles.write(external("vr.ini"), "new");
    Start.open();
    assertEquals("theater=1\n", text(external("settings.ini")));
    assertEquals("save", text(external("mlc01/usr/save.dat")));
    assertFalse(internal("mlc01/usr/save.dat").exists());
    assertEquals("old", text(internal("vr.ini")));
    assertEquals("new", text(external("vr.ini")));
    // The marker makes migration a one-time step: a file added internally after it exists stays
    // internal on the next open.
    assertTrue(internal(".external-data-migrated").isFile());

    LauncherFiles.write(internal("meta/title.xml"), "late");
    Start.open();
    assertFalse(external("meta/title.xml").exists());
  }

  @Test
  public void playLoadsThePackagedRuntimeWithTheGameHash() throws Exception {
    HubActivity hub = Start.open().get();
    assertEquals("Refused: Install the game with SplatPC Builder", Start.play(hub));

    String game = stage(context, "game");
    String line = Start.play(Start.open().get());
    // Play hands SDL the packaged libsplatpc_runtime.so from nativeLibraryDir, which Start.open
    // sets to the native.dir property, with the game hash as the only argument, launcher version
    // 1.0.0 and RBREW_XR in the environment.
    assertTrue(line, line.startsWith("main " + System.getProperty("native.dir")
        + "/libsplatpc_runtime.so arguments [" + game + "]"));
    assertTrue(line, line.endsWith("{RBREW_QUEST_RUNNING_VERSION=1.0.0, RBREW_XR=1}"));

    // Any codegen_id other than launcher.json's is refused; the earlier hash serves only as a
    // value that differs from it.
    stage(context, "rebuilt game", "codegen_id", game);
    assertEquals("Refused: Rebuild the game with SplatPC Builder", Start.play(Start.open().get()));
  }
}
