/*
 * Fetches one image per task on a background thread, buffers the whole body, and saves it with
 * FileUtil under a name built from the URL. getFile builds the same name, so readers can find the
 * file later without the task. Failures are logged, and nothing is saved when the response is not
 * 200 or reading fails.
 */
package com.dalnetix.drivesmart.util;

import android.os.AsyncTask;
import android.util.Log;

import com.dalnetix.drivesmart.Config;
import com.dalnetix.drivesmart.persistence.FileUtil;
import com.dalnetix.drivesmart.security.SSLSocketHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Downloads an image in the background and keeps it in the app's files under a name made from its
 * URL (getFile gives that file). In prod, https images go through the pinned socket factory.
 */
public class ImageDownloader extends AsyncTask<String, Void, Void> {

	private static final String TAG = ImageDownloader.class.getSimpleName();

	public void download(String url) {
		// An AsyncTask runs only once, so each download needs a new ImageDownloader; calling
		// download a second time throws IllegalStateException.
		execute(url);
	}

	public static File getFile(String url) {
		return FileUtil.getAppFile(getFileName(url));
	}

	private static String getFileName(String url) {
		// hashCode may be negative, and toHexString then prints its two's complement: a hash of 97
		// gives "image_61" and a hash of -1 gives "image_ffffffff".
		return "image_" + Integer.toHexString(url.hashCode());
	}

	@Override
	protected Void doInBackground(String... urls) {
		String url = urls[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Outside prod, https connections keep the default socket factory.
			if (connection instanceof HttpsURLConnection && Config.ENVIRONMENT_PROD) {
				((HttpsURLConnection) connection).setSSLSocketFactory(SSLSocketHelper.newSslSocketFactoryImagesDownloader());
			}
			try {
				// Any status other than 200, including a redirect the connection did not follow,
				// is logged and skipped.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.w(TAG, url + ": " + connection.getResponseCode());
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				// Because saving happens only after the whole body is read, a transfer that breaks
				// midway never reaches saveImage.
				FileUtil.saveImage(out.toByteArray(), getFileName(url));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error downloading " + url, e);
		}
		return null;
	}
}
