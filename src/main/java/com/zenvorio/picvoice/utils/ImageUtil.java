/*
 * Creates timestamped files in the app cache, app external files or public Pictures folders,
 * scales images to fit given bounds, and copies content or downloaded data into new cache files.
 * The copy helpers (resizeBitmapFitXY, getRealPathFromAudioURI, downloadFile) all get their target
 * from newInternalStorageFile, which writes into the folder returned by getDirectory. deleteFile
 * removes a file only when its parent folder is one of these app folders. The duration helpers
 * share the caps from getMaxTime, and formatSeconds turns seconds into clock text.
 */
package com.zenvorio.picvoice.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for files in the app cache and external storage, bitmap resizing, URI copying and
 * duration capping and formatting. Every public method catches its own errors and returns null,
 * false or 0 instead of throwing.
 */
public class ImageUtil {
    /**
     * Folder name used under the cache dir, the app external files dir or the public Pictures dir;
     * deleteFile also matches parent folder names against it.
     */
    public static final String DIRECTORY = "PicVoice";

    /**
     * Caps in seconds, picked by getMaxTime; the millisecond helpers multiply them by 1000.
     */
    private static final int MAX_TIME_LITE = 300;   // 5min
    private static final int MAX_TIME = 3 * 60 * 60;  // 3h

    public static final int DESIRED_WIDTH = 1280;
    public static final int DESIRED_HEIGHT = 720;

    /**
     * Returns cacheDir/PicVoice and creates it on first use; the mkdirs result is not checked, so
     * a failed create only shows up later when a file cannot be made there.
     */
    public static File getDirectory(Context pContext) {
        File fileDir = pContext.getCacheDir();
        File result = new File(fileDir, DIRECTORY);
        if (!result.exists()) {
            result.mkdirs();
        }

        return result;
    }

    /**
     * On API 29+ the file goes to the PicVoice folder under the app's external files dir.
     */
    public static File newExternalStoragePublicDirectoryFile(Context pContext, String pPrefix, String pExt, boolean pIsTMPFolder) throws Exception {
        // The stamp runs from year to second, so two calls in the same second share a prefix;
        // createTempFile adds a random part that keeps the names distinct.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Appending the stamp also makes the prefix long enough for the three-character minimum of
        // createTempFile, even for an empty prefix.
        pPrefix += timeStamp + "_";

        File dir;
        // The temp flag picks the cache root on every API level.
        if (pIsTMPFolder) {
            dir = pContext.getCacheDir();
        } else {
            // Below API 29 the file goes to the PicVoice folder under the public Pictures
            // directory.
            if (Build.VERSION.SDK_INT >= 29)
                dir = new File(pContext.getExternalFilesDir(null) ,DIRECTORY);
            else
                dir = new File (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIRECTORY);
        }

        if (!dir.exists()) {
            dir.mkdirs();
        }


        File result;
        // If the chosen folder cannot take the file, for example when external storage is
        // unavailable, it is made in the cache root instead; a second failure is thrown to the
        // caller.
        try {
            result =  File.createTempFile(pPrefix, pExt, dir);
        } catch (Exception ex) {
            result =  File.createTempFile(pPrefix, pExt, pContext.getCacheDir());
        }

        return result;
    }

    /**
     * Same naming as the external variant but always in cacheDir/PicVoice; a failure is printed
     * and null is returned instead of thrown.
     */
    public static File newInternalStorageFile(Context pContext, String pPrefix, String pExt) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        pPrefix += timeStamp + "_";
        File result = null;

