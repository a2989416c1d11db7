package com.WelveRel.BabyMat;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.achartengine.AchartEngineContext;
import org.junit.rules.ExternalResource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric keeps the app's classes, and so their static fields, from one test to the next,
 * where a phone would start a new process. After each test this clears the singletons and the
 * static alarm state and releases ORMLite's shared database helper, so that the next test's application starts afresh.
 */
public class FreshProcess extends ExternalResource {
	private static final String[] ALARM_FLAGS = { "isAbnormalAlarmPlaying", "isAbsenceAlarmPlaying", "isApneaAlarmPlaying",
			"isWakeupAlarmPlaying", "isFeedingAlarmPlaying", "isToggleAlarmPlaying", "isLinkLostAlarmPlaying",
			"isErrorAlarmPlaying", "isBatteryLowAlarmPlaying", "isBatteryLowAlarmShown" };

	@Override
	protected void after() {
		OpenHelperManager.releaseHelper();
		ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
		ReflectionHelpers.setStaticField(AchartEngineContext.class, "instance", null);
		ReflectionHelpers.setStaticField(HistoryFragment.class, "selectedDate", null);
		for (String flag : ALARM_FLAGS) {
			ReflectionHelpers.setStaticField(AppContext.class, flag, false);
		}
	}
}
