/*
 * Buffers bytes that arrive in chunks and releases them to readers only as whole command units.
 * write appends into a fixed array, compacting already-read bytes away when space runs out. It
 * then moves the release end pReadiedData forward, either by the length field of an activity-log
 * unit or by finding the last byte-aligned end marker among the new bytes. read copies from
 * pReadedIndex up to that release end, so callers never get a partial unit. getBytesAvailable,
 * read and write all hold the object's lock; isReadyForRead does not.
 */
package com.WelveRel.BabyMat;

import android.util.Log;

import com.fenrotra.Utility.CommandProcessor;
import com.fenrotra.Utility.StringUtility;

class ByteQueue {

	/**
	 * Stays null when the constructor gets a size of 0 or less, and both read and write then
	 * throw.
	 */
	private byte[]	mBuffer		= null;
	/**
	 * The array is never allocated at this default, since the constructor allocates only for a
	 * positive size.
	 */
	private int				bufferSize		= 10240;

	/**
	 * End of all bytes written so far; the next write copies in here.
	 */
	private int				pStoredBytes = 0;
	/**
	 * End of the bytes released to readers; only complete command units lie below it.
	 */
	private int				pReadiedData = 0;
	/**
	 * Next byte read will return; read never moves it past pReadiedData.
	 */
	private int				pReadedIndex = 0;
	
	private boolean			isWritting		= false;
	private boolean			isReading		= false;

	/**
	 * -1 means no activity-log length has been parsed yet, -2 that a unit was just released and
	 * the next length must be parsed, and 8 or more is the full unit size.
	 */
	private short			commandUnitLen	= -1;

	public ByteQueue(int size) {
		if (size > 0) {
			bufferSize = size;
			mBuffer = new byte[bufferSize];
		}
	}

	/**
	 * Returns the release end counted from the array start, so bytes already read are included; it
	 * is not the count still left to read.
	 */
	public int getBytesAvailable() {
		synchronized (this) {
			return pReadiedData;
		}
	}
	
	public boolean isReadyForRead() {
		// Reads the indices without the lock, and throws if the array was never allocated.
		return ((pReadiedData - pReadedIndex) > 0 && mBuffer.length > 0) ? true : false;
	}

	public int read(byte[] buffer, int offset, int length) throws InterruptedException {
		synchronized (this) {
			if (mBuffer == null) { throw new NullPointerException("Buffer is null"); }
			if (length + offset > buffer.length) { throw new IllegalArgumentException(
					"length + offset > buffer.length"); }
			if (length < 0) { throw new IllegalArgumentException("length < 0"); }
			if (length == 0) { return 0; }

			while (isWritting) {
				wait();
			}
			
			synchronized (this) {
				isReading = true;	
			}

			int bytesCopied = 0;
			
			int bufferLength = mBuffer.length;

			// The break makes this a single pass: at most length bytes up to pReadiedData are
			// returned, and 0 when nothing is released.
			while ((length > 0) && (pReadiedData - pReadedIndex > 0)) {

				int oneRun = Math.min(bufferLength, pReadiedData - pReadedIndex);
				
				int bytesToCopy = Math.min(length, oneRun);

				System.arraycopy(mBuffer, pReadedIndex, buffer, offset, bytesToCopy);

				bytesCopied += bytesToCopy;
				pReadedIndex += bytesToCopy;

				break;
			}
			
			synchronized (this) {
				isReading = false;	
			}
			return bytesCopied;
		}
	}

