/*
 * Turns raw Bluetooth bytes into parsed mat commands and forwards them to the AppContext
 * singleton. receive appends each chunk to mByteQueue and, once the queue reports it is ready,
 * posts BLUETOOTH_DATARECEIVER to mDataHandler, whose handler drains the queue into mReceiveBuffer
 * and calls updateChartData. updateChartData walks the bytes. Binary activity-log frames are cut
 * out by the length in their header; everything else is handed as a hex string to
 * updateChartDataCommands, which splits it at end markers and dispatches each command. write
 * passes outgoing bytes to the device controller's Handler, and storeChartData appends text to a
 * log file whose lifetime follows AppContext's recording status.
 */
package com.WelveRel.BabyMat;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fenrotra.Utility.ByteUtils;
import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.CommandProcessor.COMMANDID;
import com.fenrotra.Utility.CommandProcessor.CommandContent;
import com.fenrotra.Utility.CommandProcessor.ParameterBabyStatus;
import com.fenrotra.Utility.CommandProcessor.ParameterBreathScope;
import com.fenrotra.Utility.CommandProcessor.ParameterMatBluetoothVersion;
import com.fenrotra.Utility.CommandProcessor.ParameterMatInfo;
import com.fenrotra.Utility.CommandProcessor.ParameterMatMcuVersion;
import com.fenrotra.Utility.CommandProcessor.ParameterMatStatus;
import com.fenrotra.Utility.CommandProcessor.ParameterMatTemperature;
import com.fenrotra.Utility.CommandProcessor.ParameterSleepingLog;
import com.fenrotra.Utility.CommandProcessor.ParameterSoundLevel;
import com.fenrotra.Utility.StringUtility;

import java.io.IOException;

public class DataRedirector {
	
    private static final String TAG = "DataReceiver";
    
    /**
     * 20480 bytes. It sets the capacity of mByteQueue, the size of mReceiveBuffer and the largest
     * amount drained per message, so all three stay equal.
     */
    int receiveBufferSize = 1024 * 20;
    
    /**
     * The open log file, or null while not recording. Each time it changes, the new value is also
     * pushed to AppContext through setDataRecorder, so both sides see the same recorder.
     */
    DataRecorder dataRecorder = null;
    private Handler mHandlerToDeviceController = null;

    /**
     * The handler given here receives the outgoing messages built by write.
     */
    public DataRedirector(Handler handler) {
    	mReceiveBuffer = new byte[receiveBufferSize];
    	this.mHandlerToDeviceController = handler;
    }
 
    /**
     * The null initializer runs before the constructor body, which then allocates the array. It is
     * reused on every drain, so only the first readLength bytes are meaningful after each read.
     */
    private byte[] mReceiveBuffer = null;
	/**
	 * Runs on the caller's thread and only queues the bytes. Parsing happens later, on the thread
	 * that owns mDataHandler.
	 */
	public void receive(byte[] buffer, int length){
 
    	try {
    		// An oversized chunk is only logged; the write to the queue is still attempted.
    		if(length > receiveBufferSize){
    			Log.e(TAG, "ERROR! length > receiveBufferSize, length = " + length);
    		}
    		mByteQueue.write(buffer, 0, length);
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}
		
    	// No message is posted unless the queue reports data ready, so a receive can leave bytes
    	// waiting for a later chunk.
    	if(mByteQueue.isReadyForRead()){
    		mDataHandler.sendMessage(mDataHandler.obtainMessage(BLUETOOTH_DATARECEIVER));
    	}
    }
	
	/**
	 * Wraps the bytes in a Message with what = 7 for the device controller. A null buffer is
	 * logged and dropped, and nothing is sent when no handler was given.
	 */
	public void write(byte[] buf){
    	if(buf == null){
    		Log.e(TAG, "write() parameter is null");
    		return;
    	}
    	Message msg = new Message();
    	msg.what = 7;
    	msg.obj = buf;
    	if(mHandlerToDeviceController != null){
    		mHandlerToDeviceController.sendMessage(msg);
    	}
	}
	
