/*
 * Produces a per-installation identifier that stays the same across launches. The first call to id
 * writes the identifier to a file in the application's files directory if none exists, then reads
 * it back and caches it in memory for later calls. The stored value is prefixed by its source: a
 * name-based UUID of the Android ID, of the telephony device ID, or a random UUID.
 */
package com.zenberel.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

import net.valtanor.facemeanimations.MApplication;

public class UDID {
	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;
	
	/**
	 * Synchronized so concurrent first calls cannot both create and write the file.
	 */
	public synchronized static String id() {
		if (sID == null) {  
		    File installation = new File(MApplication.getInstance().getFilesDir(), INSTALLATION);
		    try {
		        if (!installation.exists()) {
		            writeInstallationFile(installation);
		        }
		        sID = readInstallationFile(installation);
		    } catch (Exception e) {
		        throw new RuntimeException(e);
		    }
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
	    RandomAccessFile f = new RandomAccessFile(installation, "r");
	    byte[] bytes = new byte[(int) f.length()];
	    f.readFully(bytes);
	    f.close();
	    // The file holds exactly the text written by writeInstallationFile, so its whole content
	    // is the identifier.
	    return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
	    String id = null; 
	    
	    try {
	    	String androidId = Settings.Secure.getString(MApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
	    	// Ignore a known invalid Android ID and fall back to the device ID
	    	if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
	    		// nameUUIDFromBytes is deterministic, so the same Android ID always gives the same
	    		// UUID.
	    		id = "androidid|" + UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
	    	}
	    	else {
	    		TelephonyManager tm = (TelephonyManager)MApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	    		String imeiId = tm.getDeviceId();
	    		if (imeiId != null) {
	    			id = "androidimei|" + UUID.nameUUIDFromBytes(imeiId.getBytes("utf8")).toString();
	    		}
	    	}
	    } catch (Exception e) {
	    }
	   
	    // Reached when both lookups gave nothing or threw; the random UUID then lasts only as long
	    // as the file.
	    if (id == null) {
	    	id = "androidguid|" + UUID.randomUUID().toString();	
	    }
	    
	    Log.d("UDID", "Device udid is " + id);
	    FileOutputStream out = new FileOutputStream(installation);
	    out.write(id.getBytes());
	    out.close();
	}
}
