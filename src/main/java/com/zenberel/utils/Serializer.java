/*
 * Wraps Java object serialization to byte arrays and to files in the application's files
 * directory. The in-memory methods turn failures into the unchecked SerializationException, while
 * the file methods log failures and carry on, with restoring returning null. Files are named
 * through getStorageFile, so serializeToFile and restoreFromFile pair up only when given the same
 * name.
 */
package com.zenberel.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import net.valtanor.facemeanimations.MApplication;

public abstract class Serializer {
	
	/**
	 * Unchecked, so callers of serialize and deserialize need no throws clause.
	 */
	public static class SerializationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public SerializationException(Throwable throwable) {
			super(throwable);
		}
	};
	
	public static byte[] serialize(Serializable object) {
		try {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    ObjectOutput out = new ObjectOutputStream(bos);
		    out.writeObject(object);
		    byte[] result = bos.toByteArray();
		    out.close();
		    bos.close();
		    return result;
		}
		catch (Exception e) {
			throw new SerializationException(e);
		}
	}
	
	public static <T extends Serializable> T deserialize(byte[] object) {
		try {
		    ByteArrayInputStream bis = new ByteArrayInputStream(object);
		    ObjectInput in = new ObjectInputStream(bis);
		    // The cast is erased at runtime, so a stored object of the wrong type fails with
		    // ClassCastException at the caller's assignment, not inside this try.
		    @SuppressWarnings("unchecked")
			T result = (T)in.readObject();
		    bis.close();
		    in.close();
		    return result;
		}
		catch (Exception e) {
			throw new SerializationException(e);
		}
	}
	
	private static File getStorageFile(String filename) {
		File dir = MApplication.getInstance().getFilesDir();
		// e.g. "settings" maps to "settings.data" in the files directory.
		return new File(dir, filename + ".data");
	}
	
	public static void serializeToFile(Serializable object, String filename) {	
		// A null object removes the stored file, so a later restoreFromFile returns null.
		if (object == null) {
			getStorageFile(filename).delete();
			return;
		}
		
        OutputStream buffer = null;
        ObjectOutputStream output = null;
        
        try  {
            buffer = new BufferedOutputStream(new FileOutputStream(getStorageFile(filename)));
            output = new ObjectOutputStream(buffer);
            output.writeObject(object);
        }  
        catch(IOException ex){
        	if (Log.LOG_ENABLED) {
        		Log.e("Cannot serialize object: " + filename);
        		ex.printStackTrace();
        	}
        }
        finally {
        	try {
        		if (buffer != null) buffer.close();
        		if (output != null) output.close();
        	}
        	catch (IOException ex) {
        		// eat
        	}
        }
	}
	
	public static Serializable restoreFromFile(String filename) {
		File sourceFile = getStorageFile(filename);
		
		// A missing file and any read or class failure both give null.
		if (!sourceFile.exists()) {
			return null;
		}
		
        InputStream buffer = null;
        ObjectInputStream input = null;
        Serializable result = null;
        
        try {
	        buffer = new BufferedInputStream(new FileInputStream(sourceFile));
	        input = new ObjectInputStream(buffer);        
			
	        // Any Serializable type can come back; callers cast the result themselves.
	        result = (Serializable)input.readObject();
	    } 
		catch (Exception ex) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot restore serialized object: " + filename);
	        	ex.printStackTrace();
			}
	    }
		finally {
        	try {
        		if (buffer != null) buffer.close();
        		if (input != null) input.close();
        	}
        	catch (IOException ex) {
        		// eat
        	}
        }
        
        return result;
	}
}
