/*
 * Robolectric tests of the hub screen itself with no game staged: its view order, theme, and the
 * options that write settings.ini, vr.ini and the launcher's shared preferences. Each test opens
 * HubActivity through Start.open and finds views in layout order with Start.views or Start.screen.
 * After a Spinner change it idles the main looper so the selection reaches the launcher before the
 * stored values are checked.
 */
package org.eldalia.splatoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private File external(String name) {
    return new File(context.getExternalFilesDir(null), name);
  }

  @Test
  public void opensWithItsViewsThemeAndStatus() throws Exception {
    HubActivity hub = Start.open().get();
    List<String> screen = Start.screen(hub);
    assertEquals("SplatPC Launcher", screen.get(0));
    assertEquals("(art)", screen.get(1));
    assertEquals("[Play] disabled", screen.get(2));
    // With nothing staged the status asks for an install and Play stays disabled.
    assertEquals(hub.getString(R.string.install_required), screen.get(3));
    assertTrue(screen.contains("Interface language"));
    assertEquals("Launcher version 1.0.0", screen.get(screen.size() - 1));
    assertEquals(R.style.LauncherTheme,
        hub.getPackageManager().getActivityInfo(hub.getComponentName(), 0).getThemeResource());
  }

  @Test
  public void gameOptionsWriteTheirIniFiles() throws Exception {
    // Stored code 8 selects Nederlands, and picking list position 2 stores code 3, so stored codes
    // are not list positions and the launcher maps between them.
    Files.writeString(external("settings.ini").toPath(), "console_language=8\n");
    HubActivity hub = Start.open().get();
    Spinner language = Start.views(hub, Spinner.class).get(0);
    assertEquals("Nederlands", language.getSelectedItem());
    language.setSelection(2);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("3", LauncherSettings.get(external("settings.ini"), "console_language", ""));

    List<Switch> switches = Start.views(hub, Switch.class);
    // The first switch toggles theater in vr.ini between 1 and 0 on each click; the second writes
    // quest_update_check=0 to settings.ini on its first click.
    switches.get(0).performClick();
    assertEquals("1", LauncherSettings.get(external("vr.ini"), "theater", ""));
    switches.get(0).performClick();
    assertEquals("0", LauncherSettings.get(external("vr.ini"), "theater", ""));
    switches.get(1).performClick();
    assertEquals("0", LauncherSettings.get(external("settings.ini"), "quest_update_check", ""));

    // With settings.ini replaced by a directory the next write fails, and the launcher reports it
    // in a toast instead of letting the click throw.
    Files.delete(external("settings.ini").toPath());
    assertTrue(external("settings.ini").mkdir());
    switches.get(1).performClick();
    assertEquals(hub.getString(R.string.settings_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void unknownStoredLanguageFallsBackToTheFirst() throws Exception {
    // Code 7 matches no listed language, so the first entry, English, is shown and its code 1 is
    // written back to settings.ini.
    Files.writeString(external("settings.ini").toPath(), "console_language=7\n");
    HubActivity hub = Start.open().get();
    assertEquals("English", Start.views(hub, Spinner.class).get(0).getSelectedItem());
    assertEquals("1", LauncherSettings.get(external("settings.ini"), "console_language", ""));
  }

  @Test
  public void italianRecreatesTheScreenInItalian() throws Exception {
    ActivityController<HubActivity> controller = Start.open();
    // The second spinner sets the interface language; position 1 stores "it" under locale in the
    // launcher preferences and recreates the activity, so settle is given the controller's new
    // instance.
    Start.views(controller.get(), Spinner.class).get(1).setSelection(1);
    shadowOf(Looper.getMainLooper()).idle();
    HubActivity italian = Start.settle(controller.get());
    assertEquals("it", context.getSharedPreferences("launcher", 0).getString("locale", ""));
    assertEquals("[Gioca] disabled", Start.screen(italian).get(2));
    // Index 10 is the version line here because no game is staged.
    assertEquals("Versione del launcher 1.0.0", Start.screen(italian).get(10));

    Start.views(italian, Spinner.class).get(1).setSelection(0);
    shadowOf(Looper.getMainLooper()).idle();
    HubActivity english = Start.settle(controller.get());
    assertEquals("[Play] disabled", Start.screen(english).get(2));
  }
}
