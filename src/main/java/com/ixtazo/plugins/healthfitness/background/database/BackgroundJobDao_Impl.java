/*
 * Stores BackgroundJob records in the SQLite table backgroundJob_2 through Room, mapping eleven
 * bean properties to columns by position when writing and by column name when reading. The
 * constructor builds three reusable statement adapters (insert, delete by id, update by id), all
 * bound to the RoomDatabase passed in. Each write method runs its adapter inside its own
 * transaction. Each read method instead acquires a pooled query, binds the optional argument,
 * walks a cursor and copies every column into a new BackgroundJob. Nullable strings and boxed
 * numbers round-trip as SQL NULL, the active flag is stored as 1 or 0, and every read closes its
 * cursor and releases its query in a finally block.
 */
package com.ixtazo.plugins.healthfitness.background.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Apart from the database reference, the only state is the three adapters created once in the
 * constructor, so every call on one instance goes through the same statement objects.
 */
public final class BackgroundJobDao_Impl implements BackgroundJobDao {

    /**
     * Owns the connection and the transactions; every query and all three adapters below run
     * against it.
     */
    private final RoomDatabase __db;

    /**
     * Writes one whole row with INSERT OR ABORT; insert() uses it to return the new row id.
     */
    private final EntityInsertionAdapter<BackgroundJob> __insertionAdapterOfBackgroundJob;

    /**
     * Removes a row matched only by its id column; the other properties of the passed job are
     * ignored.
     */
    private final EntityDeletionOrUpdateAdapter<BackgroundJob> __deletionAdapterOfBackgroundJob;

    /**
     * Rewrites every column of the row whose id matches the passed job's id.
     */
    private final EntityDeletionOrUpdateAdapter<BackgroundJob> __updateAdapterOfBackgroundJob;

