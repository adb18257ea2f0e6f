/*
 * ORMLite mapping for the BabyHistory2 table. The table has no primary key, so one baby can have
 * many visit-date rows. Its DAO adds two raw-SQL deletes: one removes all of a baby's rows, and
 * the other removes only the rows for one baby on one date. newDaoImpl and clearTable catch and
 * print failures; newDaoImpl then returns null.
 */
package com.velvivex.toddlercare.storage;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.types.DateStringType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

@DatabaseTable(tableName = "BabyHistory2", daoClass = CoreDataBabyHistory2.DaoImpl.class)
public class CoreDataBabyHistory2 {
    /**
     * No id=true here, so identical baby and date rows may repeat. Rows are removed with the raw
     * deletes below rather than by id.
     */
    @DatabaseField(columnName=CoreDataBabyHistory2.COLUMN_NAME_BABYID)
    public int _babyId = 0;
    @DatabaseField(columnName=CoreDataBabyHistory2.COLUMN_NAME_VISITDATE, dataType=DataType.DATE_STRING)
    public java.util.Date _visitDate = null;

    public static final String COLUMN_NAME_BABYID = "babyId";
    public static final String COLUMN_NAME_VISITDATE = "visitDate";

    public static CoreDataBabyHistory2.DaoImpl newDaoImpl() {
        CoreDataBabyHistory2.DaoImpl dao = null;
        try {
            dao = new CoreDataBabyHistory2.DaoImpl(DatabaseHelper.getInstance().getConnectionSource(), CoreDataBabyHistory2.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dao;
    }

    public static void clearTable() {
        try {
            TableUtils.clearTable(DatabaseHelper.getInstance().getConnectionSource(), CoreDataBabyHistory2.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface CoreDataBabyHistoryDao extends Dao<CoreDataBabyHistory2, Integer>  {
    }

    public static class DaoImpl extends BaseDaoImpl<CoreDataBabyHistory2, Integer> implements CoreDataBabyHistoryDao {
        public DaoImpl(ConnectionSource connectionSource, Class<CoreDataBabyHistory2> dataClass)
                throws SQLException {
            super(connectionSource, dataClass);
        }

        public DaoImpl(ConnectionSource connectionSource,
                       DatabaseTableConfig<CoreDataBabyHistory2> tableConfig) throws SQLException {
            super(connectionSource, tableConfig);
        }

        public DaoImpl(Class<CoreDataBabyHistory2> dataClass) throws SQLException {
            super(dataClass);
        }

        /**
         * Linear scan over the mapped fields. For example, "visitDate" returns the _visitDate
         * field type, and a name with no mapped column returns null.
         */
        protected FieldType getFieldTypeByColumnName(String columnName) {
            for (FieldType field : getTableInfo().getFieldTypes()) {
                if (field.getColumnName().equals(columnName)) {
                    return field;
                }
            }

            return null;
        }

        public void deleteByBabyId (int nBabyId) throws SQLException {
            // The table name is written out here and must match tableName in the annotation above.
            // The baby id is bound to the ? as a string, and every row for that baby is deleted.
            String stmt = "delete from BabyHistory2 WHERE " + COLUMN_NAME_BABYID + " = ?";
            this.executeRaw(stmt, String.valueOf(nBabyId));
        }

        public void deleteByItem (int nBabyId, java.util.Date date) throws SQLException {
            // convert the date to the same string form that the column stores
            FieldType fieldType = this.getFieldTypeByColumnName(COLUMN_NAME_VISITDATE);
            // Formats the date with the field's own date-string settings, so the argument equals
            // the stored text exactly. Any other format would match no rows.
            Object arg = DateStringType.getSingleton().javaToSqlArg(fieldType, date);
            String dateArg = (String) arg;
            String stmt = "delete from BabyHistory2 WHERE " + COLUMN_NAME_BABYID + " = ? AND "
                        + COLUMN_NAME_VISITDATE + " = ?";
            // Deletes only rows whose baby id and date text both match. When none match, nothing
            // changes and no error is raised.
            this.executeRaw(stmt, String.valueOf(nBabyId), dateArg);
        }
    }
}
