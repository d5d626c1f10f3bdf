/*
 * Chooses a folder for saved images and writes bitmaps there as JPEG files. getDcimDir prefers a
 * SmeetH folder under the external DCIM directory and falls back to getFilesDir when that folder
 * cannot be created. Both results are cached in public static fields, so later calls reuse the
 * first successful path. saveBitmapToDefault always writes to the same file name, so each save
 * replaces the previous image.
 */
package com.cysavo.smeeth.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtil {

    /**
     * Read once, when the class loads.
     */
    public static final File externalDir = Environment.getExternalStorageDirectory();


	public static String filesDirPath = null;
	public static String dcimDirPath = null;
	private static String folderName = "SmeetH";

	public static String getDefaultDir(){
		return getDcimDir(null);
	}

	public static String getDcimDir(Context context) {
		// Resolution happens only while the cache is null. If the fallback also yields null, the
		// cache stays null and the next call tries again.
		if(dcimDirPath == null) {
			dcimDirPath = externalDir.getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/" + folderName;
			File dir = new File(dcimDirPath);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					// getDefaultDir passes a null context, so this fallback returns a files path
					// only if an earlier call with a context cached one; otherwise it returns
					// null.
					dcimDirPath = getFilesDir(context, true);
				}
			}
		}
		return dcimDirPath;
	}

	public static String getFilesDir(Context context, boolean isChmodRequired) {
		// Returns the cached path, or null when there is no context to resolve one.
		if (context == null || filesDirPath != null) {
			return filesDirPath;
		} else {
			String filesPath = context.getFilesDir() + "/" + folderName;
			File dir = new File(filesPath);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					return null;
				} else if (isChmodRequired) {
					// ownerOnly false opens read, write and execute to all users, and this applies
					// only to a folder created by this call.
					dir.setExecutable(true, false);
					dir.setReadable(true, false);
					dir.setWritable(true, false);
				}
			}
			filesDirPath = filesPath;
			return filesDirPath;
		}
	}

	public static String saveBitmapToDefault(Bitmap bmp) {
		String savePath = getDefaultDir() + "/smeeth.jpg";
		return saveBitmap(bmp, savePath);
	}

	/**
	 * Writes at JPEG quality 100 and returns savePath, or returns null if the file cannot be
	 * opened or written. Closing bos also closes fos, and the close in finally covers the paths
	 * where bos.close was never reached.
	 */
	public static String saveBitmap(Bitmap bmp, String savePath) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(savePath);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
			return savePath;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ignored) {
				}
			}
		}
		return null;
	}
}
