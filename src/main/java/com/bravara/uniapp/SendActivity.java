/*
 * Takes content shared in with a SEND intent, copies it into the app's external files directory,
 * then starts the entry activity named by a ComponentName. The copy runs synchronously in onCreate
 * before that activity starts; the file name comes from getRealPathFromURI, while the bytes are
 * read from the content URI itself.
 */
package com.bravara.uniapp;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bravara.uniapp.share.ShareUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SendActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readFileFromShare();
        // The boolean from readFileFromShare is not checked, so the entry activity starts even
        // when nothing was copied.
        ComponentName componentName = new ComponentName(this, "io.dcloud.PandoraEntryActivity");
        Intent intent = new Intent();
        intent.setComponent(componentName);
        startActivity(intent);
    }

    /**
     * Returns false when the action is not SEND, when there is no EXTRA_STREAM, when the stream is
     * private to this app, or when copying throws an IOException. Returns true only after the whole
     * stream has been written.
     */
    public boolean readFileFromShare() {
        Intent intent = getIntent();
        // Calling equalsIgnoreCase on the constant turns a null action into false instead of
        // throwing.
        if (!Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())) {
            return false;
        }
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null || ShareUtil.isPrivate(this, uri)) {
            return false;
        }
        String filePath = getRealPathFromURI(uri);
        Log.e("UUUUD", filePath);
        // Only the last path segment is kept, so "/storage/emulated/0/Download/a.pdf" becomes
        // "a.pdf"; an existing file of that name is truncated and overwritten.
        String fileName = new File(filePath).getName();
        // Copy the shared content into the app's external files directory
        File file = new File(getExternalFilesDir(null).getPath() + File.separator + fileName);
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            // A 2500-byte stream is written as 1024, 1024 and 452 bytes before read returns -1;
            // try-with-resources closes both streams on success or error.
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
            out.flush();
            Log.e("UUUUD", file.getAbsolutePath());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads "_data" from the first row of a query over all columns, falling back to the URI's own
     * path when the cursor is null or empty, the column is missing, or the value is null.
     */
    private String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        }
        String path = null;
        if (cursor.moveToFirst()) {
            int idx = cursor.getColumnIndex("_data");
            if (idx >= 0) {
                path = cursor.getString(idx);
            }
        }
        cursor.close();
        return path != null ? path : contentUri.getPath();
    }
}
