/*
 * Adapts OrmLite's ConnectionSource and DatabaseConnection to a SQLCipher SQLiteDatabase, so the
 * DAOs of BaseDBHelper run on the encrypted file. setDatabase swaps the single CipherConnection in
 * or out, and every connection request returns either that connection or the one saved for a
 * transaction. Inserts, updates and deletes go through execSQL followed by SELECT changes().
 * Queries go through rawQuery with text arguments, and transactions map to the database's nested
 * begin and end calls. CipherStatement collects bound arguments by index and runs its SQL only
 * when a cursor or a run method first needs it.
 */
package com.velvivex.itofoolibrary.storage;

import android.database.Cursor;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.BaseConnectionSource;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.support.GeneratedKeyHolder;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * OrmLite's ConnectionSource over the encrypted database of BaseDBHelper: one connection, which
 * runs OrmLite's statements through the SQLCipher database.
 */
class CipherConnectionSource extends BaseConnectionSource
{
	/**
	 * Tells OrmLite to generate SQLite syntax and type handling, as for the stock Android
	 * database.
	 */
	private static final DatabaseType DATABASE_TYPE = new SqliteAndroidDatabaseType();

	/**
	 * Null while no database is attached. Each setDatabase replaces it rather than reopening it.
	 */
	private CipherConnection mConnection = null;

	synchronized void setDatabase(SQLiteDatabase db)
	{
		mConnection = (db == null) ? null : new CipherConnection(db);
	}

	private synchronized CipherConnection connection() throws SQLException
	{
		// Thrown as the checked SQLException that OrmLite callers already handle.
		if(mConnection == null) {
			throw new SQLException("The database is closed");
		}
		return mConnection;
	}

	@Override
	public DatabaseConnection getReadOnlyConnection(String tableName) throws SQLException
	{
		// One connection serves both reads and writes.
		return getReadWriteConnection(tableName);
	}

	@Override
	public DatabaseConnection getReadWriteConnection(String tableName) throws SQLException
	{
		// A connection saved for the current transaction takes precedence over the plain one.
		DatabaseConnection saved = getSavedConnection();
		return (saved != null) ? saved : connection();
	}

	@Override
	public void releaseConnection(DatabaseConnection connection)
	{
		// the one connection stays open for the life of the helper
	}

	@Override
	public boolean saveSpecialConnection(DatabaseConnection connection) throws SQLException
	{
		// BaseConnectionSource keeps the saved connection per thread, and clearSpecial releases
		// it.
		return saveSpecial(connection);
	}

	@Override
	public void clearSpecialConnection(DatabaseConnection connection)
	{
		clearSpecial(connection, null);
	}

	@Override
	public void close()
	{
		// This only detaches the database. The SQLiteDatabase itself stays open until
		// BaseDBHelper.close closes it through SQLiteOpenHelper.
		setDatabase(null);
	}

	@Override
	public void closeQuietly()
	{
		close();
	}

	@Override
	public DatabaseType getDatabaseType()
	{
		return DATABASE_TYPE;
	}

	@Override
	public synchronized boolean isOpen(String tableName)
	{
		// Also false when the database was closed while still attached.
		return mConnection != null && mConnection.mDb.isOpen();
	}

	@Override
	public boolean isSingleConnection(String tableName)
	{
		// One shared connection serves every table.
		return true;
	}

	/** A bound value as SQLite takes it: numbers, text, blobs or null. */
	static Object toSqlValue(Object arg)
	{
		// Examples: true becomes 1L, 2.5f becomes 2.5 as a double, Integer 7 becomes 7L, and
		// Character 'x' becomes "x" through toString.
		if(arg == null || arg instanceof byte[] || arg instanceof String) {
			return arg;
		}
		if(arg instanceof Boolean) {
			return ((Boolean)arg) ? 1L : 0L;
		}
		if(arg instanceof Float || arg instanceof Double || arg instanceof BigDecimal) {
			return ((Number)arg).doubleValue();
		}
		if(arg instanceof Number) {
			return ((Number)arg).longValue();
		}
		return arg.toString();
	}

	static Object[] toSqlValues(Object[] args)
	{
		// A null array gives an empty one, so a statement without parameters binds nothing.
		Object[] values = new Object[args == null ? 0 : args.length];
		for(int i = 0; i < values.length; i++) {
			values[i] = toSqlValue(args[i]);
		}
		return values;
	}

	/** Query arguments go in as text; SQLite compares them by the column's affinity. */
	static String[] toQueryArgs(Object[] args)
	{
		String[] strings = new String[args == null ? 0 : args.length];
		for(int i = 0; i < strings.length; i++) {
			// Booleans become "1" or "0", and numbers become their long or double text: for
			// example, 3 becomes "3" and 2.5f becomes "2.5".
			Object value = toSqlValue(args[i]);
			strings[i] = (value == null) ? null : value.toString();
		}
		return strings;
	}

