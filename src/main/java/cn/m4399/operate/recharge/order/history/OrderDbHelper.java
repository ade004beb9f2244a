/*
 * Stores order records in a single SQLite table inside the app's private "databases" directory,
 * with one row per payId. The constructor resolves or creates the file, then creates the table or,
 * if it already exists, deletes rows older than the retention window; if that fails, the instance
 * marks itself unavailable and every later call does nothing or returns an empty array. Each write
 * opens the database, runs one statement inside a transaction and closes it; each query opens,
 * reads all matching rows newest first and closes. A fair read/write lock guards the opening of
 * the connection.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.SdkLog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each public method opens and closes its own connection, so no database handle is kept between
 * calls.
 */
class OrderDbHelper {

    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a waiting writer is
     * not starved by a steady stream of readers.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final File dbFile;
    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;
    /**
     * An int holds at most 2,147,483,647 ms, so the retention window cannot exceed about 24.8
     * days.
     */
    private final int retentionMillis;
    /**
     * Set once from the result of table setup; when false, every insert, update and delete returns
     * at once and every query returns an empty array.
     */
    private final boolean available;

    /**
     * Throws SQLException when the file cannot be created, but a failure while setting up the
     * table is only logged and leaves the helper unavailable.
     */
    OrderDbHelper(String fileName, String tableName, int retentionMillis) {
        this.dbFile = resolveDbFile(fileName);
        if (this.dbFile == null) {
            throw new SQLException("Create database failed!");
        }
        this.tableName = tableName;
        this.retentionMillis = retentionMillis;

        // OR IGNORE skips any row whose payId already exists, so inserting the same order twice
        // keeps the first row; toBindArgs must supply one value per column in the order
        // createTableSql declares them.
        this.insertSql = "INSERT OR IGNORE INTO " + tableName
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + tableName;
        // Appended after every query condition, so results come newest first by the text order of
        // createAt.
        this.orderSql = "ORDER BY createAt DESC";

        // Any SQLException while creating or purging the table is caught here so construction
        // still finishes.
        boolean init;
        try {
            init = initTable();
        } catch (SQLException e) {
            SdkLog.error("Init database error: " + e.getMessage());
            init = false;
        }
        this.available = init;
    }

    /**
     * The read lock is held only while the connection is opened and is released in finally before
     * the handle is returned; a failed open yields null, which callers treat as nothing to do.
     */
    private SQLiteDatabase openReadDatabase() {
        readLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            SdkLog.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    /**
     * Returns null when the directory cannot be created or the file cannot be created, which makes
     * the constructor throw.
     */
    private File resolveDbFile(String fileName) {
        Context context = AppContext.get();
        // getDir adds its own prefix to the name, so this is a private app directory and not the
        // default database path.
        File dir = context.getDir("databases", Context.MODE_PRIVATE);

        if (!(dir.exists() || dir.mkdirs()))
            return null;

        File file = new File(dir.getAbsoluteFile() + File.separator + fileName);
        if (!file.exists()) {
            try {
                if (!file.createNewFile())
                    return null;
            } catch (IOException e) {
                SdkLog.error(e.getMessage());
                return null;
            }
        }
        return file;
    }

    /**
     * payId is the only key, so it decides uniqueness for inserts and identifies rows for update
     * and delete; createAt is stored as text.
     */
    private String createTableSql() {
        return "CREATE TABLE " + tableName
                + " (userId VARCHAR(32),"
                + " userName VARCHAR(64),"
                + " serverId VARCHAR(8),"
                + " gameName VARCHAR,"
                + " gameUnion VARCHAR(16),"
                + " money INTEGER,"
                + " commodity VARCHAR,"
                + " mark VARCHAR(32),"
                + " passThrough VARCHAR,"
                + " supportExcess INTEGER,"
                + " channelId VARCHAR(8),"
                + " payable INTEGER,"
                + " payId VARCHAR(32) PRIMARY KEY,"
                + " couponId VARCHAR,"
                + " couponName VARCHAR,"
                + " couponAmount INTEGER,"
                + " createAt VARCHAR(64),"
                + " status INTEGER,"
                + " deliverState INTEGER)";
    }

    /**
     * Same as openReadDatabase but under the write lock, so the open waits while any other open
     * holds either lock.
     */
    private SQLiteDatabase openWriteDatabase() {
        writeLock.lock();
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            SdkLog.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * Returns false when the database cannot be opened for writing; otherwise it ensures the table
     * exists and returns true.
     */
    private boolean initTable() {
        SQLiteDatabase db = openWriteDatabase();
        if (db == null || !db.isOpen() || db.isReadOnly())
            return false;

        // A non-empty result means the table already exists from an earlier run.
        Cursor cursor = db.rawQuery(
                "SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null
        );
        String sql = createTableSql();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // The cutoff is the current time minus retention, bound as a string; for example
                // with now 9,000,000 and retention 3,600,000 the cutoff is "5400000" and rows with
                // an earlier createAt are removed.
                String retentionTime = String.valueOf(System.currentTimeMillis() - retentionMillis);
                int rows = db.delete(tableName, "createAt<?", new String[]{retentionTime});
                SdkLog.info("Remove %s expired items", rows);
            } else {
                // The table is created only when it is missing, because CREATE TABLE without IF
                // NOT EXISTS would fail on an existing table.
                db.execSQL(sql);
            }
            cursor.close();
        } else {
            // With no cursor at all the table is assumed missing and created.
            db.execSQL(sql);
        }
        db.close();
        return true;
    }

