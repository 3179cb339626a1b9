/*
 * Writes exported files that arrive as base64 chunks, tracking each open export under a random
 * UUID token. begin picks the destination: an app-managed folder in public mode, the Downloads
 * collection, a user-picked document tree, or, for videos, the Movies collection with Downloads as
 * fallback, opened for positional writes. chunk writes data; finish closes, checks the length and
 * publishes; abort closes and deletes. Calls follow begin, then chunk any number of times, then
 * finish or abort; the token is dropped at either end.
 */
package net.ixvitix.openrpen;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

final class ExportStore {
  /**
   * A transfer uses either stream for in-order writes or pfd and channel for writes at any offset.
   * written counts in-order bytes, end is the highest byte position reached, and pending marks a
   * collection entry whose IS_PENDING flag finish must clear.
   */
  private static class Transfer {
    Uri uri;
    OutputStream stream;
    ParcelFileDescriptor pfd;
    FileChannel channel;
    File file;
    long expected;
    long written;
    long end;
    boolean pending;
  }
  private final Context context;
  private final SharedPreferences prefs;
  private final LocalStore store;
  private final HashMap<String, Transfer> transfers = new HashMap<String, Transfer>();

  ExportStore(Context context, SharedPreferences prefs, LocalStore store) {
    this.context = context;
    this.prefs = prefs;
    this.store = store;
  }

  private boolean publicMode() { return store != null && "public".equals(store.mode()); }

  String directory() {
    if (publicMode()) return "内部存储 / orpen / 导出";
    String tree = prefs.getString("exportTree", "");
    // Shows the picked tree's document id with each ":" turned into " / ", or the Downloads
    // subfolder when no tree is picked.
    return tree.isEmpty() ? "Download / OpenRPEN" : DocumentsContract.getTreeDocumentId(Uri.parse(tree)).replace(":", " / ");
  }