        File dir = getDirectory(pContext);
        try {
            result = File.createTempFile(pPrefix, pExt, dir);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only the fully mounted state counts, so read-only media returns false.
     */
    static boolean isMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the media scanner, by broadcast, to index the item at pUri; a null uri is ignored and
     * send failures are only printed.
     */
    public static void scanForMediaFiles(Context pContext, Uri pUri) {
        if (pUri == null) {
            return;
        }

        try {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(pUri);
            pContext.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Decodes the source, scales it to fit pWidth x pHeight, encodes it as JPEG at quality 95 into
     * a new cache file and returns that file's uri; any exception or OutOfMemoryError ends in
     * null.
     */
    public static Uri resizeBitmapFitXY(Context pContext, int pWidth, int pHeight, Uri pFile, boolean pDeleteOldFile) {
        InputStream input = null;

        try {
            Bitmap defaultBitmap = null;
            try {
                // The content resolver handles content and file uris; if opening or decoding
                // throws, the uri path is decoded as a plain file instead.
                input = pContext.getContentResolver().openInputStream(pFile);
                defaultBitmap = BitmapFactory.decodeStream(input);
            } catch (Exception ex) {
                // Fall back to reading the uri path directly
                defaultBitmap = BitmapFactory.decodeFile(pFile.getPath());
            } finally {
                if (input != null) {
                    input.close();
                }
            }

            // A source that does not decode leaves null here, which fails in the calls that follow
            // and ends in the null return.
            defaultBitmap = resize(defaultBitmap, pWidth, pHeight);


            // The whole JPEG is built in memory first and then written to the file in one call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            defaultBitmap.compress(Bitmap.CompressFormat.JPEG, 95, bos);

            // If no file could be made, the stream constructor throws and the method returns null.
            File file = newInternalStorageFile(pContext, "JPEG_", ".jpg");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bos.toByteArray());
            }

            // With pDeleteOldFile, the source is deleted once the copy is written, first as the
            // path given and then relative to the external storage root.
            if (pDeleteOldFile) {
                File uriToFile = new File(pFile.getPath());
                if (!uriToFile.exists())
                    uriToFile = new File(Environment.getExternalStorageDirectory(), pFile.getPath());

                uriToFile.delete();
            }

            return Uri.fromFile(file);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Scales to fit the bounds while keeping the source ratio: with 1280x720 a 4000x3000 image
     * becomes 960x720 and a 2560x1080 one 1280x540. A zero or negative bound
     * returns the image unscaled.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / height;
            float ratioMax = (float) maxWidth / maxHeight;

            int scaledWidth = maxWidth;
            int scaledHeight = maxHeight;
            // The wider ratio decides which side is bound: for 4000x3000 in 1280x720, 1.78 > 1.33,
            // so the height stays 720 and the width becomes 720 * 1.333. Smaller images are scaled
            // up as well, so 640x360 grows to about 1280x720.
            if (ratioMax > ratioBitmap) {
                // The int cast truncates, so a width of 959.99 becomes 959.
                scaledWidth = (int) (maxHeight * ratioBitmap);
            } else {
                scaledHeight = (int) (maxWidth / ratioBitmap);
            }

            image = Bitmap.createScaledBitmap(image, scaledWidth, scaledHeight, true);
        }

        return image;
    }

    /**
     * Reads the MediaStore DATA column of the first row for the uri; a missing column, an empty or
     * null cursor, or any other failure is printed and gives null.
     */
    public static String getRealPathFromURI(Context pContext, Uri pContentUri) {
        Cursor cursor = null;

        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = pContext.getContentResolver().query(pContentUri, proj, null, null, null);

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Copies the uri's content into a new cache file and returns its file uri, naming it from the
     * MIME type and the display name; a null uri or any failure gives null.
     */
    public static Uri getRealPathFromAudioURI(Context pContext, Uri pUri, String pType) {
        Cursor returnCursor = null;

        if (pUri != null){
            try {
                String mimeType = pType;
                String name = "";
                String ext = "";

                // For file uris the name comes from the last path segment and pType stays the MIME
                // type.
                if (pUri.toString().startsWith("file")){
                    name = pUri.getLastPathSegment();
                } else {
                    returnCursor = pContext.getContentResolver().query(pUri, null, null, null, null);

                    if (returnCursor != null) {
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        returnCursor.moveToFirst();
                        // For other uris the resolver's type replaces pType, even when it is null.
                        mimeType = pContext.getContentResolver().getType(pUri);
                        name = returnCursor.getString(nameIndex);
                    }
                }

                // indexOf > 0 skips names that start with a dot, so ".nomedia" gets no extension
                // while "song.mp3" gets ".mp3".
                if (name != null && name.indexOf(".") > 0)
                    ext = name.substring(name.lastIndexOf("."));

                // Without a usable MIME type the extension becomes the prefix, so ".mp3" turns
                // into ".MP3"; with "audio/mpeg" the prefix is "audio_" and later "AUDIO_".
                String prefix = ext;
                if (mimeType != null && mimeType.indexOf("/") > 0)
                    prefix = mimeType.substring(0, mimeType.indexOf("/")) + "_";


                // copyInputStreamToFile closes this stream.
                InputStream inputStream = pContext.getContentResolver().openInputStream(pUri);
                File file = newInternalStorageFile(pContext, prefix.toUpperCase(), ext);
                copyInputStreamToFile(inputStream, file);
                return Uri.fromFile(file);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                if (returnCursor != null)
                    returnCursor.close();
            }
        }

        return null;
    }

    /**
     * Closes both streams, even after a failed copy. A failed copy is passed on to the caller,
     * which then returns no file.
     */
    static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            // Copies in 1 KB chunks until read returns zero or less.
            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf))>0){
                out.write(buf,0,len);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }

                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches pUrl with a GET into a new cache file named from pExt, so "mp4" gives
     * "MP4_<stamp>_<random>.mp4"; an IOException gives null.
     */
    public static File downloadFile(Context pContext, String pUrl, String pExt) {
        File result = null;

        try {
            result = newInternalStorageFile(pContext, pExt.toUpperCase() + "_", "." + pExt);

            URL url = new URL(pUrl);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.connect();

            try (FileOutputStream fos = new FileOutputStream(result);
                 InputStream is = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            } finally {
                // Disconnects whether or not the copy finished.
                c.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * True when the package manager knows the package name; a NameNotFoundException gives false.
     */
    public static boolean isAppInstalled(Context pContext, String pPackageName) {
        PackageManager pm = pContext.getPackageManager();

        try {
            pm.getPackageInfo(pPackageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
        }

        return false;
    }

    /**
     * Converts milliseconds to seconds and caps them; zero or negative input gives 0. For example,
     * 400000 ms for a non-premium user gives 400 s, capped to 300.
     */
    public static double getDurationInSecondsDouble(double pMilliseconds, boolean pIsPremium) {
        double result = 0;

        if (pMilliseconds > 0) {
            result = pMilliseconds / 1000;
            if (result > getMaxTime(pIsPremium))
                result = getMaxTime(pIsPremium);
        }

        return result;
    }

    /**
     * Keeps milliseconds, truncating any fraction (12345.9 gives 12345), and caps at 300000 or
     * 10800000. A double too large for int saturates at Integer.MAX_VALUE before the cap applies.
     */
    public static int getDurationInMilliseconds(double pMilliseconds, boolean pIsPremium) {
        int result = 0;

        if (pMilliseconds > 0) {
            result = (int) pMilliseconds;
            if (result > getMaxTime(pIsPremium) * 1000)
                result = getMaxTime(pIsPremium) * 1000;
        }

        return result;
    }

    /**
     * 3725 s splits into 1 h, 2 min and 5 s and gives "01:02:05"; below an hour the hours field is
     * left out, so 65 gives "01:05".
     */
    public static String formatSeconds(int seconds){
        int hours = seconds / 3600;
        seconds = seconds - (hours * 3600);
        int minutes = seconds / 60;
        seconds = seconds - (minutes * 60);

        String result = "";
        if (hours > 0){
            if (hours < 10)
                result += "0";

            result += hours + ":";
        }

        if (minutes < 10)
            result += "0";
        result += minutes + ":";

        if (seconds < 10)
            result += "0";
        result += seconds;

        return result;
    }

    public static String formatTime(long millis){
        // Partial seconds are dropped, so 1999 ms shows as "00:01".
        int seconds = (int)(millis / 1000);
        return formatSeconds(seconds);
    }

    /**
     * Tries the uri path as given and then relative to the external storage root, and deletes only
     * when the parent folder name contains PicVoice or is exactly "cache"; the result is only
     * logged.
     */
    public static void deleteFile(Uri pUri) {
        try {
            if (pUri != null) {
                File fileToDelete = new File(pUri.getPath());
                if (!fileToDelete.exists())
                    fileToDelete = new File(Environment.getExternalStorageDirectory(), pUri.getPath());

                File parent = fileToDelete.getParentFile();
                if (parent != null &&
                        (parent.getName().contains(ImageUtil.DIRECTORY) || parent.getName().equals("cache"))) {
                    Log.d("ImageUtil", "deleted: " + fileToDelete.delete());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the whole cache dir, the dir itself included, and so also removes the PicVoice
     * folder that getDirectory uses.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth first: children go before their folder, and the first failed delete stops the walk and
     * leaves the rest in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Returns the text after the last dot, or null when there is no dot, the dot is first, or the
     * result is longer than four characters: "clip.mp4" gives "mp4", "a.jpeg" gives "jpeg" and
     * "x.backup" gives null.
     */
    public static String getExtensionOfFile(String pFilePath) {
        // Get file Extension.
        String extension = null;
        if (pFilePath != null) {
            if (pFilePath.lastIndexOf(".") > 0) {
                extension = pFilePath.substring(pFilePath.lastIndexOf(".") + 1);

                if (extension.length() > 4)
                    extension = null;
            }
        }

        return extension;
    }

    /**
     * Seconds: 10800 for premium and 300 otherwise.
     */
    public static int getMaxTime(boolean pIsPremium) {
        if (pIsPremium) {
            return MAX_TIME;
        }

        return MAX_TIME_LITE;
    }
}
