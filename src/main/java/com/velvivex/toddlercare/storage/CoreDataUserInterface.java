/*
 * ORMLite mapping for the UserInterface table, which stores one list string for each order type.
 * This class supplies the mapping and the DAO. Table initialization and each version upgrade are
 * delegated to static methods of UserInterface with the same names.
 */
package com.velvivex.toddlercare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.velvivex.toddlercare.data.UserInterface;

import java.sql.SQLException;

@DatabaseTable(tableName = "UserInterface", daoClass = CoreDataUserInterface.DaoImpl.class)
public class CoreDataUserInterface {
    /**
     * Primary key: each order type holds exactly one list row.
     */
    @DatabaseField(columnName = CoreDataUserInterface.COLUMN_ORDERTYPE, id = true)
    public int _orderType = 0;
    @DatabaseField(columnName = CoreDataUserInterface.COLUMN_LIST)
    public String _list = null;

    public static final String COLUMN_ORDERTYPE    = "orderType";
    public static final String COLUMN_LIST      = "list";

    /**
     * Like the other storage classes, returns null when the DAO cannot be built.
     */
    public static DaoImpl newDaoImpl() {
        DaoImpl dao = null;
        try {
            dao = new DaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataUserInterface.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    /**
     * Implements MyDao, declared below, with an Integer key that matches orderType.
     */
    public static class DaoImpl extends BaseDaoImpl<CoreDataUserInterface, Integer> implements MyDao {
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataUserInterface> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public DaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataUserInterface> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public DaoImpl(Class<CoreDataUserInterface> dataClass) throws SQLException {
            super(dataClass);
        }

    }

    public interface MyDao extends Dao<CoreDataUserInterface, Integer> {
    }

    /**
     * The setup work lives entirely in UserInterface.initializeTable(); this call only forwards to
     * it.
     */
    public static void initializeTable() {
        UserInterface.initializeTable();
    }

    /**
     * Each upgrade method forwards unchanged to the UserInterface method of the same name. The
     * calls in this row cover the listed versions.
     */
    public static void upgradeV1_3_2() { UserInterface.upgradeV1_3_2(); }
    public static void upgradeV5_5_0() { UserInterface.upgradeV5_5_0(); }
    public static void upgradeV6_0_0() { UserInterface.upgradeV6_0_0(); }
    public static void upgradeV6_0_1() { UserInterface.upgradeV6_0_1(); }
    public static void upgradeV11_10_0() { UserInterface.upgradeV11_10_0(); }

}