	public void write(byte[] buffer, int offset, int length) throws InterruptedException {
		synchronized (this) {
			if (length + offset > buffer.length) { throw new IllegalArgumentException(
					"length + offset > buffer.length"); }
			if (length < 0) { throw new IllegalArgumentException("length < 0"); }
			if (length == 0) { return; }
			
			boolean scanIncomeBuffer = false;
			
			while (isReading) {
				wait();
			}
			
			synchronized (this) {
				isWritting = true;
			}
			
			int pStartBuffio = offset;
			
			int bufferLength = mBuffer.length;

			// Only the trailing length % bufferLength bytes are kept: with bufferLength 100, offset
			// 0 and length 250, 50 bytes are copied from index 200.
			if (length > bufferLength) {
				pStartBuffio = offset + length - (length % bufferLength);
				length = length % bufferLength;
			}

			if (length > 0)
			{

				// Compacting first frees the space held by bytes already read.
				if (bufferLength < pStoredBytes + length)
				{

					cleanBuffer();
				}

				try
				{
					System.arraycopy(buffer, pStartBuffio, mBuffer, pStoredBytes, length);
				}
				catch (Exception e)
				{
					// Still too full after compacting: these bytes are dropped, not counted.
					Log.i("Q", e.toString());
					length = 0;
				}

				pStartBuffio += length;

				pStoredBytes += length;
			}
			
			boolean waittingWholeBuffer = false;
			
			if (pReadiedData + 1 <= pStoredBytes)
			{
				// The first byte after the released region picks how that unit's end is found.
				byte commandType = mBuffer[pReadiedData];

				if (commandType == CommandProcessor.COMMAND_TYPE_ACTIVITYLOG_RESPONSE || commandType == CommandProcessor.COMMAND_TYPE_ACTIVITYLOG_STREAMLINE_RESPONSE)
				{
					if (commandUnitLen == -1)
					{
						// calculate commandUnitLen first time
						if (pReadiedData + 6 + 2 < pStoredBytes)
						{
							// Big-endian 16-bit length at unit bytes 6 and 7 plus 8 header bytes:
							// 0x01, 0x2C gives 300 + 8 = 308. The check above needs at least 9
							// stored bytes past pReadiedData.
							commandUnitLen = (short) (mBuffer[pReadiedData + 6] & 0xFF);
							commandUnitLen = (short) ((commandUnitLen << 8) & 0xFF00);
							commandUnitLen |= (mBuffer[pReadiedData + 6 + 1] & 0xFF);

							commandUnitLen += 8;
						}
					}
					else if (commandUnitLen == -2) {
						// calculate total Len of NEXT command unit if middle is break
						if (pReadiedData + 6 + 2 < pStoredBytes) {
							commandUnitLen = (short) (mBuffer[pReadiedData + 6] & 0xFF);
							commandUnitLen = (short) ((commandUnitLen << 8) & 0xFF00);
							commandUnitLen |= (mBuffer[pReadiedData + 6 + 1] & 0xFF);

							commandUnitLen += 8;
						}
						else {
							// Too few bytes to parse yet; -1 makes the next write try again.
							commandUnitLen = -1;
						}
					}

					if (commandUnitLen > 8)
					{
						// The unit is released only once all of it is stored; otherwise the marker
						// scan below is skipped.
						if (pStoredBytes - pReadiedData >= commandUnitLen)
						{
							pReadiedData += commandUnitLen;
							commandUnitLen = -2;
						}
						else
						{
							waittingWholeBuffer = true;
						}
					}
					else {
						// A unit with no payload is released at once; while the length is still
						// unknown nothing is released.
						if (commandUnitLen == 8) {
							pReadiedData += commandUnitLen;
							commandUnitLen = -2;
						}
					}
				}

				// Set whenever an unreleased byte is stored, so the marker scan also runs after an
				// activity-log unit was released.
				scanIncomeBuffer = true;
			}
			
			if (waittingWholeBuffer) {
				Log.d("Q", "waittingWholeBuffer: " + 
						"commandUnitLen=" + commandUnitLen + 
						"pStoredBytes - pReadiedData =" + pStoredBytes + " - " + pReadiedData + "=" + (pStoredBytes - pReadiedData));
			}
			else {
				if (scanIncomeBuffer) {
					// pStartBuffio has already moved past the copied bytes, so this is exactly
					// this write's data; earlier unreleased bytes are not searched.
					String inbuffStr = StringUtility.byte2HexStr(buffer, pStartBuffio - length, length);
					int pStrEndUnit = inbuffStr.lastIndexOf(CommandProcessor.COMMAND_PACKAGE_END_STR);
					// The last marker must be byte-aligned too; an "FF" across two bytes is not one.
					while (pStrEndUnit > 0 && (pStrEndUnit % 2) != 0) {
						pStrEndUnit = inbuffStr.lastIndexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, pStrEndUnit - 1);
					}
					
					pStrEndUnit = pStrEndUnit + CommandProcessor.COMMAND_PACKAGE_END_STR.length();
					
					if (pStrEndUnit != -1) {
						// With no marker in the new data this is -1 and the walk is skipped, so
						// nothing is released.
						int unitEndIndex = inbuffStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR);
						
						// walk the byte-aligned "FF" markers up to the last one in the incoming data
						while (unitEndIndex < inbuffStr.length() && unitEndIndex != -1) {
							if ((unitEndIndex != 0) && ((unitEndIndex % 2) != 0)) {
								unitEndIndex = inbuffStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, unitEndIndex + 1);
								continue;
							}

							unitEndIndex += CommandProcessor.COMMAND_PACKAGE_END_STR.length();

							// Only the last aligned marker ends the region to release; earlier
							// ones are passed over.
							if (unitEndIndex == pStrEndUnit) {
								
								// Counted in hex characters from the unit's start, so each minimum
								// below is twice a byte count: 6 for type 0x04 means 3 bytes.
								int tmpCommandStrlen = ((pStoredBytes * 2) - (pReadiedData * 2) - (inbuffStr.length() - pStrEndUnit));
								byte commandType = mBuffer[pReadiedData];
								
								if (commandType == CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE) {
									if (tmpCommandStrlen  >= (CommandProcessor.COMMAND_TYPE_TEMPERATURE_RESPONSE_LENGTH * 2)) {
										// Releases through that marker: with pReadiedData 0,
										// pStoredBytes 10 and 6 new bytes whose last marker ends
										// at character 10 of 12, the length is 20 - 0 - 2 = 18 and
										// pReadiedData becomes 10 - 2/2 = 9.
										pReadiedData = pStoredBytes - (inbuffStr.length() - unitEndIndex)/ 2;
									}
								}
								else if (commandType == CommandProcessor.COMMAND_TYPE_MAT_SYNC_TIME_REQUEST) {
									if (tmpCommandStrlen  >= (CommandProcessor.COMMAND_TYPE_MAT_SYNC_TIME_REQUEST_LENGTH * 2)) {
										pReadiedData = pStoredBytes - (inbuffStr.length() - unitEndIndex)/ 2;
									}
								}
								else if (commandType == CommandProcessor.COMMAND_TYPE_MAT_SHUTDOWN) {
									if (tmpCommandStrlen  >= (CommandProcessor.COMMAND_TYPE_MAT_SHUTDOWN_LENGTH * 2)) {
										pReadiedData = pStoredBytes - (inbuffStr.length() - unitEndIndex)/ 2;
									}
								}
								else if (commandType == CommandProcessor.COMMAND_TYPE_BREATHSCOPE) {
									if (tmpCommandStrlen  >= (CommandProcessor.COMMAND_TYPE_BREATHSCOPE_LENGTH * 2)) {
										pReadiedData = pStoredBytes - (inbuffStr.length() - unitEndIndex)/ 2;
									}
								}
								else {
									// Other types need 8 characters, 4 bytes, up to the marker's
									// end.
									if (tmpCommandStrlen  >= (8)) {
										pReadiedData = pStoredBytes - (inbuffStr.length() - unitEndIndex)/ 2;
									}
								}
								// The walk stops at the last marker whether or not the minimum was
								// met, so a short unit waits for a later write that carries
								// another marker.
								break;
							}

							unitEndIndex = inbuffStr.indexOf(CommandProcessor.COMMAND_PACKAGE_END_STR, unitEndIndex + 1);
						}
					}
					Log.d("Q",  "inbuffStr = " + inbuffStr + ", pReadiedData = " +  pReadiedData + ", pStoredBytes = " + pStoredBytes + ", " + 
							"length = " + length + ", pStrEndUnit = " + pStrEndUnit);
				}
			}
			
			synchronized (this) {
				isWritting = false;
			}
		}
	}

	private synchronized void cleanBuffer() {
		// Only bytes from pReadedIndex on, published or not, are kept and moved to index 0, and
		// all three indices move down with them.
		if (pReadedIndex < pStoredBytes) {
			int retainSize = pStoredBytes - pReadedIndex;

			byte[] retainBuff = new byte[retainSize];

			Log.i("Q", "cleanBuffer - pReadedIndex:" + pReadedIndex + "retainSize:" + retainSize);
			
			try
			{
				System.arraycopy(mBuffer, pReadedIndex, retainBuff, 0, retainSize);
			}
			catch (Exception e)
			{
				Log.e("Q", e.toString());
			}

			try
			{
				System.arraycopy(retainBuff, 0, mBuffer, 0, retainSize);
			}
			catch (Exception e)
			{
				Log.e("Q", e.toString());
			}
			
			pStoredBytes = retainSize;
			pReadiedData -= pReadedIndex;
			pReadedIndex = 0;
		}
		else 
		{
			Log.i("Q", "cleanBuffer");
			// Every stored byte has been read, so the indices reset and no bytes are copied.
			pStoredBytes = 0;
			pReadiedData = 0;
			pReadedIndex = 0;
		}
	}
}
