/*
 * Builds the launcher screen in code and keeps its Play button, status line and version line in
 * step with the installed game. Each resume hands refresh to one background thread. That thread
 * migrates old data, imports a game staged from a PC and asks RuntimeUpdates for a status, and
 * publish posts the result back to the UI thread. The option spinners and switches write straight
 * into settings.ini and vr.ini in external storage through LauncherSettings. The interface
 * language lives in private preferences and is applied in attachBaseContext, before any view
 * exists.
 */
package org.eldalia.splatoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HubActivity extends Activity {
  private static final String TAG = "SplatPCLauncher";
  /**
   * Parallel to LANGUAGE_NAMES: the spinner shows the name at an index and the settings file
   * stores the number at the same index, so both arrays must keep the same length and order; for
   * example position 5 shows Nederlands and saves 8.
   */
  private static final int[] LANGUAGE_IDS = {1, 2, 3, 4, 5, 8, 9, 10};
  private static final String[] LANGUAGE_NAMES = {
    "English",
    "Français",
    "Deutsch",
    "Italiano",
    "Español",
    "Nederlands",
    "Português",
    "Русский",
  };
  /**
   * One thread runs every refresh in submission order, so two refreshes never overlap and
   * checkedThisLaunch is only touched from that thread.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private Button play;
  private TextView status;
  private TextView version;
  /**
   * Set once the update check has started for this activity instance; a recreate after a language
   * change builds a new instance, which checks again.
   */
  private boolean checkedThisLaunch;

  @Override
  protected void attachBaseContext(Context base) {
    // The saved tag wraps the base context before the activity's resources exist, so every string
    // looked up later, including in onCreate, is already in the chosen language; an empty value
    // keeps the device locale.
    String language =
        base.getSharedPreferences("launcher", MODE_PRIVATE).getString("locale", "");
    if (!language.isEmpty()) {
      Configuration configuration = new Configuration(base.getResources().getConfiguration());
      configuration.setLocale(Locale.forLanguageTag(language));
      base = base.createConfigurationContext(configuration);
    }
    super.attachBaseContext(base);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(getColor(R.color.ink_background));
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(24), dp(20), dp(24), dp(20));
    scroll.addView(layout);

    TextView title = label(R.string.app_name, 34);
    title.setTypeface(getResources().getFont(R.font.lilita_one));
    title.setAccessibilityHeading(true);
    layout.addView(title);

    ImageView art = new ImageView(this);
    art.setImageResource(R.drawable.quest_ink);
    art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    layout.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(115)));

    play = new Button(this);
    play.setText(R.string.play);
    play.setTextColor(Color.BLACK);
    play.setTextSize(21);
    play.setTypeface(getResources().getFont(R.font.lilita_one));
    play.setBackgroundResource(R.drawable.play_button);
    play.setEnabled(false);
    // Starts the game activity with the MAIN action and a VR category; the button starts disabled
    // and only publish enables it, once a game is installed.
    play.setOnClickListener(
        view ->
            startActivity(
                new Intent("android.intent.action.MAIN")
                    .setClass(this, SplatoonActivity.class)
                    .addCategory("com.oculus.intent.category.VR")));
    layout.addView(play, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

    status = label(R.string.preparing, 16);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setPadding(0, dp(12), 0, dp(12));
    layout.addView(status);

    // A failure here, such as external storage being unavailable, only leaves the game options off
    // the screen; the rest of the layout is still built.
    try {
      addGameOptions(
          layout,
          LauncherSettings.external(this, "settings.ini"),
          LauncherSettings.external(this, "vr.ini"));
    } catch (IOException error) {
      Log.e(TAG, "Reading Quest settings", error);
    }

    layout.addView(label(R.string.interface_language, 16));
    Spinner interfaceLanguage = spinner(new String[] {"English", "Italiano"});
    // Index 1 when the active locale is Italian, else 0, matching the two entries above; any other
    // locale shows as English.
    int currentLanguage =
        getResources().getConfiguration().getLocales().get(0).getLanguage().equals("it") ? 1 : 0;
    interfaceLanguage.setSelection(currentLanguage);
    interfaceLanguage.setOnItemSelectedListener(
        new Selection(
            position -> {
              // The spinner reports its initial selection once it is laid out; comparing with
              // currentLanguage turns that first call into a no-op, so only a real change saves
              // the tag and recreates the activity, which reruns attachBaseContext with it.
              if (position != currentLanguage) {
                getSharedPreferences("launcher", MODE_PRIVATE)
                    .edit()
                    .putString("locale", position == 1 ? "it" : "en")
                    .apply();
                recreate();
              }
            }));
    layout.addView(interfaceLanguage);

    version = label(R.string.version, 14);
    // Left empty until publish fills in the runtime version.
    version.setText("");
    layout.addView(version);
    setContentView(scroll);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every return to the foreground, so an install that finished while the launcher was
    // paused is picked up.
    worker.execute(this::refresh);
  }

  @Override
  protected void onDestroy() {
    // Interrupts a running refresh and drops queued ones; publish still checks isDestroyed because
    // a task may post to the UI thread after this point.
    worker.shutdownNow();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread. While the installing marker exists, the button stays disabled with
   * the preparing text. If migration or import throws, the last good install from current is used,
   * so a broken staged import does not hide a working game; only when none exists is the import
   * failure shown.
   */
  private void refresh() {
    InstalledGame imported;
    try {
      if (LauncherSettings.external(this, ".install/installing").exists()) {
        publish(false, R.string.preparing, "");
        return;
      }
      LegacyData.migrate(this);
      imported = InstalledGame.importFromPC(this);
    } catch (Exception error) {
      Log.e(TAG, "Importing game from Builder", error);
      imported = InstalledGame.current(this);
      if (imported == null) {
        publish(false, R.string.import_failed, "");
        return;
      }
    }
    try {
      RuntimeUpdates runtime = new RuntimeUpdates(this);
      publish(imported != null, message(imported, runtime), runtime.version());
      // The first publish above shows the locally known status, and this check may replace it with
      // the result of runtime.check. It runs at most once per instance and is skipped only when
      // settings.ini sets quest_update_check to exactly 0; a missing file or key counts as on.
      if (!checkedThisLaunch && imported != null) {
        checkedThisLaunch = true;
        File settings = LauncherSettings.external(this, "settings.ini");
        if (!"0".equals(LauncherSettings.get(settings, "quest_update_check", "1"))) {
          runtime.check(
              imported, LauncherSettings.get(settings, "quest_update_url", ""));
          publish(true, message(imported, runtime), runtime.version());
        }
      }
    } catch (Exception error) {
      // Update failures are only logged, so whatever publish last showed stays on screen.
      Log.w(TAG, "Checking for runtime updates", error);
    }
  }

  /**
   * No game always means install required, whatever the runtime says; an unknown status text shows
   * the same message as ready.
   */
  private int message(InstalledGame imported, RuntimeUpdates runtime) {
    if (imported == null) {
      return R.string.install_required;
    }
    switch (runtime.statusCode()) {
      case "update_ready":
        return R.string.update_ready;
      case "rolled_back":
        return R.string.rollback;
      case "pc_required":
        return R.string.update_pc;
      case "ready":
      default:
        return R.string.ready;
    }
  }

  /**
   * Callable from any thread: the view updates are posted to the UI thread and skipped once the
   * activity is finishing or destroyed. value is formatted into the version string resource.
   */
  private void publish(boolean enabled, int message, String value) {
    runOnUiThread(
        () -> {
          if (isFinishing() || isDestroyed()) return;
          play.setEnabled(enabled);
          status.setText(message);
          version.setText(getString(R.string.version, value));
        });
  }

  private void addGameOptions(LinearLayout layout, File settings, File vr) throws IOException {
    layout.addView(label(R.string.game_language, 16));
    Spinner language = spinner(LANGUAGE_NAMES);
    // Defaults to 4 under an Italian interface locale and 1 otherwise; a stored code not found in
    // LANGUAGE_IDS leaves the spinner at index 0.
    String code =
        LauncherSettings.get(
            settings,
            "console_language",
            getResources().getConfiguration().getLocales().get(0).getLanguage().equals("it")
                ? "4"
                : "1");
    for (int index = 0; index < LANGUAGE_IDS.length; index++) {
      if (code.equals(Integer.toString(LANGUAGE_IDS[index]))) language.setSelection(index);
    }
    language.setOnItemSelectedListener(
        new Selection(
            position -> {
              String selected = Integer.toString(LANGUAGE_IDS[position]);
              // The first callback is the spinner announcing its initial selection, and the tag is
              // still unset then. It saves only when that position differs from the stored code,
              // which happens when the code was unknown and the spinner fell back to index 0; for
              // example, a stored 7 is rewritten as 1 at startup. Every later callback finds the
              // tag set and always saves.
              if (language.getTag() != null || !selected.equals(code)) {
                save(settings, "console_language", selected);
              }
              language.setTag(Boolean.TRUE);
            }));
    layout.addView(language);
    // theater lives in vr.ini and defaults to off; auto updates live in settings.ini and default
    // to on, the same default refresh uses for quest_update_check.
    addSwitch(layout, R.string.theater, vr, "theater", "0");
    addSwitch(layout, R.string.auto_updates, settings, "quest_update_check", "1");
  }

  private void addSwitch(LinearLayout layout, int label, File file, String key, String fallback)
      throws IOException {
    Switch option = new Switch(this);
    option.setText(label);
    option.setMinHeight(dp(44));
    // Only the exact text 1 counts as checked; it is applied before the listener is attached, so
    // building the switch never writes the file.
    option.setChecked("1".equals(LauncherSettings.get(file, key, fallback)));
    option.setOnCheckedChangeListener(
        (button, enabled) -> save(file, key, enabled ? "1" : "0"));
    layout.addView(option);
  }

  /**
   * Errors are logged and shown as a short toast; the control keeps its new state even though the
   * file was not updated.
   */
  private void save(File file, String key, String value) {
    try {
      LauncherSettings.put(file, key, value);
    } catch (IOException error) {
      Log.e(TAG, "Saving " + key, error);
      Toast.makeText(this, R.string.settings_failed, Toast.LENGTH_SHORT).show();
    }
  }

  private Spinner spinner(String[] values) {
    Spinner spinner = new Spinner(this);
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    spinner.setMinimumHeight(dp(44));
    return spinner;
  }

  private TextView label(int text, int size) {
    TextView view = new TextView(this);
    view.setText(text);
    view.setTypeface(getResources().getFont(R.font.nunito));
    view.setTextSize(size);
    view.setPadding(0, dp(4), 0, dp(4));
    return view;
  }

  /**
   * Converts density-independent units to whole pixels for this display; at a density factor of
   * 2.0, dp(24) gives 48.
   */
  private int dp(int value) {
    return Math.round(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  /**
   * Adapts a one-method callback to the spinner listener so the spinners above can use lambdas; an
   * empty selection is ignored.
   */
  private static final class Selection implements AdapterView.OnItemSelectedListener {
    interface Callback {
      void select(int position);
    }

    private final Callback callback;

    Selection(Callback callback) {
      this.callback = callback;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onItemSelected(
        AdapterView<?> parent, View view, int position, long id) {
      callback.select(position);
    }
  }
}
