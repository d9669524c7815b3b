/*
 * Low-level file helpers shared by the launcher: bounded text and JSON reads, text writes through
 * AtomicFile, and a streaming SHA-256 check that installs a library only when its hash matches.
 * Both read paths refuse input past a fixed size, 64 KiB for text and 512 MiB for libraries.
 */
package org.eldalia.splatoon;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class LauncherFiles {
  static final long LIBRARY_LIMIT = 512L * 1024L * 1024L;
  static final int JSON_LIMIT = 64 * 1024;

  /**
   * Accepts exactly 64 lowercase hexadecimal characters, the form hex produces; null, uppercase or
   * any other length is rejected.
   */
  static boolean hashId(String value) {
    return value != null && value.matches("[a-f0-9]{64}");
  }

  static String read(InputStream input, int maximum) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int read; (read = input.read(buffer)) != -1; ) {
      // Checked before appending, so the total may reach maximum but not pass it; with maximum
      // 65536 and 60000 bytes held, a further read of 8192 throws because only 5536 remain.
      if (read > maximum - bytes.size()) throw new IOException("Text file exceeds the size limit");
      bytes.write(buffer, 0, read);
    }
    return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
  }

  static JSONObject readJson(File file) throws IOException, JSONException {
    try (InputStream input = Files.newInputStream(file.toPath())) {
      return new JSONObject(read(input, JSON_LIMIT));
    }
  }

  static void write(File file, String text) throws IOException {
    File directory = file.getParentFile();
    // mkdirs returns false when the directory already exists, so the second test tells that case
    // apart from a real failure.
    if (!directory.mkdirs() && !directory.isDirectory()) {
      throw new IOException("Cannot create " + directory);
    }
    AtomicFile atomic = new AtomicFile(file);
    FileOutputStream output = atomic.startWrite();
    try {
      output.write(text.getBytes(StandardCharsets.UTF_8));
      // finishWrite replaces the file only on success, and failWrite discards the partial output,
      // so readers see either the old text or the new.
      atomic.finishWrite(output);
    } catch (IOException error) {
      atomic.failWrite(output);
      throw error;
    }
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  private static String hex(byte[] bytes) {
    char[] digits = new char[bytes.length * 2];
    final String alphabet = "0123456789abcdef";
    for (int index = 0; index < bytes.length; index++) {
      int value = bytes[index] & 0xff;
      // High nibble first: byte 0xAB becomes a then b, giving lowercase text that compares
      // directly with hashId values.
      digits[index * 2] = alphabet.charAt(value >>> 4);
      digits[index * 2 + 1] = alphabet.charAt(value & 15);
    }
    return new String(digits);
  }

  static String digest(File file) throws IOException {
    MessageDigest digest = sha256();
    long total = 0;
    try (DigestInputStream input =
        new DigestInputStream(Files.newInputStream(file.toPath()), digest)) {
      byte[] buffer = new byte[128 * 1024];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // Counts bytes so an oversized file is rejected while it streams, not after all of it has
        // been hashed.
        total += read;
        if (total > LIBRARY_LIMIT) throw new IOException("Library exceeds the size limit");
      }
    }
    return hex(digest.digest());
  }

  static void installLibrary(InputStream input, File destination, String expectedSha)
      throws IOException {
    File directory = destination.getParentFile();
    if (!directory.mkdirs() && !directory.isDirectory()) {
      throw new IOException("Cannot create " + directory);
    }
    // The temporary file sits in the destination directory so the final move stays on one
    // filesystem and can be atomic.
    File temporary = File.createTempFile("library-", ".tmp", directory);
    try {
      MessageDigest digest = sha256();
      long total = 0;
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        // The stream is already open when the file is made read-only, so it keeps writing while
        // later opens for writing are refused.
        if (!temporary.setReadOnly()) {
          throw new IOException("Cannot make the library read-only");
        }
        byte[] buffer = new byte[128 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
          total += read;
          if (total > LIBRARY_LIMIT) throw new IOException("Library exceeds the size limit");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
        }
        // Forces the bytes to storage before the rename, so the destination never names a file
        // whose data is still only buffered.
        output.getFD().sync();
      }
      if (!expectedSha.equals(hex(digest.digest()))) {
        throw new IOException("Library hash mismatch");
      }
      Files.move(
          temporary.toPath(),
          destination.toPath(),
          StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // Removes the temporary file after a size, hash or copy failure; after a successful move it
      // no longer exists and this does nothing.
      Files.deleteIfExists(temporary.toPath());
    }
  }

  private LauncherFiles() {}
}
