package com.zenvorio.picvoice.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * File path lookups and copies of bundled files into the PicVoice cache folder. Errors are logged
 * and give null.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Returns the file path behind a file Uri, or the MediaStore DATA column of a content Uri when
     * it names an existing file. Document Uris and anything else give null.
     */
    public static String getRealPath(Context pContext, Uri pUri) {
        if (pUri == null) {
            return null;
        }
        String scheme = pUri.getScheme();
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            return pUri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try {
            if (DocumentsContract.isDocumentUri(pContext, pUri)) {
                return null;
            }
            try (Cursor cursor = pContext.getContentResolver().query(pUri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    String path = column >= 0 ? cursor.getString(column) : null;
                    if (path != null && new File(path).isFile()) {
                        return path;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "No path for " + pUri, e);
        }
        return null;
    }

    /**
     * Copies a raw resource byte for byte into the cache folder and returns the file's absolute
     * path, or null on failure.
     */
    public static String resourceToFile(Context pContext, int pResId, String pFileName) {
        try (InputStream in = pContext.getResources().openRawResource(pResId)) {
            return copyToFile(pContext, in, pFileName);
        } catch (Exception e) {
            Log.e(TAG, "Could not copy resource to " + pFileName, e);
            return null;
        }
    }

    /**
     * Copies an asset into the cache folder under the same name and returns the file's absolute
     * path, or null on failure.
     */
    public static String getFileFromAssets(Context pContext, String pName) {
        try (InputStream in = pContext.getAssets().open(pName)) {
            return copyToFile(pContext, in, pName);
        } catch (Exception e) {
            Log.e(TAG, "Could not copy asset " + pName, e);
            return null;
        }
    }

    /**
     * Writes to a temporary file first and renames it, so a command already reading the file
     * never sees it half written.
     */
    private static String copyToFile(Context pContext, InputStream pIn, String pFileName) throws IOException {
        File dir = ImageUtil.getDirectory(pContext);
        File file = new File(dir, pFileName);
        File temp = File.createTempFile("tmp_" + pFileName, ".tmp", dir);
        ImageUtil.copyInputStreamToFile(pIn, temp);
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Could not rename " + temp + " to " + file);
        }
        return file.getAbsolutePath();
    }
}
