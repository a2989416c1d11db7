/*
 * ORMLite entity for the app settings table that DatabaseHelper creates; each @DatabaseField
 * public field maps to one column of the same name.
 */
package com.WelveRel.BabyMat.ormDatabase;

import com.j256.ormlite.field.DatabaseField;

public class AppSettings {

	/**
	 * Assigned by the database when a row is created, so new objects are inserted with the default
	 * 0 and read back with the generated key.
	 */
	@DatabaseField(generatedId = true)
	public long id;
	
	@DatabaseField
	public int dbversion;
	@DatabaseField
	public boolean patched;
	@DatabaseField
	public int lastConnectDeviceVersion;

	// sound
	@DatabaseField
	public int soundValue;
	
	@DatabaseField
	public String alarmRingtoneType; 
	

	@DatabaseField
	public int dayStartMin;
	@DatabaseField
	public int dayEndMin;

	@DatabaseField
	public String lastConnectedDeviceMac; 
	
	
	@DatabaseField
	public long activeTimestamp;
	
	@DatabaseField
	public boolean appShouldRunning;
	

	@DatabaseField
	public long sleepTimerStartTime;
	@DatabaseField
	public long sleepTimerInterval;
	@DatabaseField
	public String ringtone;
	
	@DatabaseField
	public boolean sleepTimerSwitch;

	@DatabaseField
	public long feedingReminderStartTime;
	@DatabaseField
	public String feedingReminderInterval;
	
	@DatabaseField
	public boolean feedingSwitch;
	
	@DatabaseField
	public boolean wakeupAlarmSwitch;
	
	@DatabaseField
	public boolean absenseAlarmSwitch;

	@DatabaseField
	public boolean slowAlarmSwitch;

	@DatabaseField
	public boolean rapidAlarmSwitch;

	@DatabaseField
	public long babyBirthday;
	@DatabaseField
	public String babyInfoName;
	@DatabaseField
	public String temperatureFormat;
	@DatabaseField
	public String MatVolumeLevel;
	@DatabaseField
	public String matSensitivityLevel;
}
