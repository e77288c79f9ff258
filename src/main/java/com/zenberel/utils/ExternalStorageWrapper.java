/*
 * Returns the app's external files directory and caches it in a static field after the first call.
 * Later calls return that cached File whatever type they pass.
 */
package com.zenberel.utils;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

import net.valtanor.facemeanimations.MApplication;

public class ExternalStorageWrapper {
	
	private static File externalDirectory = null;
	
	@SuppressLint("NewApi")
	public static File getExternalFilesDir (String type) {
		if (externalDirectory != null) {
			return externalDirectory;
		} else {
			try {
				externalDirectory = MApplication.getContext().getExternalFilesDir(type);
			} catch (NoSuchMethodError e) {
				// older platforms lack getExternalFilesDir, build the path by hand
				File baseDirectory = Environment.getExternalStorageDirectory();
				String appDataDirPath = String.format("/Android/data/%s/files/", MApplication.getContext().getPackageName());
				// On the fallback path, the directory is built under the external storage root and
				// created with mkdirs.
				externalDirectory = new File(baseDirectory, appDataDirPath);
				externalDirectory.mkdirs();
			}
			return externalDirectory;
		}
	}
}
