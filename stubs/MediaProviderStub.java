/*
 * Imitates MediaStore and a documents provider, keeping entries in memory and files under ROOT.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's media and documents providers, which Robolectric lacks. A MediaStore
 * entry is a file at its RELATIVE_PATH and DISPLAY_NAME, a document one at its document id, both
 * under the folder ROOT, where a run's exports can be read after it.
 */
public final class MediaProviderStub extends ContentProvider {
  public static final File ROOT = new File(System.getProperty("stubs.dir", "target/stubs"), "media");
  private final Map<Uri, ContentValues> entries = new HashMap<>();

  @Override public boolean onCreate() { return true; }

  @Override public synchronized Uri insert(Uri uri, ContentValues values) {
    Uri entry = ContentUris.withAppendedId(uri, entries.size() + 1);
    entries.put(entry, new ContentValues(values));
    return entry;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = file(uri);
    file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  @Override public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
    ContentValues entry = entries.get(uri);
    if (entry == null) return 0;
    entry.putAll(values);
    return 1;
  }

  @Override public synchronized int delete(Uri uri, String where, String[] args) {
    File file = file(uri);
    entries.remove(uri);
    return file.delete() ? 1 : 0;
  }

  /**
   * Projection, selection and order are ignored and every stored column comes back, unlike
   * MediaStore, which returns only the requested columns.
   */
  @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    ContentValues entry = entries.get(uri);
    if (entry == null) return null;
    MatrixCursor cursor = new MatrixCursor(entry.keySet().toArray(new String[0]));
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (String key : entry.keySet()) row.add(entry.get(key));
    return cursor;
  }

  /** Handles DocumentsContract.createDocument: the named file is made in the parent's folder. */
  @Override public Bundle call(String method, String arg, Bundle extras) {
    if (!"android:createDocument".equals(method)) throw new UnsupportedOperationException(method);
    Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
    Uri document = DocumentsContract.buildDocumentUriUsingTree(parent, DocumentsContract.getDocumentId(parent)
        + "/" + extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
    try {
      File file = file(document);
      file.getParentFile().mkdirs();
      file.createNewFile();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    Bundle out = new Bundle();
    out.putParcelable(DocumentsContract.EXTRA_URI, document);
    return out;
  }

  /**
   * getType throws here, while the system providers return the entry's MIME type.
   */
  @Override public String getType(Uri uri) { throw new UnsupportedOperationException(); }

  private synchronized File file(Uri uri) {
    ContentValues entry = entries.get(uri);
    if (entry == null) return new File(ROOT, DocumentsContract.getDocumentId(uri).replace(':', '/'));
    return new File(new File(ROOT, entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
        entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }
}
