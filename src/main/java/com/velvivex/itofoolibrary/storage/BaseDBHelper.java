/*
 * Opens one SQLCipher-encrypted SQLite database through OrmLite. The constructor loads the native
 * libraries and keeps the key, and getConnectionSource opens the file with that key on first use,
 * then hands the same CipherConnectionSource to every DAO. The framework callbacks onCreate and
 * onUpgrade first point that connection source at the database they receive, and then call the
 * subclass's abstract versions. A single static helper is shared through getInstance and
 * freeInstance, and close detaches the connection before closing the file. checkEncryptDatabase is
 * meant to run before opening, and upgradeTable adds missing columns during upgrades.
 */
package com.velvivex.itofoolibrary.storage;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.util.HashSet;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * OrmLite helper over one encrypted database, opened with the key its subclass passes in. The
 * subclass creates the tables in onCreate and migrates them in onUpgrade; the helper of the
 * logged-in user is kept in databaseHelper and reached through getInstance.
 */
public abstract class BaseDBHelper extends SQLiteOpenHelper
{
	/** File name of a user's database: the lowercased user id followed by this suffix. */
	private static final String DATABASE_NAME_SUFFIX = "-itofoo-encrypt.db";

	/**
	 * Shared by every subclass. It stays null until a subclass stores its helper here, and
	 * freeInstance sets it back to null.
	 */
	protected static BaseDBHelper databaseHelper = null;

	private final String mSecretKey;
	/**
	 * Created once and kept through close and reopen, with only its database reference changing,
	 * so DAOs built on it keep working after getConnectionSource opens the file again.
	 */
	private final CipherConnectionSource mConnectionSource = new CipherConnectionSource();

	public BaseDBHelper(Context context, String databaseName, String secretKey, int databaseVersion)
	{
		super(context, databaseName, null, databaseVersion);
		// The native SQLCipher libraries must be loaded before any database call.
		SQLiteDatabase.loadLibs(context);
		mSecretKey = secretKey;
	}

	/**
	 * The helper of the logged-in user. Throws when no database has been initialized, or it was
	 * freed, so that callers never write into another user's file.
	 */
	public static BaseDBHelper getInstance() throws Exception
	{
		// Read once into a local, so the null check and the return see the same value even if
		// freeInstance runs in between.
		BaseDBHelper helper = databaseHelper;
		if(helper == null) {
			throw new Exception("The database is not initialized");
		}
		return helper;
	}

	/**
	 * Closes the database of the shared helper and forgets it (on logout).
	 */
	public static void freeInstance()
	{
		BaseDBHelper helper = databaseHelper;
		// Cleared before closing, so from this point getInstance throws rather than return a
		// helper whose database is being closed.
		databaseHelper = null;
		if(helper != null) {
			helper.close();
		}
	}

	/**
	 * Opens the database with the key on first use; onCreate or onUpgrade run then.
	 */
	public synchronized ConnectionSource getConnectionSource()
	{
		// The table argument is ignored. This is false before the first open, after close, and
		// when the attached database was closed.
		if(!mConnectionSource.isOpen(null)) {
			// getWritableDatabase may run onCreate or onUpgrade, which attach this same database
			// before this line attaches it again.
			mConnectionSource.setDatabase(getWritableDatabase(mSecretKey));
		}
		return mConnectionSource;
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		// The table must be attached before the subclass runs, because the subclass creates tables
		// through OrmLite while getWritableDatabase has not yet returned.
		mConnectionSource.setDatabase(db);
		onCreate(db, mConnectionSource);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		mConnectionSource.setDatabase(db);
		onUpgrade(db, mConnectionSource, oldVersion, newVersion);
	}

	public abstract void onCreate(SQLiteDatabase db, ConnectionSource connectionSource);

