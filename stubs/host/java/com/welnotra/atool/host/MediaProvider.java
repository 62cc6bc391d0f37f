package com.welnotra.atool.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in for the phone's media library (MediaStore, authority "media"; not app code).
 * Answers content://media/external/{audio,video,images,file}/media[/id] from the real files
 * under the device storage root: query with the columns the code reads, update (rename) and
 * delete. Ids are kept per path for the life of the process.
 */
public class MediaProvider extends ContentProvider {
    private static final Map<String, Long> IDS = new HashMap<>();
    private static final List<String> PATHS = new ArrayList<>();
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "_size", "duration",
            "date_added", "date_modified", "width", "height", "mime_type", "artist", "album", "bucket_display_name"};
    private static final Map<String, String> MIME = new HashMap<>();

    static {
        String[] m = {"mp3 audio/mpeg", "wav audio/x-wav", "flac audio/flac", "ogg audio/ogg", "aac audio/aac",
                "m4a audio/mp4", "amr audio/amr", "wma audio/x-ms-wma", "opus audio/opus",
                "mp4 video/mp4", "mkv video/x-matroska", "avi video/avi", "mov video/quicktime", "webm video/webm",
                "3gp video/3gpp", "flv video/x-flv", "ts video/mp2t", "wmv video/x-ms-wmv",
                "jpg image/jpeg", "jpeg image/jpeg", "png image/png", "webp image/webp", "gif image/gif", "bmp image/bmp"};
        for (String s : m) MIME.put(s.split(" ")[0], s.split(" ")[1]);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    static synchronized long idOf(String path) {
        Long id = IDS.get(path);
        if (id == null) {
            PATHS.add(path);
            id = (long) PATHS.size();
            IDS.put(path, id);
        }
        return id;
    }

    private static String kind(Uri uri) {
        List<String> seg = uri.getPathSegments();
        return seg.size() > 1 ? seg.get(1) : "file";
    }

    private static Long idIn(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        return last.matches("\\d+") ? Long.parseLong(last) : null;
    }

    private static String mime(File f) {
        String n = f.getName();
        return MIME.get(n.substring(n.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }

    private static boolean wanted(File f, String kind) {
        String mime = mime(f);
        if (mime == null) return false;
        switch (kind) {
            case "audio": return mime.startsWith("audio/");
            case "video": return mime.startsWith("video/");
            case "images": return mime.startsWith("image/");
            default: return true;
        }
    }

    private static void walk(File dir, String kind, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) walk(f, kind, out);
            else if (wanted(f, kind)) out.add(f);
        }
    }

    private static Object value(File f, String col, String kind) {
        switch (col) {
            case "_id": return idOf(f.getAbsolutePath());
            case "_data": return f.getAbsolutePath();
            case "_display_name": return f.getName();
            case "title": return f.getName().contains(".") ? f.getName().substring(0, f.getName().lastIndexOf('.')) : f.getName();
            case "_size": return f.length();
            case "date_added":
            case "date_modified": return f.lastModified() / 1000;
            case "mime_type": return mime(f);
            case "bucket_display_name": return f.getParentFile().getName();
            case "duration": return kind.equals("images") ? null : Probe.of(f.getAbsolutePath()).durationMs;
            case "width": return Probe.of(f.getAbsolutePath()).width;
            case "height": return Probe.of(f.getAbsolutePath()).height;
            default: return null;
        }
    }

    private List<File> rows(Uri uri, String selection, String[] args) {
        List<File> files = new ArrayList<>();
        walk(Host.STORAGE, kind(uri), files);
        Long id = idIn(uri);
        List<File> out = new ArrayList<>();
        for (File f : files) {
            if (id != null && idOf(f.getAbsolutePath()) != id) continue;
            if (matches(f, selection, args, kind(uri))) out.add(f);
        }
        return out;
    }

    /** Selections of the form "col op ?" joined by AND (op: =, !=, >, <, >=, <=, LIKE). */
    private static boolean matches(File f, String selection, String[] args, String kind) {
        if (selection == null || selection.trim().isEmpty()) return true;
        int arg = 0;
        for (String part : selection.split("(?i)\\s+AND\\s+")) {
            String[] t = part.trim().replaceAll("[()]", "").split("\\s*(?i)(>=|<=|!=|=|>|<|\\sLIKE\\s)\\s*", 2);
            String op = part.replaceAll("(?i).*?(>=|<=|!=|=|>|<|\\sLIKE\\s).*", "$1").trim().toUpperCase(Locale.ROOT);
            if (t.length < 2) continue;
            String want = t[1].equals("?") && args != null && arg < args.length ? args[arg++] : t[1].replace("'", "");
            Object v = value(f, t[0].trim(), kind);
            String have = v == null ? "" : v.toString();
            boolean ok;
            if (op.equals("LIKE")) {
                ok = have.toLowerCase(Locale.ROOT).matches(want.toLowerCase(Locale.ROOT)
                        .replace(".", "\\.").replace("%", ".*").replace("_", "."));
            } else if (op.equals("=") || op.equals("!=")) {
                ok = have.equals(want) == op.equals("=");
            } else {
                double a = Double.parseDouble(have.isEmpty() ? "0" : have), b = Double.parseDouble(want);
                ok = op.equals(">") ? a > b : op.equals("<") ? a < b : op.equals(">=") ? a >= b : a <= b;
            }
            if (!ok) return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String kind = kind(uri);
        List<File> files = rows(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String[] s = sortOrder.trim().split("\\s+");
            Comparator<File> c = Comparator.comparing(f -> {
                Object v = value(f, s[0], kind);
                return v instanceof Number ? String.format(Locale.ROOT, "%020d", ((Number) v).longValue()) : String.valueOf(v);
            });
            files.sort(s.length > 1 && s[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
        }
        String[] cols = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(cols);
        for (File f : files) {
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = value(f, cols[i], kind);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = 0;
        for (File f : rows(uri, selection, selectionArgs)) {
            File to = values.containsKey("_data") ? new File(values.getAsString("_data"))
                    : values.containsKey("_display_name") ? new File(f.getParentFile(), values.getAsString("_display_name")) : null;
            if (to != null && !to.equals(f) && f.renameTo(to)) {
                synchronized (MediaProvider.class) {
                    IDS.put(to.getAbsolutePath(), IDS.remove(f.getAbsolutePath()));
                }
                n++;
            }
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = 0;
        for (File f : rows(uri, selection, selectionArgs)) if (f.delete()) n++;
        return n;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values == null ? null : values.getAsString("_data");
        return path == null ? null : Uri.withAppendedPath(uri, String.valueOf(idOf(path)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