    public BackgroundJobDao_Impl(@NonNull RoomDatabase __db) {
        super();
        this.__db = __db;
        this.__insertionAdapterOfBackgroundJob = new EntityInsertionAdapter<BackgroundJob>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The column list fixes the placeholder positions 1 to 11 that bind() below must
                // follow. With OR ABORT, a constraint violation aborts this statement and surfaces
                // as an exception from insert().
                return "INSERT OR ABORT INTO `backgroundJob_2` (`id`,`variable`,`comparison`,`value`,`time_unit`,`time_unit_grouping`,`notification_id`,`notification_frequency`,`notification_frequency_grouping`,`next_notification_timestamp`,`isActive`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final BackgroundJob value) {
                // Nullable string properties are bound as SQL NULL rather than passed to
                // bindString, which takes only non-null text.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getVariable() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getVariable());
                }
                if (value.getComparison() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getComparison());
                }
                // The value property has no null check and is bound as a double, although the read
                // methods later take it back with getFloat.
                stmt.bindDouble(4, value.getValue());
                if (value.getTimeUnit() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTimeUnit());
                }
                // The boxed grouping becomes NULL when absent, so reading it back returns null
                // instead of 0.
                if (value.getTimeUnitGrouping() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getTimeUnitGrouping());
                }
                if (value.getNotificationId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getNotificationId());
                }
                if (value.getNotificationFrequency() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getNotificationFrequency());
                }
                // These two properties and the active flag have no null branch; they are always
                // written as numbers.
                stmt.bindLong(9, value.getNotificationFrequencyGrouping());
                stmt.bindLong(10, value.getNextNotificationTimestamp());
                // SQLite has no boolean type, so the flag is stored as an integer: an active job
                // writes 1 into position 11, an inactive one writes 0.
                final int _tmp = value.isActive() ? 1 : 0;
                stmt.bindLong(11, _tmp);
            }
        };
        this.__deletionAdapterOfBackgroundJob = new EntityDeletionOrUpdateAdapter<BackgroundJob>(
                __db) {
            @Override
            @NonNull
            public String createQuery() {
                // The single placeholder takes the job's id from bind() below.
                return "DELETE FROM `backgroundJob_2` WHERE `id` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final BackgroundJob value) {
                // A null id binds NULL, and `id = NULL` is never true in SQL, so deleting a job
                // without an id removes nothing.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
            }
        };
        this.__updateAdapterOfBackgroundJob = new EntityDeletionOrUpdateAdapter<BackgroundJob>(
                __db) {
            @Override
            @NonNull
            public String createQuery() {
                // Positions 1 to 11 carry the new column values in the same order as the insert,
                // and position 12 carries the id for the WHERE clause, so both bind() methods must
                // be kept in step with this text.
                return "UPDATE OR ABORT `backgroundJob_2` SET `id` = ?,`variable` = ?,`comparison` = ?,`value` = ?,`time_unit` = ?,`time_unit_grouping` = ?,`notification_id` = ?,`notification_frequency` = ?,`notification_frequency_grouping` = ?,`next_notification_timestamp` = ?,`isActive` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement stmt,
                    @NonNull final BackgroundJob value) {
                // Positions 1 to 11 repeat the insert adapter's bindings exactly; changing a
                // column here without changing it there makes inserted and updated rows differ.
                if (value.getId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getId());
                }
                if (value.getVariable() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getVariable());
                }
                if (value.getComparison() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getComparison());
                }
                stmt.bindDouble(4, value.getValue());
                if (value.getTimeUnit() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getTimeUnit());
                }
                if (value.getTimeUnitGrouping() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getTimeUnitGrouping());
                }
                if (value.getNotificationId() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getNotificationId());
                }
                if (value.getNotificationFrequency() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getNotificationFrequency());
                }
                stmt.bindLong(9, value.getNotificationFrequencyGrouping());
                stmt.bindLong(10, value.getNextNotificationTimestamp());
                final int _tmp = value.isActive() ? 1 : 0;
                stmt.bindLong(11, _tmp);
                // The id is bound a second time for the WHERE clause. For a job with id "a1",
                // position 1 and position 12 both get "a1", so the row keeps its id. A null id
                // matches no row.
                if (value.getId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getId());
                }
            }
        };
    }

    @Override
    public long insert(final BackgroundJob backgroundJob) {
        // Room throws here if this blocking call is made inside a coroutine-based transaction,
        // where it would not share that transaction's connection.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the SQLite row id of the inserted row. If the insert aborts, the exception
            // skips setTransactionSuccessful, and endTransaction then rolls back.
            final long _result = __insertionAdapterOfBackgroundJob.insertAndReturnId(backgroundJob);
            // Only reached when the statement succeeded. Without this mark, endTransaction in the
            // finally block discards the change.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final BackgroundJob backgroundJob) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle() reports how many rows were deleted, but the count is dropped here, so
            // deleting a job that is not in the table passes silently.
            __deletionAdapterOfBackgroundJob.handle(backgroundJob);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update(final BackgroundJob backgroundJob) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // As with delete, the affected-row count is discarded. A job whose id has no row is
            // not inserted; the call simply changes nothing.
            __updateAdapterOfBackgroundJob.handle(backgroundJob);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<BackgroundJob> getAll() {
        // There is no ORDER BY, so the list order is whatever SQLite returns and must not be
        // relied on.
        final String _sql = "SELECT * FROM backgroundJob_2";
        // The query object comes from Room's shared pool sized for zero arguments, and it must go
        // back through release() in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // The flag false asks for the cursor as returned rather than a copied one, and null means
        // no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are resolved by name once, before the loop, and the call throws if
            // the table lacks a column, so renaming a column also requires changing these names.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfVariable = CursorUtil.getColumnIndexOrThrow(_cursor, "variable");
            final int _cursorIndexOfComparison = CursorUtil.getColumnIndexOrThrow(_cursor, "comparison");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfTimeUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "time_unit");
            final int _cursorIndexOfTimeUnitGrouping = CursorUtil.getColumnIndexOrThrow(_cursor, "time_unit_grouping");
            final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_id");
            final int _cursorIndexOfNotificationFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_frequency");
            final int _cursorIndexOfNotificationFrequencyGrouping = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_frequency_grouping");
            final int _cursorIndexOfNextNotificationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "next_notification_timestamp");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            // The capacity comes from the row count; an empty table yields an empty list, never
            // null.
            final List<BackgroundJob> _result = new ArrayList<BackgroundJob>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BackgroundJob _item;
                _item = new BackgroundJob();
                final String _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpVariable;
                if (_cursor.isNull(_cursorIndexOfVariable)) {
                    _tmpVariable = null;
                } else {
                    _tmpVariable = _cursor.getString(_cursorIndexOfVariable);
                }
                _item.setVariable(_tmpVariable);
                final String _tmpComparison;
                if (_cursor.isNull(_cursorIndexOfComparison)) {
                    _tmpComparison = null;
                } else {
                    _tmpComparison = _cursor.getString(_cursorIndexOfComparison);
                }
                _item.setComparison(_tmpComparison);
                final float _tmpValue;
                // Read as a float even though the value was bound as a double, so precision is
                // limited to float when it comes back.
                _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
                _item.setValue(_tmpValue);
                final String _tmpTimeUnit;
                if (_cursor.isNull(_cursorIndexOfTimeUnit)) {
                    _tmpTimeUnit = null;
                } else {
                    _tmpTimeUnit = _cursor.getString(_cursorIndexOfTimeUnit);
                }
                _item.setTimeUnit(_tmpTimeUnit);
                final Integer _tmpTimeUnitGrouping;
                if (_cursor.isNull(_cursorIndexOfTimeUnitGrouping)) {
                    _tmpTimeUnitGrouping = null;
                } else {
                    // The column is read only when it is not NULL, which keeps a missing grouping
                    // as null in the boxed Integer instead of turning it into 0.
                    _tmpTimeUnitGrouping = _cursor.getInt(_cursorIndexOfTimeUnitGrouping);
                }
                _item.setTimeUnitGrouping(_tmpTimeUnitGrouping);
                final Long _tmpNotificationId;
                if (_cursor.isNull(_cursorIndexOfNotificationId)) {
                    _tmpNotificationId = null;
                } else {
                    _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
                }
                _item.setNotificationId(_tmpNotificationId);
                final String _tmpNotificationFrequency;
                if (_cursor.isNull(_cursorIndexOfNotificationFrequency)) {
                    _tmpNotificationFrequency = null;
                } else {
                    _tmpNotificationFrequency = _cursor.getString(_cursorIndexOfNotificationFrequency);
                }
                _item.setNotificationFrequency(_tmpNotificationFrequency);
                final int _tmpNotificationFrequencyGrouping;
                _tmpNotificationFrequencyGrouping = _cursor.getInt(_cursorIndexOfNotificationFrequencyGrouping);
                _item.setNotificationFrequencyGrouping(_tmpNotificationFrequencyGrouping);
                final long _tmpNextNotificationTimestamp;
                _tmpNextNotificationTimestamp = _cursor.getLong(_cursorIndexOfNextNotificationTimestamp);
                _item.setNextNotificationTimestamp(_tmpNextNotificationTimestamp);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                // Any nonzero integer counts as active, so a stored 1 gives true and 0 gives
                // false.
                _tmpIsActive = _tmp != 0;
                _item.setActive(_tmpIsActive);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the pooled query released even if a column lookup or
            // conversion above throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int getBackgroundJobCountForVariable(final String name) {
        // Counts the jobs whose variable column equals the given name.
        final String _sql = "SELECT COUNT(*) FROM backgroundJob_2 WHERE variable = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null name binds NULL, and `variable = NULL` matches no row, so the count is 0.
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _result;
            // COUNT(*) yields exactly one row, so the fallback to 0 covers only a cursor that
            // unexpectedly comes back empty.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public BackgroundJob findById(final String id) {
        // Looks up a job by id and maps only the first matching row.
        final String _sql = "SELECT * FROM backgroundJob_2 WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (id == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, id);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfVariable = CursorUtil.getColumnIndexOrThrow(_cursor, "variable");
            final int _cursorIndexOfComparison = CursorUtil.getColumnIndexOrThrow(_cursor, "comparison");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfTimeUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "time_unit");
            final int _cursorIndexOfTimeUnitGrouping = CursorUtil.getColumnIndexOrThrow(_cursor, "time_unit_grouping");
            final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_id");
            final int _cursorIndexOfNotificationFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_frequency");
            final int _cursorIndexOfNotificationFrequencyGrouping = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_frequency_grouping");
            final int _cursorIndexOfNextNotificationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "next_notification_timestamp");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            final BackgroundJob _result;
            // Only the first row is read. If several rows shared the id, the others would be
            // ignored.
            if (_cursor.moveToFirst()) {
                _result = new BackgroundJob();
                final String _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                }
                _result.setId(_tmpId);
                final String _tmpVariable;
                if (_cursor.isNull(_cursorIndexOfVariable)) {
                    _tmpVariable = null;
                } else {
                    _tmpVariable = _cursor.getString(_cursorIndexOfVariable);
                }
                _result.setVariable(_tmpVariable);
                final String _tmpComparison;
                if (_cursor.isNull(_cursorIndexOfComparison)) {
                    _tmpComparison = null;
                } else {
                    _tmpComparison = _cursor.getString(_cursorIndexOfComparison);
                }
                _result.setComparison(_tmpComparison);
                final float _tmpValue;
                _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
                _result.setValue(_tmpValue);
                final String _tmpTimeUnit;
                if (_cursor.isNull(_cursorIndexOfTimeUnit)) {
                    _tmpTimeUnit = null;
                } else {
                    _tmpTimeUnit = _cursor.getString(_cursorIndexOfTimeUnit);
                }
                _result.setTimeUnit(_tmpTimeUnit);
                final Integer _tmpTimeUnitGrouping;
                if (_cursor.isNull(_cursorIndexOfTimeUnitGrouping)) {
                    _tmpTimeUnitGrouping = null;
                } else {
                    _tmpTimeUnitGrouping = _cursor.getInt(_cursorIndexOfTimeUnitGrouping);
                }
                _result.setTimeUnitGrouping(_tmpTimeUnitGrouping);
                final Long _tmpNotificationId;
                if (_cursor.isNull(_cursorIndexOfNotificationId)) {
                    _tmpNotificationId = null;
                } else {
                    _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
                }
                _result.setNotificationId(_tmpNotificationId);
                final String _tmpNotificationFrequency;
                if (_cursor.isNull(_cursorIndexOfNotificationFrequency)) {
                    _tmpNotificationFrequency = null;
                } else {
                    _tmpNotificationFrequency = _cursor.getString(_cursorIndexOfNotificationFrequency);
                }
                _result.setNotificationFrequency(_tmpNotificationFrequency);
                final int _tmpNotificationFrequencyGrouping;
                _tmpNotificationFrequencyGrouping = _cursor.getInt(_cursorIndexOfNotificationFrequencyGrouping);
                _result.setNotificationFrequencyGrouping(_tmpNotificationFrequencyGrouping);
                final long _tmpNextNotificationTimestamp;
                _tmpNextNotificationTimestamp = _cursor.getLong(_cursorIndexOfNextNotificationTimestamp);
                _result.setNextNotificationTimestamp(_tmpNextNotificationTimestamp);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                _tmpIsActive = _tmp != 0;
                _result.setActive(_tmpIsActive);
            } else {
                // No matching row, including a null id, returns null, so callers must check before
                // using the result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<BackgroundJob> findByVariableName(final String name) {
        // Returns every job whose variable equals the name, mapped column by column as in
        // getAll(). A null name or no match gives an empty list.
        final String _sql = "SELECT * FROM backgroundJob_2 WHERE variable = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfVariable = CursorUtil.getColumnIndexOrThrow(_cursor, "variable");
            final int _cursorIndexOfComparison = CursorUtil.getColumnIndexOrThrow(_cursor, "comparison");
            final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
            final int _cursorIndexOfTimeUnit = CursorUtil.getColumnIndexOrThrow(_cursor, "time_unit");
            final int _cursorIndexOfTimeUnitGrouping = CursorUtil.getColumnIndexOrThrow(_cursor, "time_unit_grouping");
            final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_id");
            final int _cursorIndexOfNotificationFrequency = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_frequency");
            final int _cursorIndexOfNotificationFrequencyGrouping = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_frequency_grouping");
            final int _cursorIndexOfNextNotificationTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "next_notification_timestamp");
            final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
            final List<BackgroundJob> _result = new ArrayList<BackgroundJob>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BackgroundJob _item;
                _item = new BackgroundJob();
                final String _tmpId;
                if (_cursor.isNull(_cursorIndexOfId)) {
                    _tmpId = null;
                } else {
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                }
                _item.setId(_tmpId);
                final String _tmpVariable;
                if (_cursor.isNull(_cursorIndexOfVariable)) {
                    _tmpVariable = null;
                } else {
                    _tmpVariable = _cursor.getString(_cursorIndexOfVariable);
                }
                _item.setVariable(_tmpVariable);
                final String _tmpComparison;
                if (_cursor.isNull(_cursorIndexOfComparison)) {
                    _tmpComparison = null;
                } else {
                    _tmpComparison = _cursor.getString(_cursorIndexOfComparison);
                }
                _item.setComparison(_tmpComparison);
                final float _tmpValue;
                _tmpValue = _cursor.getFloat(_cursorIndexOfValue);
                _item.setValue(_tmpValue);
                final String _tmpTimeUnit;
                if (_cursor.isNull(_cursorIndexOfTimeUnit)) {
                    _tmpTimeUnit = null;
                } else {
                    _tmpTimeUnit = _cursor.getString(_cursorIndexOfTimeUnit);
                }
                _item.setTimeUnit(_tmpTimeUnit);
                final Integer _tmpTimeUnitGrouping;
                if (_cursor.isNull(_cursorIndexOfTimeUnitGrouping)) {
                    _tmpTimeUnitGrouping = null;
                } else {
                    _tmpTimeUnitGrouping = _cursor.getInt(_cursorIndexOfTimeUnitGrouping);
                }
                _item.setTimeUnitGrouping(_tmpTimeUnitGrouping);
                final Long _tmpNotificationId;
                if (_cursor.isNull(_cursorIndexOfNotificationId)) {
                    _tmpNotificationId = null;
                } else {
                    _tmpNotificationId = _cursor.getLong(_cursorIndexOfNotificationId);
                }
                _item.setNotificationId(_tmpNotificationId);
                final String _tmpNotificationFrequency;
                if (_cursor.isNull(_cursorIndexOfNotificationFrequency)) {
                    _tmpNotificationFrequency = null;
                } else {
                    _tmpNotificationFrequency = _cursor.getString(_cursorIndexOfNotificationFrequency);
                }
                _item.setNotificationFrequency(_tmpNotificationFrequency);
                final int _tmpNotificationFrequencyGrouping;
                _tmpNotificationFrequencyGrouping = _cursor.getInt(_cursorIndexOfNotificationFrequencyGrouping);
                _item.setNotificationFrequencyGrouping(_tmpNotificationFrequencyGrouping);
                final long _tmpNextNotificationTimestamp;
                _tmpNextNotificationTimestamp = _cursor.getLong(_cursorIndexOfNextNotificationTimestamp);
                _item.setNextNotificationTimestamp(_tmpNextNotificationTimestamp);
                final boolean _tmpIsActive;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsActive);
                _tmpIsActive = _tmp != 0;
                _item.setActive(_tmpIsActive);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reports that this DAO needs no type converters; every column is read and written as text, a
     * number or a 0/1 integer.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
