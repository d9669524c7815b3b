/*
 * Moves data once from the app's internal files directory to its external files directory, then
 * records that with a marker file. Each listed name is walked as a tree and its directories are
 * recreated. Each regular file absent from the destination is copied to a temporary file, moved
 * into place atomically and deleted from the source.
 */
package org.eldalia.splatoon;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

final class LegacyData {
  static void migrate(Context context) throws IOException {
    File marker = new File(context.getFilesDir(), ".external-data-migrated");
    if (marker.exists()) return;

    File destination = context.getExternalFilesDir(null);
    if (destination == null) throw new IOException("Game storage unavailable");
    String[] names = {
      "content",
      "meta",
      "mlc01",
      "vulkan_cache",
      "settings.ini",
      "vr.ini",
      "online_identity.ini",
      "online_session.ini",
    };
    Path source = context.getFilesDir().toPath();
    for (String name : names) {
      Path root = source.resolve(name);
      if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) continue;
      try (Stream<Path> paths = Files.walk(root)) {
        for (Path path : (Iterable<Path>) paths::iterator) {
          Path target = destination.toPath().resolve(source.relativize(path));
          // Symbolic links are neither followed nor copied, and a file whose target already exists
          // stays in the source.
          if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(target);
          } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
              && !Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            Path temporary = Files.createTempFile(target.getParent(), ".migration-", ".tmp");
            try {
              Files.copy(path, temporary, StandardCopyOption.REPLACE_EXISTING);
              Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
              Files.delete(path);
            } finally {
              Files.deleteIfExists(temporary);
            }
          }
        }
      }
    }
    // Written only after every name succeeds; a failure throws before this, so the next refresh
    // retries, and files already moved are gone from the source.
    LauncherFiles.write(marker, "done\n");
  }

  private LegacyData() {}
}