    /**
     * Errors from the statement are printed and the transaction is ended without success, so a
     * failed insert leaves no partial row.
     */
    void insertModel(OrderDbModel model) {
        SQLiteDatabase db = available ? openWriteDatabase() : null;
        if (!available || db == null || !db.isOpen())
            return;
        db.beginTransaction();
        try {
            db.execSQL(insertSql, model.toBindArgs());
            SdkLog.debug("Add a new OrderDbModel %s in %s: ", model, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Removes at most one row because payId is the primary key; an unknown payId changes nothing.
     */
    void deleteByPayId(String payId) {
        SQLiteDatabase db = available ? openWriteDatabase() : null;
        if (!available || db == null || !db.isOpen())
            return;
        db.beginTransaction();
        try {
            SdkLog.error("Delete an OrderDbModel: " + payId);
            db.delete(tableName, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Overwrites both status and deliverState of the row with this payId; an unknown payId updates
     * zero rows and is not reported.
     */
    void updateStatus(String payId, int status, int deliverState) {
        SQLiteDatabase db = available ? openWriteDatabase() : null;
        if (!available || db == null || !db.isOpen())
            return;

        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("deliverState", deliverState);
        db.beginTransaction();
        try {
            SdkLog.info("Update OrderDbModel in %s: %s, %s", tableName, payId, status);
            db.update(tableName, values, "payId=?", new String[]{payId});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Builds SELECT * FROM table, then the condition, then the order clause, so an empty condition
     * returns every row.
     */
    private OrderDbModel[] queryModels(String condition) {
        OrderDbModel[] result = new OrderDbModel[0];
        SQLiteDatabase db = available ? openReadDatabase() : null;
        if (!available || db == null || !db.isOpen())
            return result;

        String sql = selectSql + " " + condition + " " + orderSql;
        Cursor cursor = db.rawQuery(sql, null);
        SdkLog.info("Query Model: %s", sql);
        if (cursor != null) {
            // The array is sized from the row count before reading, and fromCursor turns each row
            // into one model in query order.
            result = new OrderDbModel[cursor.getCount()];
            int i = 0;
            while (cursor.moveToNext()) {
                result[i++] = OrderDbModel.fromCursor(cursor);
            }
            cursor.close();
        }
        db.close();
        return result;
    }

    /**
     * The int is appended straight into the WHERE clause.
     */
    OrderDbModel[] queryByStatus(int status) {
        return queryModels("WHERE status=" + status);
    }

    OrderDbModel[] queryByMark(String mark) {
        // Escaped as an SQL string literal so a mark cannot alter the query
        return queryModels("WHERE mark=" + DatabaseUtils.sqlEscapeString(String.valueOf(mark)));
    }

    /**
     * Selects rows whose status is 2 or 3.
     */
    OrderDbModel[] queryFinishedPending() {
        return queryModels("WHERE (status=2 OR status=3)");
    }

    /**
     * Passes an empty condition, so no WHERE clause is added.
     */
    OrderDbModel[] queryAll() {
        return queryModels("");
    }

    /**
     * Selects rows whose status is 2 or 0.
     */
    OrderDbModel[] queryRetryable() {
        return queryModels("WHERE (status=2 OR status=0)");
    }
}
