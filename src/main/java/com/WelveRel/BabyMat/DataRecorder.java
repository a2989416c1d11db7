package com.WelveRel.BabyMat;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.achartengine.AchartEngineContext;

public class DataRecorder {
	private File file;
	private FileOutputStream fout;
	public static final boolean ENABLE_DATA_RECORDING = false;
	/**
	 * Creates the file if absent but opens no stream, so wrire on such an instance throws
	 * NullPointerException.
	 */
	public DataRecorder(String fileName, String path) throws IOException {
		file = new File(path, fileName);
		file.createNewFile();
	}
	
	public DataRecorder(String fileName) throws IOException {
		String root = Environment.getExternalStorageDirectory().getPath();  
		File path = new File(root + AchartEngineContext.LOGFILE_PATH);
		path.mkdirs();
		file = new File(path, fileName);
		file.createNewFile();
		
		try {
            // Opening truncates an existing file. On failure fout stays null and the error is only
            // logged.
            fout = new FileOutputStream(file);
        } catch (IOException e) {
            Log.e("ExternalStorage", "Error writing " + file, e);
        }
	}
	
	public void wrire(byte[] buffer) throws IOException {
		fout.write(buffer); 
	}
	
	public int length() {
		// Lengths beyond Integer.MAX_VALUE wrap when cast.
		return (int) file.length();
	}
	
	public void close() {
		if (null != fout)  {
			try {
				fout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Clearing fout makes a second close do nothing.
			fout = null;
		}
	}
	
	public boolean isWritable() {
        String state = Environment.getExternalStorageState();

        boolean mExternalStorageWriteable = false;
        // Only MEDIA_MOUNTED counts as writable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
    }
}
