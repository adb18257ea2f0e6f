/*
 * Maps photo distribution tasks to the PhotoDistribute table and wraps it in static helpers that
 * all use BaseDBHelper's shared connection source. newDaoImpl builds the table's DAO, clearTable
 * deletes every row, and generateLocalId uses a DAO from newDaoImpl to read the smallest stored
 * id. All three print failures and carry on, so callers get null, no signal, or -1 instead of an
 * exception.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Photo distribution tasks, keyed by the task's key, so the server's answer replaces the row saved
 * before it under the same key. That row gets a local id from generateLocalId: local ids are
 * negative, so they never meet a server id.
 * babies, photos, localpaths and uploads hold JSON text.
 */
@DatabaseTable(tableName = "PhotoDistribute", daoClass = CoreDataPhotoDistribute.DaoImpl.class)
public class CoreDataPhotoDistribute {
    /**
     * Ordinary data, not the primary key. A row may hold a server id here or a negative one from
     * generateLocalId.
     */
    @DatabaseField(columnName = "id")
    public int id = 0;
    @DatabaseField(columnName = "key", id = true)
    public String key = null;
    @DatabaseField(columnName = "userid")
    public int userid = 0;
    @DatabaseField(columnName = "communityid")
    public int communityid = 0;
    @DatabaseField(columnName = "status")
    public int status = 0;
    /**
     * DATE_STRING stores the date as formatted text rather than as a number.
     */
    @DatabaseField(columnName = "createtime", dataType = DataType.DATE_STRING)
    public java.util.Date createtime = null;
    @DatabaseField(columnName = "modifytime", dataType = DataType.DATE_STRING)
    public java.util.Date modifytime = null;
    @DatabaseField(columnName = "babies", dataType = DataType.LONG_STRING)
    public String babies = null;
    @DatabaseField(columnName = "photos", dataType = DataType.LONG_STRING)
    public String photos = null;
    @DatabaseField(columnName = "localpaths", dataType = DataType.LONG_STRING)
    public String localpaths = null;
    @DatabaseField(columnName = "uploads", dataType = DataType.LONG_STRING)
    public String uploads = null;

    /**
     * Returns null if the DAO cannot be built. The error is only printed.
     */
    public static DaoImpl newDaoImpl() {
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(BaseDBHelper.getInstance().getConnectionSource(), CoreDataPhotoDistribute.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null when construction threw, so callers must check before use.
        return dao;
    }

    public static void clearTable() {
        try {
            TableUtils.clearTable(BaseDBHelper.getInstance().getConnectionSource(), CoreDataPhotoDistribute.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One below the smallest id stored so far, and at most -1.
     */
    public static int generateLocalId() {
        long smallest = 0;
        DaoImpl dao = newDaoImpl();
        if (dao != null) {
            try {
                // The minimum of the id column over the whole table, server ids and local ids
                // alike.
                smallest = dao.queryRawValue("SELECT MIN(id) FROM PhotoDistribute");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // The cast applies to the minimum, and then 1 is subtracted. A smallest id of 57 gives
        // min(57, 0) - 1 = -1, and one of -3 gives -4. If the DAO was null or the query failed,
        // smallest stays 0 and the result is -1.
        return (int) Math.min(smallest, 0) - 1;
    }

    public interface PhotoDistributeDao extends Dao<CoreDataPhotoDistribute, Integer> {
    }

    /**
     * The constructors only pass through to BaseDaoImpl. The table annotation names this class as
     * the DAO that ORMLite builds for the table.
     */
    public static class DaoImpl extends BaseDaoImpl<CoreDataPhotoDistribute, Integer> implements PhotoDistributeDao {
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataPhotoDistribute> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public DaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataPhotoDistribute> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public DaoImpl(Class<CoreDataPhotoDistribute> dataClass) throws SQLException {
            super(dataClass);
        }
    }
}
