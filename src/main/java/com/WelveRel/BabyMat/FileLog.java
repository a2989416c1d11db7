/*
 * Each call opens the log in append mode and closes it in finally, so no writer stays open between
 * lines.
 */
package com.WelveRel.BabyMat;

import android.util.Log;

import java.io.FileWriter;

/**
 * Appends debug lines to BabyMat.log in the app's files folder. Failures are only logged.
 */
public class FileLog {

	public static void appendLog(String text) {
		try {
			FileWriter writer = new FileWriter(AppContext.getInstance().getFileStreamPath("BabyMat.log"), true);
			try {
				writer.write(text + "\n");
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			Log.e("FileLog", e.toString());
		}
	}
}
