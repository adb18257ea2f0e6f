/*
 * ORMLite mapping for the BabyHistory table, which keeps one visit date for each baby id.
 * newDaoImpl builds a DAO on DatabaseHelper's shared connection source, and clearTable deletes
 * every row; both print any exception and go on.
 */
package com.velvivex.toddlercare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

@DatabaseTable(tableName = "BabyHistory", daoClass = CoreDataBabyHistory.DaoImpl.class)
public class CoreDataBabyHistory {
    /**
     * id=true makes babyId the primary key, so each baby has at most one row and only one visit
     * date can be kept per baby.
     */
    @DatabaseField(columnName=CoreDataBabyHistory.COLUMN_NAME_BABYID, id=true)
    public int _babyId = 0;
    /**
     * DATE_STRING stores the Date as formatted text rather than as a number, so raw SQL on this
     * column must compare against the same text form.
     */
    @DatabaseField(columnName=CoreDataBabyHistory.COLUMN_NAME_VISITDATE, dataType=DataType.DATE_STRING)
    public java.util.Date _visitDate = null;

    public static final String COLUMN_NAME_BABYID = "babyId";
    public static final String COLUMN_NAME_VISITDATE = "visitDate";

    /**
     * Returns null when the DAO cannot be built, so callers must check for null before using it.
     */
    public static CoreDataBabyHistory.DaoImpl newDaoImpl() {
        CoreDataBabyHistory.DaoImpl dao = null;
        try {
            dao = new CoreDataBabyHistory.DaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataBabyHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    public static void clearTable() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), CoreDataBabyHistory.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface CoreDataBabyHistoryDao extends Dao<CoreDataBabyHistory, Integer>  {
    }

    /**
     * The Integer key type matches the int primary key. Each constructor just forwards to
     * BaseDaoImpl.
     */
    public static class DaoImpl extends BaseDaoImpl<CoreDataBabyHistory, Integer> implements CoreDataBabyHistoryDao {
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyHistory> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public DaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataBabyHistory> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public DaoImpl(Class<CoreDataBabyHistory> dataClass) throws SQLException {
            super(dataClass);
        }

    }
}
