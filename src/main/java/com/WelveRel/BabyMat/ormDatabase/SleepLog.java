/*
 * ORMLite entity for one sleep record with a status value, a mat flag and start and end times;
 * both time fields name time_index, so ORMLite builds one composite index over the two columns.
 */
package com.WelveRel.BabyMat.ormDatabase;

import com.j256.ormlite.field.DatabaseField;

public class SleepLog {
    @DatabaseField(generatedId = true)
    public long id;

    @DatabaseField
    public boolean matRecord;

    @DatabaseField
    public int babyStatus;

    //Start Time
    @DatabaseField(indexName = "time_index")
    public long startTime;

    //End Time
    @DatabaseField(indexName = "time_index")
    public long endTime;


}
