/*
 * Wraps MediaRecorder for one recording at a time. start creates the folder, opens the file and
 * starts AMR-NB capture, and getSoundLever scales the current peak. stop ends capture and then
 * always releases the recorder and closes the file, even when stopping fails.
 */
package com.fenrotra.Utility;

import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as AMR to a file under external storage.
 */
public class AudioRecorder {
	private static final int MAX_AMPLITUDE = 32767;
	private static final int MAX_LEVEL = 14;

	/** The absolute path of the recording. */
	public final String path;
	private MediaRecorder recorder = null;
	private FileOutputStream out = null;

	/**
	 * path is relative to the external storage folder and carries its own extension.
	 */
	public AudioRecorder(String path) {
		this.path = Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}

	public void start() throws IOException {
		File dir = new File(path).getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Cannot create " + dir);
		}
		// The stream stays open during recording because MediaRecorder writes through its file
		// descriptor; release closes it.
		out = new FileOutputStream(path);
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(out.getFD());
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException e) {
			// A setup failure frees what was created, so a later start begins from nothing.
			release();
			throw new IOException(e);
		}
	}

	public void stop() throws IOException {
		if (recorder == null) {
			return;
		}
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			release();
		}
	}

	/**
	 * The input level from 0 to 14; 0 while not recording.
	 */
	public int getSoundLever() {
		if (recorder == null) {
			return 0;
		}
		try {
			// getMaxAmplitude gives the peak since its previous call, up to 32767. Integer scaling
			// maps 16384 to 7 and 32767 to 14.
			return recorder.getMaxAmplitude() * MAX_LEVEL / MAX_AMPLITUDE;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private void release() throws IOException {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
