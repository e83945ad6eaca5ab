/*
 * Builds and opens the SQLite database behind the background jobs in the form Room expects.
 * createOpenHelper wraps a RoomOpenHelper delegate that creates the job table, the notification
 * table and Room's master table holding IDENTITY_HASH. On each open, the delegate hands the
 * connection to RoomDatabase and starts its invalidation tracker. createInvalidationTracker
 * watches the same two tables, clearAllTables empties both in one transaction, and
 * backgroundJobDao builds one shared DAO on first use.
 */
package com.ixtazo.plugins.healthfitness.background.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Written by hand in the form Room's annotation processor gives (Room 2.6.1), which stays off
 * because it would write a second BackgroundJobDao_Impl.
 */
public final class BackgroundJobDatabase_Impl extends BackgroundJobDatabase {
    /**
     * Written into Room's master table when the file is created and compared by RoomOpenHelper on
     * each later open, so changing it makes databases already on a device fail that check.
     */
    private static final String IDENTITY_HASH = "backgroundJob_2-v1";
    /**
     * Volatile so that a DAO built under the lock in backgroundJobDao is fully visible to threads
     * that read the field without the lock.
     */
    private volatile BackgroundJobDao _backgroundJobDao;

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
        // Delegate version 1 is the schema version; createAllTables runs when the database file is
        // created, not on every open.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `backgroundJob_2` (`id` TEXT NOT NULL, `variable` TEXT, `comparison` TEXT, `value` REAL NOT NULL, `time_unit` TEXT, `time_unit_grouping` INTEGER, `notification_id` INTEGER, `notification_frequency` TEXT, `notification_frequency_grouping` INTEGER NOT NULL, `next_notification_timestamp` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `" + NOTIFICATION_TABLE + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `body` TEXT)");
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(@NonNull SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `backgroundJob_2`");
                db.execSQL("DROP TABLE IF EXISTS `" + NOTIFICATION_TABLE + "`");
            }

            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // Runs on every open, not only the first: the connection is kept in RoomDatabase's
                // field and the invalidation tracker is set up on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        }, IDENTITY_HASH, "");
        return config.sqliteOpenHelperFactory.create(
                SupportSQLiteOpenHelper.Configuration.builder(config.context)
                        .name(config.name).callback(callback).build());
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables or views, so both maps stay empty and only the job and
        // notification tables are watched.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "backgroundJob_2", NOTIFICATION_TABLE);
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `backgroundJob_2`");
            db.execSQL("DELETE FROM `" + NOTIFICATION_TABLE + "`");
            setTransactionSuccessful();
        } finally {
            // endTransaction comes before the checkpoint and VACUUM because SQLite refuses VACUUM
            // inside a transaction; the inTransaction test skips it while an outer transaction is
            // still open.
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @NonNull
    @Override
    public BackgroundJobDao backgroundJobDao() {
        if (_backgroundJobDao != null) {
            return _backgroundJobDao;
        }
        // The second null check under the lock stops two threads that both saw null from building
        // two DAOs.
        synchronized (this) {
            if (_backgroundJobDao == null) {
                _backgroundJobDao = new BackgroundJobDao_Impl(this);
            }
            return _backgroundJobDao;
        }
    }
}
