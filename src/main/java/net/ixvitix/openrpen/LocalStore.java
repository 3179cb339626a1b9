/*
 * Keeps the editor's files under one of two roots: a folder on shared external storage (public) or
 * a folder inside the app's internal files directory (private). preferred() reads the saved
 * choice, and mode() falls back to private whenever the storage permission is missing. root(),
 * resolve() and every read, write, list and delete then work inside whichever root is in force at
 * the moment of the call. setMode copies the current tree into the other root before saving the
 * new choice, and syncOnStart pulls private files into the public root. Both finish by rewriting
 * install.json in the active root, which records install times, version and mode.
 */
package net.ixvitix.openrpen;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// 本地存储层：管理公共/私有两种模式，解析路径，迁移，安装记录。
final class LocalStore {
    /**
     * The record file sits at the top of whichever root is active, so each root can hold its own
     * copy.
     */
    private static final String INFO_FILE = "install.json";
    static final String DIR_NAME = "orpen";

    private final Context context;
    private final SharedPreferences prefs;

    LocalStore(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }

    /**
     * On API 30 and above only the all-files access check counts, and a RuntimeException from it
     * is read as not granted. Older versions check WRITE_EXTERNAL_STORAGE instead.
     */
    static boolean granted(Context context) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                return Environment.isExternalStorageManager();
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    File publicRoot() {
        return new File(Environment.getExternalStorageDirectory(), DIR_NAME);
    }

    File privateRoot() {
        return new File(context.getFilesDir(), "editor");
    }

    /**
     * Any stored value other than "private", including a missing key, maps to "public", so callers
     * only ever see these two strings.
     */
    String preferred() {
        return "private".equals(prefs.getString("storageMode", "public")) ? "private" : "public";
    }

    /**
     * Preferred "public" with the permission revoked gives "private", so files go to internal
     * storage while the saved preference stays unchanged.
     */
    String mode() {
        return "public".equals(preferred()) && granted(context) ? "public" : "private";
    }

    /**
     * Recomputed on every call, so a permission change during a session moves all later calls to
     * the other root.
     */
    File root() {
        return "public".equals(mode()) ? publicRoot() : privateRoot();
    }

    void ensureRoot() {
        File r = root();
        if (!r.isDirectory()) {
            r.mkdirs();
        }
    }