	/**
	 * Status 2 is the only value that records. Every failure path sets the status to 1, so the
	 * next call takes the else branch and closes any recorder still open.
	 */
	public void storeChartData(String str){
		AppContext apps = AppContext.getInstance();
		
		if(apps.getRecordingStatus() == 2){
			// The first call after recording starts opens a new file, named by AppContext.
			if(dataRecorder == null){
				try {
					dataRecorder = new DataRecorder(apps.createLogfilename());
					apps.setDataRecorder(dataRecorder);
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					if(dataRecorder != null){
						dataRecorder = null;
						apps.setDataRecorder(null);
					}
					apps.setRecordingStatus(1);
					showMsg("logfile create failed");
					return;
				}
			} else if(System.currentTimeMillis() - apps.getRecordingStartTime() > 3600000){ // 1 hour = 3600 * 1000;
				// The current file is closed before the replacement opens. The test is strictly
				// greater, so at 3,600,001 ms elapsed the file is rotated, but at exactly
				// 3,600,000 ms it is not.
				dataRecorder.close();
				dataRecorder = null;
				apps.setDataRecorder(null);
				try {
					dataRecorder = new DataRecorder(apps.createLogfilename());
					apps.setDataRecorder(dataRecorder);
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					if(dataRecorder != null){
						dataRecorder = null;
						apps.setDataRecorder(null);
					}
					apps.setRecordingStatus(1);
					showMsg("logfile create failed");
					return;
				}
			}
			
			// An unwritable recorder is left open here; the status change to 1 makes the next call
			// close it.
			if(dataRecorder.isWritable() == false){
				apps.setRecordingStatus(1);
				showMsg("SD card is not avaliable");
			}else{
				try {
					// getBytes uses the platform default charset.
					dataRecorder.wrire(str.getBytes());
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					// As when the file cannot be made: the recorder is dropped and recording stops.
					dataRecorder.close();
					dataRecorder = null;
					apps.setDataRecorder(null);
					apps.setRecordingStatus(1);
				}
			}
		}else{
			// Leaving the recording state closes the file once; later calls find dataRecorder
			// already null and do nothing.
			if(dataRecorder != null){
				dataRecorder.close();
				dataRecorder = null;
				apps.setDataRecorder(null);
			}
		}
	}
	
