/*
 * The start: runs the launcher on Robolectric as the headset would. The folder named on the
 * command line stands for what SplatPC Builder pushed, and its contents are copied into the app's
 * external files dir; the folder holding the built stand-in runtime becomes nativeLibraryDir, as
 * the package installer sets it. It opens HubActivity from the launcher intent, lets refresh
 * finish and prints the screen, then taps Play when it is enabled and prints what SDL was handed,
 * or the message shown when loading is refused.
 *
 * Usage: mvn -q test-compile exec:java@start -Dexec.args=FOLDER
 */
package org.eldalia.splatoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  public static void main(String[] args) {
    System.setProperty("start.folder", args.length > 0 ? new File(args[0]).getAbsolutePath() : "");
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    // Robolectric's main thread and the launcher's worker are not daemons.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() throws Exception {
    String folder = System.getProperty("start.folder", "");
    if (!folder.isEmpty()) {
      Path source = new File(folder).toPath();
      Path target = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath();
      try (Stream<Path> paths = Files.walk(source)) {
        for (Path path : (Iterable<Path>) paths::iterator) {
          Path copy = target.resolve(source.relativize(path).toString());
          if (Files.isDirectory(path)) {
            Files.createDirectories(copy);
          } else {
            Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    HubActivity hub = open().get();
    screen(hub).forEach(System.out::println);
    if (views(hub, Button.class).get(0).isEnabled()) {
      System.out.println(play(hub));
    }
  }

  static ActivityController<HubActivity> open() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    application.getApplicationInfo().nativeLibraryDir = System.getProperty("native.dir");
    Intent launch =
        application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    ActivityController<HubActivity> hub = Robolectric.buildActivity(HubActivity.class, launch);
    settle(hub.setup().get());
    return hub;
  }

  /** Waits for every refresh queued so far on HubActivity's worker, then runs what it posted. */
  static HubActivity settle(HubActivity hub) throws Exception {
    Field worker = HubActivity.class.getDeclaredField("worker");
    worker.setAccessible(true);
    ((ExecutorService) worker.get(hub)).submit(() -> {}).get(60, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return hub;
  }

  /** One line for each view that shows something, in screen order. */
  static List<String> screen(Activity activity) {
    List<String> lines = new ArrayList<>();
    for (View view : views(activity, View.class)) {
      if (view instanceof Switch) {
        Switch option = (Switch) view;
        lines.add(option.getText() + (option.isChecked() ? " [on]" : " [off]"));
      } else if (view instanceof Button) {
        lines.add("[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " disabled"));
      } else if (view instanceof TextView) {
        lines.add(((TextView) view).getText().toString());
      } else if (view instanceof Spinner) {
        lines.add("< " + ((Spinner) view).getSelectedItem() + " >");
      } else if (view instanceof ImageView) {
        lines.add("(art)");
      }
    }
    return lines;
  }

  static <T extends View> List<T> views(Activity activity, Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.findViewById(android.R.id.content), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view)) found.add(type.cast(view));
    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        collect(((ViewGroup) view).getChildAt(index), type, found);
      }
    }
  }

  /**
   * Taps Play and builds SplatoonActivity from the intent it started; returns SDL's line or the
   * message of the dialog that refused loading.
   */
  static String play(HubActivity hub) {
    views(hub, Button.class).get(0).performClick();
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(SplatoonActivity.class, shadowOf(hub).getNextStartedActivity())
        .create();
    AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
    if (refused != null) return "Refused: " + shadowOf(refused).getMessage();
    List<ShadowLog.LogItem> sdl = ShadowLog.getLogsForTag("SDL");
    return sdl.get(sdl.size() - 1).msg;
  }
}