    /**
     * Backslashes become slashes and leading slashes are stripped, so "\notes\a.txt" and
     * "/notes/a.txt" both map to root/notes/a.txt, and null or "" maps to the root itself. The
     * canonical comparison then rejects anything that lands outside the root, such as "../x", with
     * IllegalArgumentException.
     */
    File resolve(String relative) {
        String clean = (relative == null ? "" : relative).replace('\\', '/');
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        File target = new File(root(), clean);
        try {
            String root = root().getCanonicalPath();
            String actual = target.getCanonicalPath();
            // The separator is appended before the prefix test, so a sibling folder such as
            // "orpen2" does not pass as being inside "orpen".
            if (!actual.equals(root) && !actual.startsWith(root + File.separator)) {
                throw new IllegalArgumentException("路径超出存储目录");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("路径无效");
        }
        return target;
    }

    /**
     * Switching to public without permission throws before anything is copied or saved.
     */
    JSONObject setMode(String targetMode) throws Exception {
        String next = "private".equals(targetMode) ? "private" : "public";
        if ("public".equals(next) && !granted(context)) {
            throw new IllegalStateException("还没有「所有文件访问」权限");
        }
        // The source root is taken before the preference changes, so it reflects the mode that was
        // in force.
        File from = root();
        File to = "public".equals(next) ? publicRoot() : privateRoot();
        int copied = 0;
        // Files are copied, not moved, so the old root keeps its contents. Choosing the mode
        // already in force copies nothing and reports migrated as 0.
        if (!from.getCanonicalPath().equals(to.getCanonicalPath()) && from.isDirectory()) {
            to.mkdirs();
            copied = copyTree(from, to);
        }
        // The preference is saved only after copying finishes; if copyTree throws, the old mode
        // stays and the exception reaches the caller.
        prefs.edit().putString("storageMode", next).apply();
        ensureRoot();
        writeInstallInfo();
        // The result is info() for the new state plus "migrated", which counts regular files only,
        // not directories.
        JSONObject info = info();
        info.put("migrated", copied);
        return info;
    }

    /**
     * Recursively copies, overwriting existing destination files, and returns the number of
     * regular files copied. Entries that are neither files nor directories are skipped, and an
     * unlistable directory contributes 0.
     */
    private static int copyTree(File from, File to) throws Exception {
        File[] children = from.listFiles();
        if (children == null) {
            return 0;
        }
        int count = 0;
        for (File c : children) {
            File dest = new File(to, c.getName());
            if (c.isDirectory()) {
                dest.mkdirs();
                count += copyTree(c, dest);
            } else if (c.isFile()) {
                copyFile(c, dest);
                count++;
            }
        }
        return count;
    }

    /**
     * The destination is truncated, not appended, and data moves in 256 KiB chunks.
     */
    private static void copyFile(File from, File to) throws Exception {
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to, false)) {
            byte[] buf = new byte[262144];
            int n;
            // The loop ends at end of stream, where read returns -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Runs only when public is preferred and permitted and the private root has entries. Sync
     * errors are logged, and the install record is still written afterwards.
     */
    void syncOnStart() {
        try {
            if ("public".equals(preferred()) && granted(context)) {
                File priv = privateRoot();
                File pub = publicRoot();
                File[] legacy = priv.isDirectory() ? priv.listFiles() : null;
                if (legacy != null && legacy.length > 0) {
                    // No install.json in the public root marks a first migration: everything is
                    // copied, overwriting, and a private install.json comes along, so its
                    // firstInstallAt carries over. Later starts only add missing files, so edits
                    // made in the public root survive.
                    boolean firstMigration = !new File(pub, INFO_FILE).isFile();
                    pub.mkdirs();
                    if (firstMigration) {
                        copyTree(priv, pub);
                    } else {
                        copyMissing(priv, pub);
                    }
                }
            }
        } catch (Exception e) {
            Log.w("OpenRPEN", "storage sync", e);
        }
        writeInstallInfo();
    }

    /**
     * Same walk as copyTree, but an existing destination file is never overwritten. Directories
     * are always descended into.
     */
    private static void copyMissing(File from, File to) throws Exception {
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            File dest = new File(to, c.getName());
            if (c.isDirectory()) {
                dest.mkdirs();
                copyMissing(c, dest);
            } else if (c.isFile() && !dest.exists()) {
                copyFile(c, dest);
            }
        }
    }

    /**
     * Keeps firstInstallAt from the existing record and refreshes the other fields. An unreadable
     * or malformed record is replaced by a fresh object, which resets firstInstallAt. Every
     * failure is logged, not thrown.
     */
    void writeInstallInfo() {
        try {
            ensureRoot();
            File info = new File(root(), INFO_FILE);
            JSONObject current = new JSONObject();
            if (info.isFile()) {
                try (InputStream in = new FileInputStream(info)) {
                    // The buffer is sized from the file length, and the loop stops early if the
                    // stream ends first.
                    byte[] data = new byte[(int) info.length()];
                    int off = 0;
                    while (off < data.length) {
                        int n = in.read(data, off, data.length - off);
                        if (n <= 0) {
                            break;
                        }
                        off += n;
                    }
                    current = new JSONObject(new String(data, "UTF-8"));
                } catch (Exception ignored) {
                }
            }
            long now = System.currentTimeMillis();
            if (!current.has("firstInstallAt")) {
                current.put("firstInstallAt", now);
            }
            current.put("lastInstallAt", now);
            current.put("version", BuildConfig.VERSION_NAME);
            current.put("versionCode", BuildConfig.VERSION_CODE);
            current.put("storageMode", mode());
            // True when firstInstallAt is more than 5 s older than now: a stored time of now -
            // 6000 gives true. A record created in this call has firstInstallAt equal to now,
            // giving false.
            current.put("inherited", hasFirstInstallBefore(current, now));
            try (OutputStream out = new FileOutputStream(info, false)) {
                out.write(current.toString().getBytes("UTF-8"));
            }
        } catch (Exception e) {
            Log.w("OpenRPEN", "install info", e);
        }
    }

