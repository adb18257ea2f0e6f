/*
 * Maps one record per child to the BabyInformation table, keyed by a babyId that is supplied
 * rather than generated. Dates are stored as formatted text (DATE_STRING), and the long JSON
 * members as LONG_STRING text. newDaoImpl, clearTable and the two upgrade steps without a
 * parameter all reach the database through BaseDBHelper.getInstance, so they need the shared
 * helper to be set. The other steps use the connection source given to onUpgrade, and every step
 * calls the idempotent upgradeTable.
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
 * The children of the community, keyed by babyId. The JSON members (link, permission, forbidden,
 * applications) are stored as their encoded text.
 */
@DatabaseTable(tableName = "BabyInformation", daoClass = CoreDataBabyInformation.InformationDaoImpl.class)
public class CoreDataBabyInformation {
    /**
     * With id = true, the key is written as given, so it must be set before create; an unset field
     * writes babyId 0.
     */
    @DatabaseField(columnName = "babyId", id = true)
    public int _babyid = 0;
    @DatabaseField(columnName = "name")
    public String _name = null;
    /**
     * DATE_STRING stores the Date as formatted text, and null stays null.
     */
    @DatabaseField(columnName = "born", dataType = DataType.DATE_STRING)
    public java.util.Date _born = null;
    @DatabaseField(columnName = "expectedborn", dataType = DataType.DATE_STRING)
    public java.util.Date _expectedborn = null;
    @DatabaseField(columnName = "sex")
    public String _sex = null;
    @DatabaseField(columnName = "photo")
    public String _photo = null;
    @DatabaseField(columnName = "height")
    public double _height = 0;
    @DatabaseField(columnName = "weight")
    public double _weight = 0;
    @DatabaseField(columnName = "head")
    public double _head = 0;
    @DatabaseField(columnName = "measuredTime", dataType = DataType.DATE_STRING)
    public java.util.Date _measuredTime = null;
    @DatabaseField(columnName = "heightMeasuredTime", dataType = DataType.DATE_STRING)
    public java.util.Date _heightMeasuredTime = null;
    @DatabaseField(columnName = "weightMeasuredTime", dataType = DataType.DATE_STRING)
    public java.util.Date _weightMeasuredTime = null;
    @DatabaseField(columnName = "headMeasuredTime", dataType = DataType.DATE_STRING)
    public java.util.Date _headMeasuredTime = null;
    @DatabaseField(columnName = "primaryGuardian")
    public String _primaryGuardian = null;
    @DatabaseField(columnName = "primaryRelation")
    public String _primaryRelation = null;
    @DatabaseField(columnName = "relation")
    public String _relation = null;
    @DatabaseField(columnName = "communityId")
    public int _communityId = 0;
    @DatabaseField(columnName = "communityName")
    public String _communityName = null;
    @DatabaseField(columnName = "departmentId")
    public int _departmentId = 0;
    @DatabaseField(columnName = "departmentName")
    public String _departmentName = null;
    @DatabaseField(columnName = "address")
    public String _address = null;
    /**
     * LONG_STRING is TEXT in SQLite, and columnType also gives TEXT when upgradeTable adds it
     * later.
     */
    @DatabaseField(columnName = "link", dataType = DataType.LONG_STRING)
    public String _link = null;
    @DatabaseField(columnName = "permission", dataType = DataType.LONG_STRING)
    public String _permission = null;
    @DatabaseField(columnName = "forbidden", dataType = DataType.LONG_STRING)
    public String _forbidden = null;
    @DatabaseField(columnName = "applications", dataType = DataType.LONG_STRING)
    public String _applications = null;

    /**
     * Returns null if the DAO cannot be built. The error is only printed.
     */
    public static InformationDaoImpl newDaoImpl() {
        // Before a helper is set, getInstance throws "The database is not initialized", so the
        // caller gets null.
        InformationDaoImpl dao = null;
        try {
            // Built directly rather than through DaoManager, so each call creates a new DAO.
            dao = new InformationDaoImpl(BaseDBHelper.getInstance().getConnectionSource(), CoreDataBabyInformation.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    public static void clearTable() {
        try {
            // Deletes every row but keeps the table and its columns. Errors, including a missing
            // helper, are only printed.
            TableUtils.clearTable(BaseDBHelper.getInstance().getConnectionSource(), CoreDataBabyInformation.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each upgrade step adds the columns that an older table lacks; the stored rows keep their
     * values.
     */
    public static void alterColumnRelation() {
        // Gets its connection through getInstance, so this must run only after the shared helper
        // is set.
        BaseDBHelper.upgradeTable(CoreDataBabyInformation.class);
    }

    public static void upgradeV4_2_1() {
        BaseDBHelper.upgradeTable(CoreDataBabyInformation.class);
    }

    /**
     * This receives the connection source that onUpgrade has already pointed at the database being
     * upgraded.
     */
    public static void upgradeV5_0_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    public static void upgradeV5_5_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    public static void upgradeV8_10_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    public static void upgradeV9_1_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    public static void upgradeV9_3_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    public static void upgradeV11_8_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    public static void upgradeV12_13_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyInformation.class);
    }

    /**
     * Typed with Integer keys to match babyId.
     */
    public interface InformationDao extends Dao<CoreDataBabyInformation, Integer> {
    }

    public static class InformationDaoImpl extends BaseDaoImpl<CoreDataBabyInformation, Integer> implements InformationDao {
        public InformationDaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyInformation> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        /**
         * DaoManager uses the class form shown above, or this table-config form when the table is
         * configured that way.
         */
        public InformationDaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataBabyInformation> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        /**
         * Without a connection source, BaseDaoImpl needs one to be set and initialize to be called
         * before use.
         */
        public InformationDaoImpl(Class<CoreDataBabyInformation> dataClass) throws SQLException {
            super(dataClass);
        }
    }
}
