/*
 * Reads and rewrites simple key=value settings files in the app's external files directory; put
 * rewrites the whole file through LauncherFiles.write.
 */
package org.eldalia.splatoon;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

final class LauncherSettings {
  static File external(Context context, String name) throws IOException {
    File directory = context.getExternalFilesDir(null);
    if (directory == null) throw new IOException("Game storage unavailable");
    return new File(directory, name);
  }

  static String get(File file, String key, String fallback) throws IOException {
    String value = fallback;
    if (!file.exists()) return value;
    for (String line : lines(file)) {
      int separator = line.indexOf('=');
      // A separator at position 0 means no key, so the line is skipped. Keys and values are
      // trimmed, and a later line overrides an earlier one: theater = 1 followed by theater=0
      // reads 0.
      if (separator > 0 && line.substring(0, separator).trim().equals(key)) {
        value = line.substring(separator + 1).trim();
      }
    }
    return value;
  }

  static void put(File file, String key, String value) throws IOException {
    StringBuilder next = new StringBuilder();
    if (file.exists()) {
      for (String line : lines(file)) {
        int separator = line.indexOf('=');
        // Keeps other non-empty lines, even ones without an equals sign, drops every line for key
        // and appends the new pair at the end.
        if (!line.isEmpty()
            && (separator < 0 || !line.substring(0, separator).trim().equals(key))) {
          next.append(line).append('\n');
        }
      }
    }
    next.append(key).append('=').append(value).append('\n');
    LauncherFiles.write(file, next.toString());
  }

  private static String[] lines(File file) throws IOException {
    try (InputStream input = Files.newInputStream(file.toPath())) {
      return LauncherFiles.read(input, LauncherFiles.JSON_LIMIT).split("\\r?\\n");
    }
  }

  private LauncherSettings() {}
}
