/*
 * Builds DatabaseHelper on Robolectric's application and checks that its writable database holds
 * the sleeplog and appsettings tables, with appsettings having 27 columns. Then it stores one
 * SleepLog through the helper's DAO and reads it back by id.
 */
package com.WelveRel.BabyMat.ormDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseHelperTest {

	@Test
	public void createsBothTablesFromConfigAndStoresASleepLog() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('sleeplog','appsettings')", null);
		assertEquals(2, c.getCount());
		c.close();
		Cursor cols = db.rawQuery("PRAGMA table_info(appsettings)", null);
		assertEquals(27, cols.getCount());
		cols.close();

		RuntimeExceptionDao<SleepLog, Long> dao = helper.getSleepLogDao();
		SleepLog log = new SleepLog();
		log.matRecord = true;
		log.babyStatus = 1;
		log.startTime = 1000L;
		log.endTime = 61000L;
		dao.create(log);
		// create writes the generated id back into the passed object, so a positive id shows that
		// the row went in, and the read-back uses that id.
		assertTrue(log.id > 0);

		SleepLog read = dao.queryForId(log.id);
		assertEquals(1, read.babyStatus);
		assertTrue(read.matRecord);
		assertEquals(61000L, read.endTime);
		helper.close();
	}
}