	private void showMsg(String msg){
		AppContext.getInstance().showToast(msg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * The what value that receive posts and mDataHandler handles.
	 */
	public static final int BLUETOOTH_DATARECEIVER = 1;
	
	/**
	 * receiveBufferSize is declared earlier, so this initializer already sees 20480.
	 */
	ByteQueue mByteQueue = new ByteQueue(receiveBufferSize);
    
	/**
	 * Built in a field initializer with the no-argument Handler constructor, so it is bound to the
	 * Looper of the thread that constructs the DataRedirector.
	 */
	public Handler mDataHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            /**
             * receive bluetooth data
             */
            case BLUETOOTH_DATARECEIVER:
            	int readLength = 0;
            	try {
					// On interrupt, readLength stays 0, and updateChartData then runs with length
					// 0 and skips its loop.
					readLength = mByteQueue.read(mReceiveBuffer, 0, receiveBufferSize);
				} catch (InterruptedException e) {
					 Log.e(TAG, e.toString());
				}
            	updateChartData(mReceiveBuffer, readLength);
                break;
            }
        }
    };
	
	/**
	 * dataProcessedLength is the byte offset reached so far. Each pass looks at the byte there and
	 * picks either the binary activity-log path or the hex command path. Any break leaves the
	 * remaining bytes unparsed, and they are not carried over, because the next drain overwrites
	 * mReceiveBuffer from index 0.
	 */
	public void updateChartData(byte[] data, int length) {
		
		// One processor serves both parsers for the whole chunk.
		CommandProcessor cp = new CommandProcessor();
		int commandProcessedLength = 0;
		int dataProcessedLength = 0;

		// The whole chunk is logged and appended to FileLog as hex before any parsing.
		Log.e("raw----", StringUtility.byte2HexStr(data, length));
		FileLog.appendLog(StringUtility.byte2HexStr(data, length));
		
		Log.d(TAG, "updateChartData - datasize: " + data.length
				+ " length: " + length);

		while (dataProcessedLength < length) {
			// The first byte at the current offset picks the path: either of the two activity-log
			// type bytes selects binary framing, and anything else is parsed as hex text.
			if(data[dataProcessedLength] == CommandProcessor.COMMAND_TYPE_ACTIVITYLOG_RESPONSE || data[dataProcessedLength] == CommandProcessor.COMMAND_TYPE_ACTIVITYLOG_STREAMLINE_RESPONSE){
				/**
				 * activity log parser
				 */
				// big-endian payload length at offset 6, plus 8 bytes of framing
				if (dataProcessedLength + 8 > length || dataProcessedLength + 8 > data.length) {
					Log.e(TAG, "activity log header incomplete");
					break;
				}
				// Builds the 16-bit length from bytes 6 and 7 and adds 8. For example, 0x01 and
				// 0x2C give 300 + 8 = 308. Because the result is a short, lengths from 0x7FF8
				// upward wrap to a value below 8, which the next check rejects.
				short singleCommandLen = (short)(data[dataProcessedLength + 6] & 0xFF);
				singleCommandLen = (short) (singleCommandLen << 8 & 0xFF00);
				singleCommandLen = (short) ((singleCommandLen | (data[dataProcessedLength + 6 + 1] & 0xFF)) + 8);
				// The frame must fit within both the valid length and the array; otherwise the
				// rest of the chunk is left unparsed.
				if (singleCommandLen < 8
						|| dataProcessedLength + singleCommandLen > length
						|| dataProcessedLength + singleCommandLen > data.length) {
					Log.e(TAG, "activity log length out of range: " + singleCommandLen);
					break;
				}
				
				byte[] dest = ByteUtils.subbytes(data, dataProcessedLength,
						dataProcessedLength + singleCommandLen); // a single
																	// command
																	// is
																	// completed.
				if (updateChartDataActivityLog(dest, singleCommandLen, cp)) {
					dataProcessedLength += singleCommandLen; 
				} else {
					break;
				}
			}else{
				/**
				 * other command parser
				 */
				String dataStr = StringUtility.byte2HexStr(data, dataProcessedLength, length);
				if(dataStr != null){
					commandProcessedLength = updateChartDataCommands(dataStr, cp);
					// -1 means a parse failure and stops. 0 means nothing more to hand back, so
					// the rest of the chunk is treated as consumed. A positive n is a byte offset
					// of an activity-log frame. For example, offset 10 plus a returned 12 gives
					// 22, and the next pass reads byte 22 on the binary path.
					if(commandProcessedLength != -1){
						if(commandProcessedLength == 0){
							dataProcessedLength = length;
						}else if(commandProcessedLength + dataProcessedLength < length){
							dataProcessedLength += commandProcessedLength;
						}else{
							dataProcessedLength = length;
						}
					}else{
						break;
					}
					
				}else{
					break;
				}
			}
		}

		cleanReceivedBuffer();
	}
	
	/**
	 * Positions are in hex characters. The first loop searches for the first end marker that
	 * closes a plausible message. The second loop parses and dispatches each message, then finds
	 * the next one. Return values: -1 on a parse failure, the byte offset of an activity-log frame
	 * when one follows, and otherwise 0.
	 */
	private int updateChartDataCommands(String hexStr, CommandProcessor cp) {
		int startPos = 0;
		int dataProcessedLength = 0;
		CommandContent content = null;
		Log.i(TAG, "hexStr:" + hexStr.toString());
		
		boolean isCompleteSingleMsg = false;
		int currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR);
		while(isCompleteSingleMsg == false && currentPos != -1){
			// Counts the hex characters from startPos through the end of the marker. A marker
			// found at index 10 gives 10 plus the marker length.
			int tmpCommandlen = (currentPos + CommandProcessor.COMMAND_PACKAGE_END_STR.length()) - startPos;
			
			// startPos is 0 in this loop, so this always takes the first type byte.
			String destCommandType = hexStr.substring(startPos, 2);
			if (CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_STR.equals(destCommandType)) {
				// A candidate must match the known byte length times two. A marker that appears
				// inside the payload gives a wrong length, so the search resumes one character
				// after it.
				if ((tmpCommandlen % 2 == 0)
						&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH * 2 || tmpCommandlen == CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH_NEW * 2)) {
					currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
					isCompleteSingleMsg = true;
					continue;
				} else {
					// it is not a right msg, find next.
					currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
					continue;
				}
			} else if (CommandProcessor.COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_STR.equals(destCommandType)) {
				if ((tmpCommandlen % 2 == 0)
						&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_LENGTH * 2)) {
					currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
					isCompleteSingleMsg = true;
					continue;
				} else {
					// it is not a right msg, find next.
					currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
					continue;
				}
			} else if (CommandProcessor.COMMAND_TYPE_MAT_SHUTDOWN_STR.equals(destCommandType)) {
				if ((tmpCommandlen % 2 == 0)
						&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_MAT_SHUTDOWN_LENGTH * 2)) {
					currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
					isCompleteSingleMsg = true;
					continue;
				} else {
					// it is not a right msg, find next.
					currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
					continue;
				}
			} else if (CommandProcessor.COMMAND_TYPE_BREATHSCOPE_STR.equals(destCommandType)) {
				if ((tmpCommandlen % 2 == 0)
						&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_BREATHSCOPE_LENGTH * 2)) {
					currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
					isCompleteSingleMsg = true;
					continue;
				} else {
					// it is not a right msg, find next.
					currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
					continue;
				}
			} else {
				// Unknown types only need an even length of at least 8 hex characters, that is 4
				// bytes.
				if ((tmpCommandlen % 2 == 0) && tmpCommandlen >= 8) { // at least 8 hex chars
					currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
					isCompleteSingleMsg = true;
					continue;
				} else {
					// it is not a right msg, find next.
					currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
					continue;
				}
			}

		}
		
		// When the first loop ran out of markers, this loop is skipped and 0 is returned.
		while(isCompleteSingleMsg == true && currentPos != -1){
			
			// currentPos already points past the end marker, so the command string includes the
			// marker.
			String destCommandStr = hexStr.substring(startPos, currentPos);
			startPos = currentPos;
			
			try {
				Log.d(TAG, "commandParser(0x" + destCommandStr + ")");
				// A thrown exception is handled like a null result. Commands dispatched earlier in
				// this call stay dispatched, but the caller stops on -1.
				content = cp.commandParser(destCommandStr);
			} catch (Exception e) {
				Log.e(TAG, e.toString());
				content = null;
			}
			
			if (content == null) {
				Log.e(TAG, "parser error - content is null");
				dataProcessedLength = -1;
				break;
			}
			
			AppContext app = AppContext.getInstance();
			
			if(content.commandId.equals(COMMANDID.COMMAND_BABYSTATUS)){
				Log.d(TAG, "received COMMAND_BABYSTATUS");
				if(content.parameter == null){
					Log.e(TAG, "parser error - parameter is null");
				}else{
					app.receiveCommandBabyStatus((ParameterBabyStatus)(content.parameter));
				}
			}else if(content.commandId.equals(COMMANDID.COMMAND_BREATHSCOPE)){
				Log.d(TAG, "received COMMAND_BREATHSCOPE");
				if(content.parameter == null){
					Log.e(TAG, "parser error - parameter is null");
				}else{
					app.receiveCommandBreathScope((ParameterBreathScope)(content.parameter));
				}
			}else if(content.commandId.equals(COMMANDID.COMMAND_TEMPERATURE_RESPONSE)){
				Log.d(TAG, "received COMMAND_TEMPERATURE_RESPONSE");
				if(content.parameter == null){
					Log.e(TAG, "parser error - parameter is null");
				}else{
					app.receiveCommandTemperatureResponse((ParameterMatTemperature)(content.parameter));
				}
			}else if(content.commandId.equals(COMMANDID.COMMAND_MAT_SYNC_STATUS)){
				Log.d(TAG, "received COMMAND_MAT_SYNC_STATUS");
				if(content.parameter == null){
					Log.e(TAG, "parser error - parameter is null");
				}else{
					app.receiveCommandSyncAlarmStatus((ParameterMatStatus)(content.parameter));
				}
			}else if(content.commandId.equals(COMMANDID.COMMAND_MAT_SYNC_MAT_INFO)){
				Log.d(TAG, "received COMMAND_MAT_SYNC_MAT_INFO");
				if(content.parameter == null){
					Log.e(TAG, "parser error - parameter is null");
				}else{
					app.receiveCommandSyncMatInfo((ParameterMatInfo)(content.parameter));
				}
			} else if(content.commandId.equals(COMMANDID.COMMAND_MAT_SYNC_TIME_REQUEST)){
				Log.d(TAG, "received COMMAND_MAT_SYNC_TIME_REQUEST");
				app.receiveCommandSyncTimeRequest();
			} else if(content.commandId.equals(COMMANDID.COMMAND_MAT_SHUTDOWN)){
				Log.d(TAG, "received COMMAND_MAT_SHUTDOWN");
				app.receiveCommandMatShutdown();
			} else if(content.commandId.equals(COMMANDID.COMMAND_NONE)){
				Log.d(TAG, "received COMMAND_NONE");
			}else if(content.commandId.equals(COMMANDID.COMMAND_PATCH_RESPONSE)){
				Log.d(TAG, "received COMMAND_PATCH_RESPONSE");
				app.receiveCommandPatchResponse();
			}else if(content.commandId.equals(COMMANDID.COMMAND_SOUND_LEVEL)){
				Log.d(TAG, "received COMMAND_SOUND_LEVEL");
				app.receiveCommandSoundLevel((ParameterSoundLevel)(content.parameter));
			}else if(content.commandId.equals(COMMANDID.COMMAND_MAT_MCU_VERSION)){
				Log.d(TAG, "received COMMAND_MAT_MCU_VERSION");
				app.setMatMcuVersion(((ParameterMatMcuVersion)(content.parameter)).matMcuVersion);
			}else if(content.commandId.equals(COMMANDID.COMMAND_MAT_BLUETOOTH_VERSION)){
				Log.d(TAG, "received COMMAND_MAT_BLUETOOTH_VERSION");
				app.setMatBluetoothVersion(((ParameterMatBluetoothVersion)(content.parameter)).matBluetoothVersion);
			}

			isCompleteSingleMsg = false;
			// The string ended exactly on a command boundary, so 0 is returned and the caller
			// treats the chunk as consumed.
			if(currentPos >= hexStr.length()){
				currentPos = -1;
				break;
			}
			
			// This peeks at the next type byte. An activity-log byte makes the method return its
			// byte offset, so the caller switches to binary parsing. For example, currentPos 24
			// gives byte 12.
			String commandType = hexStr.substring(currentPos, currentPos + 2);
			if (CommandProcessor.COMMAND_TYPE_ACTIVITYLOG_RESPONSE_STR.equals(commandType)) {
				dataProcessedLength = currentPos / 2;
				break;
			} else {
				// If no further marker exists, currentPos becomes -1 and both loops end. Any
				// trailing partial message is then dropped, with 0 returned.
				currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos);
				while (isCompleteSingleMsg == false && currentPos != -1) {
					int tmpCommandlen = (currentPos + CommandProcessor.COMMAND_PACKAGE_END_STR.length()) - startPos;

					// Unlike the first loop, this one takes the type byte at startPos, which now
					// moves past each parsed command.
					String destCommandType = hexStr.substring(startPos, startPos + 2);
					if (CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_STR.equals(destCommandType)) {
						if ((tmpCommandlen % 2 == 0)
								&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH * 2 || tmpCommandlen == CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH_NEW * 2)) {
							currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
							isCompleteSingleMsg = true;
							continue;
						} else {
							// it is not a right msg, find next.
							currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
							continue;
						}
					} else if (CommandProcessor.COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_STR.equals(destCommandType)) {
						if ((tmpCommandlen % 2 == 0)
								&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_LENGTH * 2)) {
							currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
							isCompleteSingleMsg = true;
							continue;
						} else {
							// it is not a right msg, find next.
							currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
							continue;
						}
					} else if (CommandProcessor.COMMAND_TYPE_MAT_SHUTDOWN_STR.equals(destCommandType)) {
						if ((tmpCommandlen % 2 == 0)
								&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_MAT_SHUTDOWN_LENGTH * 2)) {
							currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
							isCompleteSingleMsg = true;
							continue;
						} else {
							// it is not a right msg, find next.
							currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
							continue;
						}
					} else if (CommandProcessor.COMMAND_TYPE_BREATHSCOPE_STR.equals(destCommandType)) {
						if ((tmpCommandlen % 2 == 0)
								&& (tmpCommandlen == CommandProcessor.COMMAND_TYPE_BREATHSCOPE_LENGTH * 2)) {
							currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
							isCompleteSingleMsg = true;
							continue;
						} else {
							// it is not a right msg, find next.
							currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
							continue;
						}
					} else if(CommandProcessor.COMMAND_TYPE_ACTIVITYLOG_RESPONSE_STR.equals(destCommandType)){
						dataProcessedLength = startPos / 2;
						return dataProcessedLength;
					} else {
						if ((tmpCommandlen % 2 == 0) && tmpCommandlen >= 8) { // at least 8 hex chars
							currentPos += CommandProcessor.COMMAND_PACKAGE_END_STR.length();
							isCompleteSingleMsg = true;
							continue;
						} else {
							// it is not a right msg, find next.
							currentPos = hexStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, currentPos + 1);
							continue;
						}
					}

				}
				
				
			}
			
		}
		return dataProcessedLength;
	}
	
	/**
	 * An exception or a null content reports null to AppContext and returns false, which stops the
	 * caller. A null parameter also reports null but returns true, so the caller still moves past
	 * the frame.
	 */
	private boolean updateChartDataActivityLog(byte[] data, int rawLength,
			CommandProcessor cp) {
		
		CommandContent content;
		try {
			content = cp.commandParser(data, rawLength);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			AppContext.getInstance()
			.receiveCommandActivityLog(null);
			return false;
		}

		if (content == null) {
			Log.e(TAG, "parser error - content is null");
			AppContext.getInstance()
			.receiveCommandActivityLog(null);
			return false;
		} else {
			if (content.parameter == null) {
				Log.e(TAG, "parser error - parameter is null");
				AppContext.getInstance()
				.receiveCommandActivityLog(null);
			} else {
				AppContext.getInstance()
				.receiveCommandActivityLog(
						(ParameterSleepingLog) (content.parameter));
			}
			return true;
		}

	}
	
	private void cleanReceivedBuffer(){
	}
	
	
}