    /**
     * A missing or non-numeric firstInstallAt gives false instead of throwing.
     */
    private static boolean hasFirstInstallBefore(JSONObject current, long now) {
        try {
            return current.getLong("firstInstallAt") < now - 5000;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * If a step fails, the failure is logged and the fields already put are returned. Putting a
     * null value removes the key in org.json, so "install" is absent when no readable record
     * exists.
     */
    JSONObject info() {
        JSONObject o = new JSONObject();
        try {
            o.put("mode", mode());
            o.put("preferred", preferred());
            o.put("granted", granted(context));
            o.put("root", root().getAbsolutePath());
            o.put("publicRoot", publicRoot().getAbsolutePath());
            o.put("privateRoot", privateRoot().getAbsolutePath());
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("install", readInstallInfo());
        } catch (Exception e) {
            Log.w("OpenRPEN", "storage info", e);
        }
        return o;
    }

    /**
     * Returns null when the record is missing, unreadable or not valid JSON.
     */
    JSONObject readInstallInfo() {
        try {
            File info = new File(root(), INFO_FILE);
            if (!info.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(info)) {
                byte[] data = new byte[(int) info.length()];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n <= 0) {
                        break;
                    }
                    off += n;
                }
                return new JSONObject(new String(data, "UTF-8"));
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The path goes through resolve, so a path outside the root throws IllegalArgumentException;
     * missing parents are created and an existing file is replaced.
     */
    void write(String relative, byte[] bytes) throws Exception {
        File target = resolve(relative);
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(target, false)) {
            out.write(bytes);
        }
    }

    /**
     * Throws IllegalStateException for a missing path or a directory. The array is sized from the
     * file length.
     */
    byte[] read(String relative) throws Exception {
        File source = resolve(relative);
        if (!source.isFile()) {
            throw new IllegalStateException("文件不存在：" + relative);
        }
        try (InputStream in = new FileInputStream(source)) {
            byte[] out = new byte[(int) source.length()];
            int off = 0;
            while (off < out.length) {
                int n = in.read(out, off, out.length - off);
                if (n <= 0) {
                    break;
                }
                off += n;
            }
            return out;
        }
    }

    /**
     * Each entry carries name, a directory flag, length in bytes and modification time in
     * milliseconds. A rejected path, a missing path or a plain file all give an empty array, since
     * listFiles returns null and errors are swallowed.
     */
    JSONArray list(String relative) {
        JSONArray items = new JSONArray();
        try {
            File dir = resolve(relative);
            File[] children = dir.listFiles();
            if (children == null) {
                return items;
            }
            for (File c : children) {
                JSONObject item = new JSONObject();
                item.put("name", c.getName());
                item.put("dir", c.isDirectory());
                item.put("bytes", c.length());
                item.put("modified", c.lastModified());
                items.put(item);
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * Recursive. A rejected path gives false, and "" resolves to the root, so deleting "" removes
     * the whole root.
     */
    boolean delete(String relative) {
        try {
            return deleteTree(resolve(relative));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Children are removed first, since File.delete fails on a non-empty directory. Child failures
     * are ignored, so a leftover child makes the final delete return false.
     */
    private static boolean deleteTree(File target) {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteTree(c);
                }
            }
        }
        return target.delete();
    }
}