	static long queryLong(SQLiteDatabase db, String sql, String[] args) throws SQLException
	{
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, args);
			// Returns the first column of the first row; an empty result gives 0.
			return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
		} catch(android.database.SQLException e) {
			// Wraps the Android runtime exception in the checked java.sql.SQLException that
			// OrmLite expects.
			throw new SQLException("Query failed: " + sql, e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	/** Runs a changing statement and returns how many rows it changed. */
	static int execute(SQLiteDatabase db, String sql, Object[] args) throws SQLException
	{
		try {
			// execSQL returns nothing, so the row count is read by a separate query.
			db.execSQL(sql, toSqlValues(args));
		} catch(android.database.SQLException e) {
			throw new SQLException("Statement failed: " + sql, e);
		}
		// changes() counts the rows changed by the latest INSERT, UPDATE or DELETE on this
		// connection; for example, an UPDATE that matches 3 rows gives 3. After any other
		// statement it still holds the previous count.
		return (int)queryLong(db, "SELECT changes()", null);
	}

	/**
	 * Only the name is kept, because nesting is handled by the database's own transaction stack.
	 */
	private static class CipherSavepoint implements Savepoint
	{
		private final String mName;

		CipherSavepoint(String name)
		{
			mName = name;
		}

		@Override
		public int getSavepointId()
		{
			return 0;
		}

		@Override
		public String getSavepointName()
		{
			return mName;
		}
	}

	private static class CipherConnection implements DatabaseConnection
	{
		/**
		 * Read directly by the outer isOpen.
		 */
		final SQLiteDatabase mDb;

		CipherConnection(SQLiteDatabase db)
		{
			mDb = db;
		}

		@Override
		public boolean isAutoCommitSupported()
		{
			return true;
		}

		@Override
		public boolean isAutoCommit()
		{
			// Inside a transaction, statements are not committed one by one, so auto-commit is
			// reported as off.
			return !mDb.inTransaction();
		}

		@Override
		public void setAutoCommit(boolean autoCommit)
		{
			// Turning auto-commit on commits an open transaction. Turning it off opens a
			// transaction only when none is open, so repeated calls do not nest.
			if(autoCommit) {
				if(mDb.inTransaction()) {
					mDb.setTransactionSuccessful();
					mDb.endTransaction();
				}
			} else if(!mDb.inTransaction()) {
				mDb.beginTransaction();
			}
		}

		@Override
		public Savepoint setSavePoint(String name)
		{
			// Each savepoint opens one nested transaction level, and commit, rollback or release
			// each end exactly one level, so the calls must pair up.
			mDb.beginTransaction();
			return new CipherSavepoint(name);
		}

		@Override
		public void commit(Savepoint savePoint)
		{
			// Changes reach the file only when the outermost level ends successfully.
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}

		@Override
		public void rollback(Savepoint savePoint)
		{
			// Ending a level without setTransactionSuccessful rolls it back, and at a nested level
			// it also makes the whole outer transaction roll back when that ends.
			mDb.endTransaction();
		}

		@Override
		public void releaseSavePoint(Savepoint savePoint)
		{
			// a nested level ends here and is committed with its outer transaction
			mDb.setTransactionSuccessful();
			mDb.endTransaction();
		}

		@Override
		public int executeStatement(String statementStr, int resultFlags) throws SQLException
		{
			// Runs with no arguments bound; this is the path for DDL such as CREATE TABLE.
			return execute(mDb, statementStr, null);
		}

		@Override
		public CompiledStatement compileStatement(String statement, StatementType type, FieldType[] argFieldTypes, int resultFlags, boolean cacheStore)
		{
			// Nothing is compiled here: the SQL stays as text and runs when the statement is
			// executed.
			return new CipherStatement(mDb, statement, type, cacheStore);
		}

		@Override
		public int insert(String statement, Object[] args, FieldType[] argfieldTypes, GeneratedKeyHolder keyHolder) throws SQLException
		{
			int rows = execute(mDb, statement, args);
			if(keyHolder != null) {
				// last_insert_rowid() returns the rowid of the latest insert on this connection.
				// For a generated integer id column, that rowid is the new id.
				keyHolder.addKey(queryLong(mDb, "SELECT last_insert_rowid()", null));
			}
			return rows;
		}

		@Override
		public int update(String statement, Object[] args, FieldType[] argfieldTypes) throws SQLException
		{
			return execute(mDb, statement, args);
		}

		@Override
		public int delete(String statement, Object[] args, FieldType[] argfieldTypes) throws SQLException
		{
			return execute(mDb, statement, args);
		}

		@Override
		public <T> Object queryForOne(String statement, Object[] args, FieldType[] argfieldTypes, GenericRowMapper<T> rowMapper, ObjectCache objectCache) throws SQLException
		{
			Cursor cursor;
			try {
				cursor = mDb.rawQuery(statement, toQueryArgs(args));
			} catch(android.database.SQLException e) {
				throw new SQLException("Query failed: " + statement, e);
			}
			// Passing true lets these results store mapped objects in objectCache.
			AndroidDatabaseResults results = new AndroidDatabaseResults(cursor, objectCache, true);
			try {
				if(!results.first()) {
					return null;
				}
				T first = rowMapper.mapRow(results);
				// One row past the first is read, so a second row returns the MORE_THAN_ONE marker
				// instead of the mapped row, letting callers tell a unique match from several.
				return results.next() ? MORE_THAN_ONE : first;
			} finally {
				// The cursor is closed on every path, including when mapRow throws.
				results.close();
			}
		}

		@Override
		public long queryForLong(String statement) throws SQLException
		{
			return queryLong(mDb, statement, null);
		}

		@Override
		public long queryForLong(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException
		{
			return queryLong(mDb, statement, toQueryArgs(args));
		}

		@Override
		public void close()
		{
			mDb.close();
		}

		@Override
		public void closeQuietly()
		{
			close();
		}

		@Override
		public boolean isClosed()
		{
			return !mDb.isOpen();
		}

		@Override
		public boolean isTableExists(String tableName) throws SQLException
		{
			// A table's row in sqlite_master has tbl_name equal to its own name.
			return queryLong(mDb, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND tbl_name = ?", new String[] { tableName }) > 0;
		}

		@Override
		public java.sql.Connection getUnderlyingConnection()
		{
			// There is no JDBC connection behind SQLCipher.
			return null;
		}
	}

	private static class CipherStatement implements CompiledStatement
	{
		private final SQLiteDatabase mDb;
		private final String mSql;
		private final StatementType mType;
		private final boolean mCacheStore;
		/**
		 * Holds the arguments by parameter index, padded with nulls as setObject requires.
		 */
		private final ArrayList<Object> mArgs = new ArrayList<Object>();
		/**
		 * A value of 0 means no LIMIT is added.
		 */
		private int mMaxRows = 0;
		/**
		 * Opened on first use and reused by every later call until close.
		 */
		private Cursor mCursor = null;

		CipherStatement(SQLiteDatabase db, String sql, StatementType type, boolean cacheStore)
		{
			mDb = db;
			mSql = sql;
			mType = type;
			mCacheStore = cacheStore;
		}

		private Cursor getCursor() throws SQLException
		{
			if(mCursor == null) {
				// For example, "SELECT * FROM BabyInformation" with a maximum of 1 becomes "SELECT
				// * FROM BabyInformation LIMIT 1".
				String sql = (mMaxRows > 0) ? mSql + " LIMIT " + mMaxRows : mSql;
				try {
					// The cursor is kept, so arguments set after this point are not seen.
					mCursor = mDb.rawQuery(sql, toQueryArgs(mArgs.toArray()));
					mCursor.moveToFirst();
				} catch(android.database.SQLException e) {
					throw new SQLException("Query failed: " + sql, e);
				}
			}
			return mCursor;
		}

		@Override
		public int getColumnCount() throws SQLException
		{
			// Column information needs the query to have run, so this opens the cursor.
			return getCursor().getColumnCount();
		}

		@Override
		public String getColumnName(int column) throws SQLException
		{
			return getCursor().getColumnName(column);
		}

		@Override
		public int runUpdate() throws SQLException
		{
			// StatementType says which run method a statement allows, and a mismatch throws an
			// unchecked exception.
			if(!mType.isOkForUpdate()) {
				throw new IllegalArgumentException("Cannot call update on a " + mType + " statement");
			}
			return execute(mDb, mSql, mArgs.toArray());
		}

		@Override
		public DatabaseResults runQuery(ObjectCache objectCache) throws SQLException
		{
			if(!mType.isOkForQuery()) {
				throw new IllegalArgumentException("Cannot call query on a " + mType + " statement");
			}
			// The results wrap the statement's own cursor, so closing the statement also closes
			// what the results read.
			return new AndroidDatabaseResults(getCursor(), objectCache, mCacheStore);
		}

		@Override
		public int runExecute() throws SQLException
		{
			if(!mType.isOkForExecute()) {
				throw new IllegalArgumentException("Cannot call execute on a " + mType + " statement");
			}
			return execute(mDb, mSql, mArgs.toArray());
		}

		@Override
		public void close()
		{
			if(mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}

		@Override
		public void closeQuietly()
		{
			close();
		}

		@Override
		public void cancel()
		{
			// There is no running statement to interrupt, so cancel only drops the cursor.
			close();
		}

		@Override
		public void setObject(int parameterIndex, Object obj, SqlType sqlType)
		{
			// SqlType is not used, because toSqlValue picks the binding from the object's class.
			// For example, setting index 2 on an empty list adds three nulls and then puts obj at
			// index 2.
			while(mArgs.size() <= parameterIndex) {
				mArgs.add(null);
			}
			mArgs.set(parameterIndex, obj);
		}

		@Override
		public void setMaxRows(int max)
		{
			mMaxRows = max;
		}

		@Override
		public void setQueryTimeout(long millis)
		{
			// SQLite runs each statement to its end: there is no timeout to set
		}

		@Override
		public String getStatement()
		{
			return mSql;
		}
	}
}
