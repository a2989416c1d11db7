/*
 * A JUnit rule whose after() resets what a process restart would clear. Its newProcess() lets a
 * test simulate such a restart mid-test and continue with a new AppContext.
 */
package com.WelveRel.BabyMat;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.achartengine.AchartEngineContext;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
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
		// Timer threads are found by their class name and stopped before anything else is reset,
		// so that no task from this test keeps running into the next one.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals("java.util.TimerThread")) {
				cancelTimer(thread);
			}
		}
		OpenHelperManager.releaseHelper();
		ReflectionHelpers.setStaticField(AppContext.class, "instance", null);
		ReflectionHelpers.setStaticField(AchartEngineContext.class, "instance", null);
		ReflectionHelpers.setStaticField(HistoryFragment.class, "selectedDate", null);
		for (String flag : ALARM_FLAGS) {
			ReflectionHelpers.setStaticField(AppContext.class, flag, false);
		}
	}

	/** Ends the app's process as after() does and starts a new one: a new AppContext on the same storage. */
	public AppContext newProcess() {
		after();
		AppContext app = new AppContext();
		// Application.attach is not public, so it is called by reflection with the running
		// application's base context. This way the new AppContext sees the same preferences and
		// files, and it is attached before onCreate runs.
		ReflectionHelpers.callInstanceMethod(android.app.Application.class, app, "attach",
				ReflectionHelpers.ClassParameter.from(android.content.Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
		app.onCreate();
		return app;
	}

	/** What Timer.cancel() does, for a timer the test cannot reach: its thread ends. */
	private static void cancelTimer(Thread timerThread) {
		Object queue = ReflectionHelpers.getField(timerThread, "queue");
		// While holding the queue's lock, the flag stops any new tasks and the queue is emptied.
		// notify then wakes the thread, which finds the queue empty and ends.
		synchronized (queue) {
			ReflectionHelpers.setField(timerThread, "newTasksMayBeScheduled", false);
			ReflectionHelpers.callInstanceMethod(queue, "clear");
			queue.notify();
		}
	}
}
