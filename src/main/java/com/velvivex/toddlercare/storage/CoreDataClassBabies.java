/*
 * ORMLite mapping for the ClassBabies table, which links class ids to baby ids with one row per
 * pair. There is no id field, so the DAO's key type is Void, and the two columns share one unique
 * index. newDaoImpl and clearTable catch and print their failures.
 */
package com.velvivex.toddlercare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

@DatabaseTable(tableName = "ClassBabies", daoClass = CoreDataClassBabies.DaoImpl.class)
public class CoreDataClassBabies  {
    /**
     * Both columns name the same unique index, so only the pair must be unique. Class 3 may hold
     * babies 7 and 8, but a second (3, 7) row is rejected.
     */
    @DatabaseField(columnName = CoreDataClassBabies.COLUMN_CLASSID, uniqueIndexName = "classId_babyId_idx", uniqueIndex = true)
    public int _classId = 0;
    @DatabaseField(columnName = CoreDataClassBabies.COLUMN_BABYID, uniqueIndexName = "classId_babyId_idx", uniqueIndex = true)
    public int _babyid = 0;

    public static final String COLUMN_CLASSID = "classId";
    public static final String COLUMN_BABYID = "babyId";

    /**
     * Returns null when the DAO cannot be created, so callers must check for null.
     */
    public static DaoImpl newDaoImpl() {
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataClassBabies.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    public static void clearTable() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), CoreDataClassBabies.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a Void id, ORMLite's id-based operations such as queryForId cannot be used, so rows are
     * found and removed by column values.
     */
    public interface CoreDataClassBabiesDao extends Dao<CoreDataClassBabies, Void>  {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataClassBabies, Void> implements CoreDataClassBabiesDao {
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataClassBabies> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public DaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataClassBabies> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public DaoImpl(Class<CoreDataClassBabies> dataClass) throws SQLException {
            super(dataClass);
        }

    }
}
