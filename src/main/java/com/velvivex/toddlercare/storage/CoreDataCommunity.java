/*
 * ORMLite mapping for the Community table, with one row per community id holding name, address,
 * logo, comment, manager, tel, applications and country. newDaoImpl and clearTable use
 * DatabaseHelper's shared connection source. The two upgrade methods add the applications and
 * country columns to an older table with raw ALTER TABLE statements. Every failure is printed and
 * swallowed; newDaoImpl then returns null.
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

@DatabaseTable(tableName = "Community", daoClass = CoreDataCommunity.CoreDataCommunityDaoImpl.class)
public class CoreDataCommunity {
    /**
     * Primary key: one row per community, and the DAO's Integer key is this id.
     */
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_COMMUNITYID, id=true)
    public int _communityId = 0;
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_NAME)
    public String _name = null;
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_ADDRESS)
    public String _address = null;
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_LOGO)
    public String _logo = null;
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_COMMENT)
    public String _comment = null;
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_MANAGER)
    public String _manager = null;
    /**
     * tel is stored as a long string, unlike the other text columns.
     */
    @DatabaseField(dataType = DataType.LONG_STRING, columnName=CoreDataCommunity.COLUMN_TEL)
    public String _tel = null;
    /**
     * The Java name differs from the column name "applications". Queries use the column constant,
     * not the field name.
     */
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_APPS)
    public String _applications = null;
    @DatabaseField(columnName=CoreDataCommunity.COLUMN_COUNTRY)
    public String _country = null;

    public static final String COLUMN_COMMUNITYID   = "communityId";
    public static final String COLUMN_NAME          = "name";
    public static final String COLUMN_ADDRESS       = "address";
    public static final String COLUMN_LOGO          = "logo";
    public static final String COLUMN_COMMENT       = "comment";
    public static final String COLUMN_MANAGER       = "manager";
    public static final String COLUMN_TEL           = "tel";
    public static final String COLUMN_APPS          = "applications";
    public static final String COLUMN_COUNTRY       = "country";

    public static CoreDataCommunityDaoImpl newDaoImpl() {
        CoreDataCommunityDaoImpl dao = null;
        try {
            dao = new CoreDataCommunityDaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataCommunity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    public static void clearTable() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), CoreDataCommunity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The table name is written into the SQL here rather than read from the DAO, so it must stay
     * equal to the annotation's tableName. Both catch blocks only print.
     */
    public static void upgradeV5_3_1(ConnectionSource connectionSource) {
        try {
            String sql = "ALTER TABLE Community ADD COLUMN applications STRING;";
            CoreDataCommunityDaoImpl dao = new CoreDataCommunityDaoImpl(connectionSource, CoreDataCommunity.class);
            dao.executeRaw(sql);

        } catch(SQLException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the country column. If the column already exists, the resulting SQLException is caught
     * and printed, and the method returns normally.
     */
    public static void upgradeV5_3_2(ConnectionSource connectionSource) {
        try {
            String sql = "ALTER TABLE Community ADD COLUMN country STRING;";
            CoreDataCommunityDaoImpl dao = new CoreDataCommunityDaoImpl(connectionSource, CoreDataCommunity.class);
            dao.executeRaw(sql);
        } catch(SQLException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public interface CoreDataCommunityDao extends Dao<CoreDataCommunity, Integer>  {
    }

    /**
     * Constructors simply pass through to BaseDaoImpl, and the key is the int communityId as an
     * Integer.
     */
    public static class CoreDataCommunityDaoImpl extends BaseDaoImpl<CoreDataCommunity, Integer> implements CoreDataCommunityDao {
        public CoreDataCommunityDaoImpl(ConnectionSource connectionSource, Class<CoreDataCommunity> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public CoreDataCommunityDaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataCommunity> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public CoreDataCommunityDaoImpl(Class<CoreDataCommunity> dataClass) throws SQLException {
            super(dataClass);
        }

    }
}
