package com.bravara.uniapp.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the file that an activity was opened with, and hands files on to other apps.
 */
public class ShareUtil {

    /**
     * Copies the SEND intent's stream into the external files directory under its name. Returns
     * the copy's absolute path and the file name, or an empty list when the action is not SEND,
     * there is no EXTRA_STREAM, the stream is private to this app, or copying fails.
     */
    public static List<String> readFileFromShare(Activity activity) {
        List<String> res = new ArrayList<>();
        Intent intent = activity.getIntent();
        // A null action also fails this check, so a plain launch returns an empty list.
        if (!Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())) {
            return res;
        }
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without this check, a share naming this app's own provider or data folder would copy
        // private files out to external storage.
        if (uri == null || isPrivate(activity, uri)) {
            return res;
        }
        // Only the last name is kept, so the copy always lands directly in the external files
        // directory, whatever folders the source path had.
        String fileName = new File(getRealPathFromURI(activity, uri)).getName();
        File file = new File(activity.getExternalFilesDir(null), fileName);
        try (InputStream inputStream = activity.getContentResolver().openInputStream(uri)) {
            // A later share with the same name overwrites the earlier copy.
            Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return res;
        }
        res.add(file.getAbsolutePath());
        res.add(fileName);
        return res;
    }

    /**
     * Whether a shared stream comes from this app's own content providers, or is a file in its
     * private data folder; such a stream is not copied out.
     */
    public static boolean isPrivate(Context context, Uri uri) {
        // String.valueOf turns the missing authority of a file: URI into the string "null" for the
        // lookup.
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(String.valueOf(uri.getAuthority()), 0);
        try {
            // && binds tighter than ||, so there are two alternatives. Canonical paths resolve
            // ".." and links. The added separator keeps a sibling such as "/data/app10" from
            // matching the data folder "/data/app1".
            return provider != null && context.getPackageName().equals(provider.packageName)
                    || "file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(context.getDataDir().getCanonicalPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as private, so nothing is copied.
            return true;
        }
    }

    // The "_data" column of the first row, else the URI's own path.
    private static String getRealPathFromURI(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex("_data");
                // getColumnIndex gives -1 when the provider has no "_data" column.
                if (idx >= 0 && cursor.getString(idx) != null) {
                    return cursor.getString(idx);
                }
            }
        }
        // This path is used for file: URIs and for providers that have no usable "_data" value.
        return uri.getPath();
    }

    /**
     * Starts ACTION_SEND of the file for WeChat's share screen, for packetName, or else through
     * the system chooser. Returns 1 when started, 0 when the file does not exist and -1 when the
     * target app is not installed.
     */
    public static int shareFile(Context context, String packetName, String filePath, boolean wxShare) {
        // A directory also yields 0.
        if (TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            return 0;
        }
        File file = new File(filePath);
        // The authority must match the FileProvider declared as package name + ".fileprovider".
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        // Uri.fromFile escapes the path first, so a name with spaces still yields its extension.
        // For example, "photo.png" gives "png" and then "image/png".
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // NEW_TASK lets a non-activity context start the intent. The read grant lets the receiver
        // open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (wxShare) {
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        } else if (!TextUtils.isEmpty(packetName)) {
            intent.setPackage(packetName);
        } else {
            // The chooser path returns 1 without checking that any app can take the intent.
            context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return 1;
        }
        // Starting an intent with no matching activity would throw ActivityNotFoundException, so
        // it is resolved first.
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return -1;
        }
        context.startActivity(intent);
        return 1;
    }
}
