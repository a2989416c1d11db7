/*
 * Opens SleepLog.db through ORMLite, creating the SleepLog and AppSettings tables on first open
 * and dropping and recreating both whenever the schema version changes. Callers get lazily
 * created, cached RuntimeExceptionDao objects, which rethrow SQLException as unchecked exceptions.
 */
package com.WelveRel.BabyMat.ormDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.WelveRel.BabyMat.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "SleepLog.db";

    /**
     * Raising this value makes the next open run onUpgrade, which deletes every stored sleep
     * record and setting.
     */
    public static final int DATABASE_VERSION = 1;

    // cached DAO objects for the SleepLog and AppSettings tables
    private RuntimeExceptionDao<SleepLog, Long> sleepLogDao = null;
    private RuntimeExceptionDao<AppSettings, Long> appSettinggDao = null;


    public DatabaseHelper(Context context) {
        // The raw ormlite_config resource gives ORMLite its table configurations, read instead of
        // scanning entity annotations at runtime.
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    }

    //create data tables using SleepLog Class and AppSettings Class
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.d("onCreate", "onCreate");

        try {
            Log.d(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, SleepLog.class);
            TableUtils.createTable(connectionSource, AppSettings.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            // onCreate cannot throw checked exceptions, so the failure is wrapped and the database
            // open fails instead of continuing without tables.
            throw new RuntimeException(e);
        }
    }


    //drops all tables and creates them again
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {


        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");

            // The true flag ignores drop errors, so a table that does not exist does not stop the
            // upgrade.
            TableUtils.dropTable(connectionSource, SleepLog.class, true);
            TableUtils.dropTable(connectionSource, AppSettings.class, true);
            // Rebuilds both tables empty; no rows are carried over from the old version.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns the Database Access Object (DAO) for our SleepLog class. It will create it or just give the cached
     * value.
     */
    public RuntimeExceptionDao<SleepLog, Long> getSleepLogDao() {
        // Created on first request and then reused, so every caller shares one DAO per helper
        // instance.
        if (sleepLogDao == null) {
            sleepLogDao = getRuntimeExceptionDao(SleepLog.class);
        }
        return sleepLogDao;
    }


    /**
     * Same lazy caching as getSleepLogDao, for the settings table.
     */
    public RuntimeExceptionDao<AppSettings, Long> getAppSettingsDao() {
        if (appSettinggDao == null) {
            appSettinggDao = getRuntimeExceptionDao(AppSettings.class);
        }
        return appSettinggDao;
    }

    @Override
    public void close() {
        super.close();
    }
}
