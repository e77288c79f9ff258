package net.valtanor.facemeanimations.create;

import android.os.Environment;

import java.io.File;

import net.valtanor.facemeanimations.BaseActivity;

/**
 * Renders the chosen animation with the user's face. (Completed by the create issue.)
 */
public class RenderingActivity extends BaseActivity {
	public static File getStoragePath() {
		File dir = new File(Environment.getExternalStorageDirectory(), "FaceMe");
		dir.mkdirs();
		return dir;
	}
}