	public abstract void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion);

	@Override
	public synchronized void close()
	{
		// Detaching first makes any later DAO call fail with "The database is closed" rather than
		// touch a closed database.
		mConnectionSource.setDatabase(null);
		super.close();
	}

	/**
	 * Checks the user's existing database file against the key it will be opened with. A file
	 * that cannot be read with that key (another key, or damaged) is deleted, so that the helper
	 * creates it afresh and fills it from the server again.
	 */
	protected static void checkEncryptDatabase(Context ctx, String userid, String secretKey)
	{
		File file = ctx.getDatabasePath(userid + DATABASE_NAME_SUFFIX);
		// If there is no file yet, there is nothing to check, and the helper will create one.
		if(!file.exists()) {
			return;
		}
		SQLiteDatabase db = null;
		try {
			// A wrong key may fail here or at the query below, and both cases land in the catch.
			db = SQLiteDatabase.openOrCreateDatabase(file, secretKey, null);
			// Reading sqlite_master forces a page to be decrypted, so a key that does not fit the
			// file fails here.
			Cursor cursor = db.rawQuery("SELECT count(*) FROM sqlite_master", null);
			cursor.close();
		} catch(Exception e) {
			Log.w("BaseDBHelper", "Database " + file.getName() + " cannot be opened with its key, recreating it", e);
			// The database is closed before the file is deleted, and db is nulled so that finally
			// does not close it a second time.
			if(db != null) {
				db.close();
				db = null;
			}
			ctx.deleteDatabase(file.getName());
		} finally {
			if(db != null) {
				db.close();
			}
		}
	}

	/**
	 * One upgrade step of a table: creates it when it is missing and adds each column that the
	 * class maps and the stored table lacks, so rows written by an older version keep their
	 * values and read the new columns as null. Errors are printed and the upgrade goes on.
	 */
	static <T> void upgradeTable(ConnectionSource connectionSource, Class<T> dataClass)
	{
		try {
			// This covers a table that did not exist when the file was first created.
			TableUtils.createTableIfNotExists(connectionSource, dataClass);
			Dao<T, ?> dao = DaoManager.createDao(connectionSource, dataClass);
			// The cast holds for DAOs that extend BaseDaoImpl, which is what DaoManager builds for
			// these classes. Any other DAO type throws ClassCastException, and the catch below
			// takes it.
			TableInfo<T, ?> tableInfo = ((com.j256.ormlite.dao.BaseDaoImpl<T, ?>)dao).getTableInfo();
			String tableName = tableInfo.getTableName();

			HashSet<String> columns = new HashSet<String>();
			GenericRawResults<String[]> results = dao.queryRaw("PRAGMA table_info('" + tableName + "')");
			try {
				for(String[] row : results) {
					// Names are lowercased because SQLite column names ignore case, so "babyId"
					// and "babyid" count as one column.
					columns.add(row[1].toLowerCase());
				}
			} finally {
				results.close();
			}

			for(FieldType field : tableInfo.getFieldTypes()) {
				// Foreign collections have no column. Columns that already exist are skipped, so
				// repeating a step adds nothing, which lets every upgrade step call this method
				// with the same class.
				if(field.isForeignCollection() || columns.contains(field.getColumnName().toLowerCase())) {
					continue;
				}
				// The new column has no DEFAULT, so existing rows read null there. The whole loop
				// is inside one try, so a failing ALTER stops the columns that follow it.
				dao.executeRaw("ALTER TABLE '" + tableName + "' ADD COLUMN " + field.getColumnName() + " " + columnType(field));
			}
		} catch(Exception e) {
			// The error is caught here, so it never reaches the caller's onUpgrade, and that
			// upgrade carries on.
			e.printStackTrace();
		}
	}

	/** The upgrade step of a table whose caller has no connection source at hand. */
	static <T> void upgradeTable(Class<T> dataClass)
	{
		try {
			// This needs the shared helper: without one, getInstance throws, the error is printed
			// and nothing is upgraded.
			upgradeTable(getInstance().getConnectionSource(), dataClass);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps OrmLite's SQL type to a SQLite column type for ALTER TABLE. For example, a double field
	 * gets REAL, while DATE_STRING and LONG_STRING fields fall to TEXT.
	 */
	private static String columnType(FieldType field)
	{
		switch(field.getSqlType()) {
			case BOOLEAN:
			case BYTE:
			case SHORT:
			case INTEGER:
			case LONG:
				return "INTEGER";
			case FLOAT:
			case DOUBLE:
				return "REAL";
			case BYTE_ARRAY:
			case SERIALIZABLE:
			case BLOB:
				return "BLOB";
			default:
				return "TEXT";
		}
	}
}
