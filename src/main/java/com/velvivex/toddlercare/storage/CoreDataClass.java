/*
 * ORMLite mapping for the Department table, with one row per class id holding a name, teachers,
 * logo, slogan and toggle flag. newDaoImpl and clearTable work on DatabaseHelper's shared
 * connection source. Each updateV method adds one column to an existing table with ALTER TABLE,
 * using a DAO built on the connection source it is given. Any error, such as the column already
 * existing, is printed and ignored.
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

@DatabaseTable(tableName = "Department", daoClass = CoreDataClass.CoreDataClassDaoImpl.class)
public class CoreDataClass {
    /**
     * Primary key: each class id has one row, and the DAO's Integer key is this value.
     */
    @DatabaseField(columnName=CoreDataClass.COLUMN_CLASSID, id=true)
    public int _classId = 0;
    @DatabaseField(columnName=CoreDataClass.COLUMN_NAME)
    public String _name = null;
    /**
     * LONG_STRING maps the teacher text to a long-text column rather than the default string type.
     */
    @DatabaseField(dataType = DataType.LONG_STRING, columnName=CoreDataClass.COLUMN_TEACHERS)
    public String _teachers = null;
    @DatabaseField(columnName=CoreDataClass.COLUMN_LOGO)
    public String _logo = null;
    @DatabaseField(columnName=CoreDataClass.COLUMN_SLOGAN)
    public String _slogan = null;
    /**
     * The initial 0 matches the DEFAULT 0 that updateV4_2_2 gives existing rows.
     */
    @DatabaseField(columnName=CoreDataClass.COLUMN_TOGGLE_FLAG)
    public int _toggleFlag = 0;

    public static final String COLUMN_CLASSID       = "classId";
    public static final String COLUMN_NAME          = "name";
    public static final String COLUMN_TEACHERS      = "teachers";
    public static final String COLUMN_SLOGAN        = "slogan";
    public static final String COLUMN_LOGO          = "logo";
    public static final String COLUMN_TOGGLE_FLAG   = "toggleFlag";

    /**
     * Returns null when construction fails, because the exception is only printed.
     */
    public static CoreDataClassDaoImpl newDaoImpl() {
        CoreDataClassDaoImpl dao = null;
        try {
            dao = new CoreDataClassDaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataClass.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    public static void clearTable() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), CoreDataClass.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the table name from the DAO's table info, so the SQL follows the annotation. Rows that
     * existed before this change read logo as null.
     */
    public static void updateV1_3_0(ConnectionSource connectionSource) {
        try {
            CoreDataClassDaoImpl dao = new CoreDataClassDaoImpl(connectionSource, CoreDataClass.class);
            String sql = "ALTER TABLE '" + dao.getTableInfo().getTableName()+ "' ADD COLUMN logo STRING" + ";";
            dao.executeRaw(sql);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DEFAULT 0 fills rows that already exist, so they read toggleFlag as 0, the same as new
     * objects.
     */
    public static void updateV4_2_2(ConnectionSource connectionSource) {
        
        try {
            CoreDataClassDaoImpl dao = new CoreDataClassDaoImpl(connectionSource, CoreDataClass.class);
            String sql = "ALTER TABLE '" + dao.getTableInfo().getTableName()+ "' ADD COLUMN toggleFlag INTEGER DEFAULT 0;";
            dao.executeRaw(sql);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the slogan column. Earlier rows get null, which matches the field's initial value.
     */
    public static void updateV11_9_0(ConnectionSource connectionSource) {
        try {
            CoreDataClassDaoImpl dao = new CoreDataClassDaoImpl(connectionSource, CoreDataClass.class);
            String sql = "ALTER TABLE '" + dao.getTableInfo().getTableName()+ "' ADD COLUMN slogan STRING" + ";";
            dao.executeRaw(sql);

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public interface CoreDataClassDao extends Dao<CoreDataClass, Integer>  {
    }

    /**
     * Constructors only forward to BaseDaoImpl. The Integer key matches the int classId.
     */
    public static class CoreDataClassDaoImpl extends BaseDaoImpl<CoreDataClass, Integer> implements CoreDataClassDao {
        public CoreDataClassDaoImpl(ConnectionSource connectionSource, Class<CoreDataClass> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public CoreDataClassDaoImpl(ConnectionSource connectionSource,
                               DatabaseTableConfig<CoreDataClass> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public CoreDataClassDaoImpl(Class<CoreDataClass> dataClass) throws SQLException {
            super(dataClass);
        }

    }
}
