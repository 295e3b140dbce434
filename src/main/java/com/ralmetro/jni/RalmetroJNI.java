/*
 * Provides two static helpers: one resolves the external storage root and the other copies an
 * asset path into the app's private files directory. deepFile walks asset folders recursively
 * through AssetManager.list, which returns an empty array for a plain file. Every file is written
 * flat into the files directory under its last name segment, so same-named files from different
 * folders overwrite each other. Failures are printed or silently dropped, so callers get no signal
 * that a copy failed.
 */
package com.ralmetro.jni;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RalmetroJNI {

	public static String getStoragePath() {
		String sdcardPath = "/";
		String status = Environment.getExternalStorageState();
		// When storage is not mounted the filesystem root "/" is returned instead of a storage
		// path.
		if (!status.equals(Environment.MEDIA_MOUNTED)) {
			return "/";
		} else {
			File file = Environment.getExternalStorageDirectory();
			sdcardPath = file.getPath();
			// The trailing slash lets callers append a file name directly.
			sdcardPath = sdcardPath + "/";
		}
		return sdcardPath;
	}

	// copy asset files to the app's files directory
	public static void deepFile(Context context, String filepath) {

		String appDir = context.getFilesDir().toString();
		StringBuilder path = new StringBuilder(appDir);
        int BUFFER_SIZE = 1024;
        
		try {
			String temp = filepath;
			String[] filenames = context.getAssets().list(filepath);
			if (filenames.length > 0) {
				// if the parameter is folder,deepFile it.
				for (String filename : filenames) {
					// temp grows by one segment for the recursive call and is trimmed back
					// afterwards, so each sibling is appended to the parent path, e.g. "a" becomes
					// "a/b", then "a" again before "a/c".
					temp = temp + "/" + filename; 
					deepFile(context, temp);
					temp = temp.substring(0, temp.lastIndexOf('/'));
				}
			} else {
                // if the parameter is file, only its last path segment is
                // kept (sub-folders are not recreated), copy it to path :
                // /data/data/.../files/ .
				if (filepath.contains("/")) {
					// The substring starts at the last slash and keeps it, e.g. "fonts/x.ttf"
					// yields "/x.ttf".
					path.append(filepath.substring(filepath.lastIndexOf("/")));
				} else {
					path.append("/");
					path.append(filepath);
				}
				InputStream is = context.getAssets().open(filepath);
				FileOutputStream fos = new FileOutputStream(
						new File(path.toString()));
				byte[] buffer = new byte[BUFFER_SIZE];
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while (true) {
					int len = is.read(buffer);

					if (len == -1) {
						break;
					}
					fos.write(buffer, 0, len);
				}
				is.close();
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		} catch (Error e) {
		}
	}
}