  String begin(JSONObject r) throws Exception {
    String name = r.getString("name"), mime = r.getString("mime");
    // Keeps the name a single entry inside the export folder.
    if (name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) throw new IllegalArgumentException("Invalid export filename");
    Transfer t = new Transfer();
    t.expected = r.optLong("bytes", 0);
    // Only streaming exports may leave "bytes" unset or zero, and a zero size also turns off the
    // length check in finish.
    if(!r.optBoolean("stream", false) && t.expected <= 0) throw new IllegalArgumentException("导出内容为空，已取消");
    String tree = prefs.getString("exportTree", "");
    // Videos skip public mode and the picked tree and always go to a media collection.
    if (r.optBoolean("video", false)) return beginVideo(t, name, mime);
    if (publicMode()) {
      t.file = store.resolve("导出/" + name); File folder = t.file.getParentFile();
      if (folder != null && !folder.isDirectory() && !folder.mkdirs()) throw new IOException("无法创建导出目录：" + folder.getAbsolutePath());
      t.stream = new FileOutputStream(t.file, false);
    } else if (tree.isEmpty()) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/OpenRPEN");
      // IS_PENDING 1 hides the entry from other apps until finish clears it.
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      t.uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      t.pending = true;
      if (t.uri == null) throw new IOException("系统下载目录不可写");
    } else {
      Uri treeUri = Uri.parse(tree);
      Uri parent = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
      t.uri = DocumentsContract.createDocument(context.getContentResolver(), parent, mime, name);
      if (t.uri == null) throw new IOException("导出目录不可写，请重新选择导出目录");
    }
    // The Downloads entry or picked-folder document is opened here, and deleted if that throws.
    if (t.uri != null) try { t.stream = context.getContentResolver().openOutputStream(t.uri, "w"); } catch (Exception e) { discard(t); throw e; }
    // Also covers openOutputStream returning null.
    if (t.stream == null) { discard(t); throw new IOException("无法打开导出文件"); }
    String token = UUID.randomUUID().toString(); transfers.put(token, t); return token;
  }

  private String beginVideo(Transfer t, String name, String mime) throws Exception {
    try {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/OpenRPEN");
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("系统视频目录不可写");
      // openSeekable deletes the entry when opening fails, so falling back leaves no hidden video
      // entry behind.
      openSeekable(t, uri); t.uri = uri; t.pending = true;
    } catch (Exception e) {
      Log.w("OpenRPEN", "video collection unavailable, fallback to downloads", e);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/OpenRPEN");
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      // Carries the first error's message so both failures are reported.
      if (uri == null) throw new IOException("视频目录与下载目录都不可写：" + e.getMessage());
      t.uri = uri; t.pending = true;
      openSeekable(t, uri);
    }
    String token = UUID.randomUUID().toString(); transfers.put(token, t); return token;
  }

  private void openSeekable(Transfer t, Uri uri) throws Exception {
    ParcelFileDescriptor pfd = null;
    try {
      // "rwt" opens read-write and truncates, giving a descriptor whose channel accepts positional
      // writes.
      pfd = context.getContentResolver().openFileDescriptor(uri, "rwt");
      if (pfd == null) throw new IOException("无法打开视频文件");
      t.pfd = pfd; t.channel = new FileOutputStream(pfd.getFileDescriptor()).getChannel();
    } catch (Exception e) {
      if (pfd != null) try { pfd.close(); } catch (Exception ignored) {}
      try { context.getContentResolver().delete(uri, null, null); } catch (Exception ignored) {}
      throw e;
    }
  }

  void chunk(JSONObject r) throws Exception {
    Transfer t = transfers.get(r.getString("token"));
    if (t == null) throw new IllegalArgumentException("导出会话已失效，请重新导出");
    long offset = r.getLong("offset");
    byte[] chunk = Base64.decode(r.getString("data"), Base64.NO_WRAP);
    if (t.channel != null) {
      // Seekable output accepts chunks at arbitrary offsets
      ByteBuffer bytes = ByteBuffer.wrap(chunk);
      while (bytes.hasRemaining()) t.channel.write(bytes, bytes.position() + offset);
      // Chunks may arrive out of order: 500 bytes at offset 1000, then 1000 bytes at 0, leave end
      // at 1500.
      t.end = Math.max(t.end, offset + chunk.length);
      return;
    }
    // In-order streams need each chunk to start where the last ended: with 2048 bytes written, a
    // chunk at offset 1024 is refused.
    if (t.written != offset) throw new IllegalArgumentException("Export offset mismatch");
    t.stream.write(chunk); t.written += chunk.length; t.end = t.written;
  }

  String finish(String token) throws Exception {
    Transfer t = transfers.remove(token); boolean closed = closeOutput(t);
    // A result whose stream failed to close, or whose length differs from a declared size, is
    // deleted instead of being published.
    if (!closed || t.expected > 0 && t.end != t.expected) { discard(t); throw new IOException("Incomplete export"); }
    // Clearing IS_PENDING makes the Downloads or video entry visible.
    if (t.pending) { ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); context.getContentResolver().update(t.uri, values, null, null); }
    // Public-mode exports report a file path, all others a content URI.
    return t.file != null ? t.file.getAbsolutePath() : t.uri.toString();
  }

  void abort(String token) throws Exception {
    Transfer t = transfers.remove(token);
    if (t == null) return;
    // Unknown tokens are ignored; otherwise the output is closed before the partial result is
    // deleted.
    closeOutput(t); discard(t);
  }

  private boolean closeOutput(Transfer t) {
    // Failures closing the channel or descriptor are ignored; only a failing stream close counts
    // as a failed export.
    if (t.channel != null) try { t.channel.close(); } catch (Exception ignored) {}
    if (t.pfd != null) try { t.pfd.close(); } catch (Exception ignored) {}
    if (t.stream != null) try { t.stream.close(); } catch (Exception e) { return false; }
    return true;
  }
  /**
   * Deletes the local file when there is one, else the content entry, so a failed export leaves
   * nothing visible.
   */
  private void discard(Transfer t) { if (t.file != null) t.file.delete(); else if (t.uri != null) context.getContentResolver().delete(t.uri, null, null); }
}
