/*
 * Static helpers that read, write, copy and delete files, properties and images in app storage.
 * The read, write and copy helpers, apart from copyFile, catch exceptions and log them, then
 * return null or nothing instead of throwing. copyFile lets IOException through and closes both
 * streams itself. getFile and getFolder build paths of the form files dir / app label / folder and
 * create the folders. getImageFile picks external or private storage, and getURIFromBitmap writes
 * a PNG into the file it returns.
 */
package com.dalnetix.drivesmart.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.dalnetix.drivesmart.Application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

public class UtilsFile {

    private static final String TAG = UtilsFile.class.getSimpleName();

    public static void addTextToFile(File file, String text) {
        // Opens in append mode only when the file already exists; otherwise a new file is created.
        // try-with-resources closes the writer even if append fails.
        try (FileWriter fw = new FileWriter(file, file.exists())) {
            fw.append(text);
        } catch (Exception e) {
            Log.e(TAG, "Error writing to file", e);
        }
    }

    /**
     * readLine strips the line terminators, so every line, the last one included, comes back
     * ending in a single "\n". The reader uses the platform default charset. The result is null if
     * the file is missing or reading fails.
     */
    public static String getStringFromFile(File file) {
        String output = null;

        if (!file.exists()) {
            Log.d(TAG, "File not found");
        } else {
            try (FileInputStream is = new FileInputStream(file)) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;

                while((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                output = sb.toString();

            } catch (Exception e) {
                Log.e(TAG, "Error reading from file", e);
            }
        }
        return output;
    }

    /**
     * Deletes children before their parent, because File.delete fails on a non-empty directory. It
     * also works on a plain file, and delete results are ignored.
     */
    public static void deleteDir(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Copies in 1024-byte chunks, then closes both streams, so the caller must not use them
     * afterwards.
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = inputStream.read(buffer)) != -1){
	      outputStream.write(buffer, 0, read);
	    }
	    inputStream.close();

	    // write the output file
	    outputStream.flush();
	    outputStream.close();
	 }

    /**
     * Returns the destination, which keeps the source's name, or null when the source is missing.
     * The File is returned even if the copy failed, because copyFileToFile only logs errors.
     */
    public static File copyFileToDir(File from, File directory) {
        File dest = null;

        if (!from.exists()) {

        } else {
            String filename = from.getName();
            dest = new File(directory, filename);

            copyFileToFile(from, dest);
        }
        return dest;
    }

    public static void copyFileToFile(File from, File to) {
        if (!from.exists()) {

        } else {
            // Missing parent directories are created before the output stream is opened. A missing
            // source makes the method do nothing, silently.
            if (!to.getParentFile().exists()) {
                to.getParentFile().mkdirs();
            }
            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(to)) {

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error copying file", e);
            }
        }
    }

    /**
     * Returns null when the file is missing or loading fails. Properties.load with an InputStream
     * reads the file as ISO-8859-1.
     */
    public static Properties loadProperties(File file) {
        Properties properties = null;

        if (!file.exists()) {
            Log.w(TAG, "Properties file not found");
        } else {
            try {
                properties = new Properties();
                InputStream inputStream = new FileInputStream(file);
                properties.load(inputStream);
                inputStream.close();
            } catch (Exception e) {
                Log.e(TAG, "Failed to open properties file", e);
                // Reset so that a partly loaded object is never returned.
                properties = null;
            }
        }
        return properties;

    }

    /**
     * Replaces any existing content of the file.
     */
    public static void saveProperties(Properties properties, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            properties.store(out, null);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Error saving properties file", e);
        }
    }

    public static void saveBitmapToFile(Bitmap icon, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless and ignores the quality argument, so 0 does not lower image quality.
            icon.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "Error saving image", e);
        }
    }

    public static Uri saveBytesToFile(byte[] bytes, File file) {
        Uri uri = null;
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            // The Uri is set only after the bytes were written and the stream closed; any failure
            // leaves it null.
            uri = Uri.fromFile(file);
        } catch (Exception e) {
            Log.e(TAG, "Error saving bytes", e);
        }
        return uri;
    }

    /**
     * getImageFile returns a file named imageName, and the bitmap is written into it.
     * The Uri is returned even if writing failed; it is null only when getImageFile fails.
     */
    public static Uri getURIFromBitmap(Bitmap bitmapImage, String imageName) {

        // Uses the application context, so this can be called without an Activity.
        File imageFile =  UtilsFile.getImageFile(Application.getContext(), imageName);
        Uri uri = null;
        if (imageFile != null) {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(imageFile);
                bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            uri=Uri.fromFile(imageFile);
        }


        return uri;
    }

    /**
     * Uses the app's external files directory when external storage is mounted, otherwise the
     * private "Drive Images" directory. A missing file is created empty; an existing one is left
     * as it is. An IOException makes the method return null.
     */
    public static File getImageFile(Context context, String imageName) {
        File file = null;

        try
        {
            boolean isSDCARDMounted;

            isSDCARDMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);



            if(isSDCARDMounted)
            {
                file =  new File(context.getExternalFilesDir(null).getAbsolutePath(), imageName);
            }
            else
            {
                ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                file =  new File(cw.getDir("Drive Images", Context.MODE_PRIVATE), imageName); //app local storage directory
            }
            if(!file.exists())
            {
                file.createNewFile();
            }

            file.setWritable(true);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            file = null;
        }

        return file;
    }

    /**
     * Removes everything inside the directory but keeps the directory itself. Unlike deleteDir, it
     * does nothing when the path is missing or is not a directory.
     */
    public static void emptyDir(File f) {
        if (f.exists() && f.isDirectory()) {
            for (String child: f.list()) {
                deleteDir(new File(f, child));
            }
        }
    }

    /**
     * The path is files dir / app label / folderName / fileName. The folder is created here, but
     * the file is not. The label is read as a string resource, so its value in the current locale
     * becomes part of the path.
     */
    public static File getFile(String folderName, String fileName) {
        Context context = Application.getContext();
        String appName = context.getString(context.getApplicationInfo().labelRes);

        File folder = new File(context.getFilesDir() + File.separator + appName + File.separator + folderName + File.separator);
        folder.mkdirs();
        return new File(folder, fileName);
    }

    /**
     * Same path rule as getFile, returning the created folder itself.
     */
    public static File getFolder(String folderName) {
        Context context = Application.getContext();
        String appName = context.getString(context.getApplicationInfo().labelRes);
        File folder = new File(context.getFilesDir() + File.separator + appName + File.separator + folderName + File.separator);
        folder.mkdirs();
        return folder;
    }
}
