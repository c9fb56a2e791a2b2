/*
 * Copies each shared URI into a fresh folder named by a random token and writes one JSON item for
 * each file that copies. It registers the cached files under the token in the activity's map and
 * posts the share JSON to the UI thread through BiometricTask. A failed item is skipped, and the
 * whole share is dropped when nothing copies and text and subject are both blank.
 */
package share;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.call.BiometricTask;
import app.call.CachedFile;

import com.galrirel.app.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.io.ByteStreamsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies shared content into cache/share/<token>/ so the page can read it from
 * /__secx_share/<token>/<index>, then hands the share JSON to the UI thread.
 */
public final class ShareImportTask implements Runnable {
    public final MainActivity activity;
    public final List<Uri> uris;
    public final String text;
    public final String subject;

    public ShareImportTask(MainActivity activity, List<Uri> uris, String text, String subject) {
        this.activity = activity;
        this.uris = uris;
        this.text = text;
        this.subject = subject;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Null text and subject become "", so the JSON always carries strings and the blank check
        // below works.
        String text = this.text != null ? this.text : "";
        String subject = this.subject != null ? this.subject : "";
        try {
            // A random UUID without dashes is 32 hex characters, so separate shares never share a
            // folder.
            String token = UUID.randomUUID().toString().replace("-", "");
            File dir = new File(activity.getCacheDir(), "share/" + token);
            ContentResolver resolver = activity.getContentResolver();
            List<CachedFile> files = new ArrayList<>();
            JSONArray items = new JSONArray();
            // Null uris count as an empty list.
            int count = uris != null ? uris.size() : 0;
            for (int i = 0; i < count; i++) {
                Uri uri = uris.get(i);
                // The file is named by its position in uris, not by its index in the URL.
                File out = new File(dir, String.valueOf(i));
                try {
                    String name = displayName(resolver, uri, i);
                    String mime = resolver.getType(uri);
                    if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
                    // This runs for each item, but only the first call creates the folder.
                    dir.mkdirs();
                    try (InputStream in = resolver.openInputStream(uri)) {
                        // A null stream counts as a failure, so the catch deletes any partial
                        // file.
                        if (in == null) throw new java.io.FileNotFoundException(String.valueOf(uri));
                        try (OutputStream os = new FileOutputStream(out)) {
                            ByteStreamsKt.copyTo(in, os, 8192);
                        }
                    }
                    // The URL index is the position in the registered list, which differs from i
                    // once an earlier item has been skipped.
                    int index = files.size();
                    // Example: for uris a, b and c with b unreadable, a is file 0 with URL index
                    // 0, and c is file 2 with URL index 1, matching its place in files.
                    files.add(new CachedFile(out, name, mime));
                    JSONObject item = new JSONObject();
                    item.put("url", "https://messenger.example/__secx_share/" + token + "/" + index);
                    item.put("name", name);
                    item.put("type", mime);
                    item.put("size", out.length());
                    items.put(item);
                } catch (Throwable ignored) {
                    // An unreadable item is skipped; the rest of the share still goes through.
                    out.delete();
                }
            }
            // Failed items deleted their files, so the folder is empty and delete removes it. A
            // text-only share still goes out with an empty files array.
            if (files.isEmpty()) {
                dir.delete();
                if (text.trim().isEmpty() && subject.trim().isEmpty()) return;
            } else {
                activity.sharedItemsByToken.put(token, files);
            }
            JSONObject json = new JSONObject();
            json.put("text", text);
            json.put("subject", subject);
            json.put("files", items);
            // Any exception before this point drops the whole share silently.
            activity.runOnUiThread(new BiometricTask(activity, json.toString(), 0));
        } catch (Throwable ignored) {
        }
    }

    /** OpenableColumns.DISPLAY_NAME of uri, or "file" + index when the provider has none. */
    private static String displayName(ContentResolver resolver, Uri uri, int index) {
        String name = null;
        // A null cursor, an empty cursor or a null column leaves name null; try-with-resources
        // closes the cursor.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0);
        } catch (Throwable ignored) {
        }
        // A blank name falls back to the URI position, so the third URI becomes "file2".
        return name == null || name.trim().isEmpty() ? "file" + index : name;
    }
}
