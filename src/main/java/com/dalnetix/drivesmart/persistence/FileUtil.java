/*
 * Locates the app's storage folders, a public folder on external storage and private folders for
 * user, trip and app data, and saves, loads and deletes files in them. The user's profile image is
 * cached as a Bitmap decoded from its file, and every path that changes that file reloads the
 * cache through resetUserImageBitmap. A new profile image is first written to a temporary file by
 * saveTempUserImage and replaces the real one only when confirmSaveUserImage is called afterwards.
 */
package com.dalnetix.drivesmart.persistence;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsFile;
import com.dalnetix.drivesmart.util.UtilsProfileImage;

import java.io.File;
import java.util.Properties;

public class FileUtil implements Constants {

    private static final String TAG = FileUtil.class.getSimpleName();
    /**
     * Cached public folder; getPublicDir rebuilds it when it is unset or no longer exists on disk.
     */
    private static File publicDir;
    private static Bitmap userImageBitmap;

    public static File getPublicDir() {
        if (publicDir == null || !publicDir.exists()) {
            Context context = Application.getContext();
            // Local app name
            String appName = context.getString(context.getApplicationInfo().labelRes);
            // Public dir named after the app in external storage
            publicDir = new File(Environment.getExternalStorageDirectory()
                    + File.separator + appName + File.separator);
            // mkdirs also creates any missing parent folders.
            publicDir.mkdirs();
        }
        return publicDir;
    }

    private static File getPrivateDir(String name) {
        ContextWrapper context = new ContextWrapper(Application.getContext());
        // getDir creates the named private folder when it does not exist yet, so the user, trips
        // and app folders exist once requested.
        return context.getDir(name, Context.MODE_PRIVATE);
    }

    public static File getUserDir() {
        return getPrivateDir("user");
    }

    public static File getUserFile(String name) {
        return new File(getUserDir(), name);
    }

    public static File getTripsDir() {
        return getPrivateDir("trips");
    }

    public static File getTripsFile(String name) {
        return new File(getTripsDir(), name);
    }

    public static File getAppDir() {
        return getPrivateDir("appdata");
    }

    public static File getAppFile(String name) {
        return new File(getAppDir(), name);
    }

    public static File getUserImageFile() {
        return new File(getUserDir(), "userImage.png");
    }

    /**
     * The temporary image lives in the private user folder, beside the image it replaces.
     */
    public static File getUserImageTempFile() {
        return new File(getUserDir(), "userImage_tmp");
    }

    /**
     * Decodes lazily; while no image file exists the cache stays null and each call tries to
     * decode again.
     */
    public static Bitmap getUserImageBitmap() {
        if (userImageBitmap == null) {
            resetUserImageBitmap();
        }
        return userImageBitmap;
    }

    /**
     * The old Bitmap is recycled before reloading, so a Bitmap returned earlier must not be drawn
     * after a save, confirm or delete of the user files.
     */
    private static void resetUserImageBitmap() {
        if (userImageBitmap != null) {
            userImageBitmap.recycle();
            userImageBitmap = null;
        }
        if (getUserImageFile().exists()) {
            userImageBitmap = BitmapFactory.decodeFile(getUserImageFile().getPath());
        }
    }

    public static void saveUserImage(byte[] data) {
        try {
            File file = getUserImageFile();
            UtilsFile.saveBytesToFile(data, file);
            // Exceptions from writing or decoding are logged and not rethrown, so the caller gets
            // no sign of failure.
            resetUserImageBitmap();
        } catch (Exception e) {
            Log.e(TAG, "Error saving user image", e);
        }
    }

    public static Uri saveImage(byte[] data, String name) {
        File file = getAppFile(name);
        return UtilsFile.saveBytesToFile(data, file);
    }

    /**
     * Returns the processed Bitmap, or null when processing throws; if only the file write fails,
     * the Bitmap is still returned and the error is logged with the source path.
     */
    public static Bitmap saveTempUserImage(Uri sourceImage, boolean isCamera) {
        Bitmap image = null;
        try {

            image = UtilsProfileImage.processBitmap(sourceImage, isCamera);
            File file = getUserImageTempFile();
            UtilsFile.saveBitmapToFile(image, file);

        } catch (Exception e) {
            AdTracker.logError(e, sourceImage.getPath());
        }
        return image;
    }

    public static void confirmSaveUserImage() {
        File tempFile = getUserImageTempFile();
        // Without an earlier saveTempUserImage there is no temp file and nothing changes;
        // otherwise the temp copy replaces the user image, is removed, and the cache is reloaded.
        if (tempFile.exists()) {
            UtilsFile.copyFileToFile(tempFile, getUserImageFile());
            tempFile.delete();
            resetUserImageBitmap();
        }
    }

    /**
     * Copies a private file into getPublicDir()/dirName, the same subfolder that deleteTempFiles
     * later removes.
     */
    public static File tempFileFromPrivateFile(String dirName, File file) {
        File dir = new File(getPublicDir(), dirName);
        return UtilsFile.copyFileToDir(file, dir);
    }

    public static Properties loadProperties(String fileName) {
        File file = getAppFile(fileName);
        return UtilsFile.loadProperties(file);
    }

    public static void saveProperties(Properties props, String fileName) {
        File file = getAppFile(fileName);
        UtilsFile.saveProperties(props, file);
    }

    public static void deleteTempFiles(String dirName) {
        UtilsFile.deleteDir(new File(getPublicDir(), dirName));
    }

    /**
     * Removes the public folder and the private user folder; the reset then recycles the cached
     * Bitmap and, with the file gone, leaves it null, and getPublicDir recreates the public folder
     * on its next call.
     */
    public static void deleteAllUserFiles() {
        UtilsFile.deleteDir(getPublicDir());
        UtilsFile.deleteDir(getUserDir());
        resetUserImageBitmap();
    }

}
