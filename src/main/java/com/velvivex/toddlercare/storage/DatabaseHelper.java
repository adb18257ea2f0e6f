/*
 * Opens and migrates a per-user encrypted SQLite database through ORMLite, with SQLCipher
 * supplying the database type. initializeDatabase derives the file name and secret key from the
 * logged-in user name and builds the helper. Callers then reach that instance through the static
 * getInstance and release it with freeInstance. On a fresh file, onCreate creates every table at
 * the current schema. On an older file, onUpgrade falls through a switch, starting at the stored
 * version and running every later upgrade step in order up to the newest.
 */
package com.velvivex.toddlercare.storage;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.network.security.AESEncrypt;
import com.velvivex.itofoolibrary.storage.BaseDBHelper;
import com.velvivex.itofoolibrary.storage.CoreDataBabyEvent;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation;
import com.velvivex.itofoolibrary.storage.CoreDataBabySetting;
import com.velvivex.itofoolibrary.storage.CoreDataEvaluation;
import com.velvivex.itofoolibrary.storage.CoreDataGroupMsgDraft;
import com.velvivex.itofoolibrary.storage.CoreDataGroupUnRead;
import com.velvivex.itofoolibrary.storage.CoreDataGrowthHistory;
import com.velvivex.itofoolibrary.storage.CoreDataHealthExamHistory;
import com.velvivex.itofoolibrary.storage.CoreDataInterlocution;
import com.velvivex.itofoolibrary.storage.CoreDataKeeperPermission;
import com.velvivex.itofoolibrary.storage.CoreDataOption;
import com.velvivex.itofoolibrary.storage.CoreDataPhotoDistribute;
import com.velvivex.itofoolibrary.storage.CoreDataReplyInterlocution;
import com.velvivex.itofoolibrary.storage.CoreDataReplyUnRead;
import com.velvivex.itofoolibrary.storage.CoreDataSetting;
import com.velvivex.itofoolibrary.storage.CoreDataToothGrowth;
import com.velvivex.itofoolibrary.storage.CoreDataTopicDraft;
import com.velvivex.itofoolibrary.storage.CoreDataTopicList;
import com.velvivex.itofoolibrary.storage.CoreDataTopicListCount;
import com.velvivex.itofoolibrary.storage.CoreDataVaccine;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineBaby;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineBabyCurrent;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineContent;
import com.velvivex.itofoolibrary.storage.CoreDataVaccineRecord;
import com.velvivex.itofoolibrary.storage.CoreEventTimetag;
import com.velvivex.itofoolibrary.storage.CoreUserInfo;

import java.sql.SQLException;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseHelper extends BaseDBHelper
{
	/**
	 * Oldest schema version and the first case in onUpgrade; a database at this version runs every
	 * upgrade step.
	 */
	public static final int VERSION_BASE = 1;

	/**
	 * Each constant is a schema version used as a case label in onUpgrade, so the values must be
	 * distinct (duplicate labels do not compile) and listed in rising order to match the
	 * fall-through chain.
	 */
	public static final int VERSION_V1_3_0 = 2;
	public static final int VERSION_V1_3_1 = 4;
	public static final int VERSION_V1_3_2 = 5;
	public static final int VERSION_V1_4_0 = 6;
	public static final int VERSION_V1_5_0 = 7;
	public static final int VERSION_V1_5_1 = 8;
	public static final int VERSION_V1_5_4 = 9;
	public static final int VERSION_V2_1_0 = 10;
	public static final int VERSION_V2_2_0 = 11;
	public static final int VERSION_V2_2_1 = 12;
	public static final int VERSION_V3_1_0 = 13;
	public static final int VERSION_V4_2_0 = 14;
	public static final int VERSION_V4_2_1 = 15;
	public static final int VERSION_V4_2_2 = 16;
	public static final int VERSION_V5_0_0 = 17;
	public static final int VERSION_V5_3_0 = 18;
	public static final int VERSION_V5_3_1 = 19;
	public static final int VERSION_V5_3_2 = 20;
	public static final int VERSION_V5_4_0 = 21;
	public static final int VERSION_V5_4_1 = 22;
	public static final int VERSION_V5_5_0 = 23;
	public static final int VERSION_V5_5_1 = 24;
	public static final int VERSION_V6_0_0 = 25;
	public static final int VERSION_V6_0_1 = 26;
	public static final int VERSION_V7_2_0 = 27;
	public static final int VERSION_V8_2_0 = 28;
	public static final int VERSION_V8_8_0 = 29;
	public static final int VERSION_V8_10_0 = 30;
	public static final int VERSION_V9_0_0 = 31;
	public static final int VERSION_V9_1_0 = 32;
	public static final int VERSION_V9_2_0 = 33;
	public static final int VERSION_V9_3_0 = 34;
	public static final int VERSION_V9_5_0 = 35;
	public static final int VERSION_V10_4_0 = 37;
	public static final int VERSION_V11_2_0 = 38;
	public static final int VERSION_V11_5_0 = 39;
	public static final int VERSION_V11_8_0 = 40;
	public static final int VERSION_V11_9_0 = 41;
	public static final int VERSION_V11_10_0 = 42;
	public static final int VERSION_V12_1_0 = 43;
	public static final int VERSION_V12_6_0 = 44;
	public static final int VERSION_V12_12_0 = 45;
	public static final int VERSION_V12_13_0 = 46;
	public static final int VERSION_V12_15_0 = 47;
	public static final int VERSION_V12_17_0 = 48;

	/**
	 * Version handed to the base class; the onUpgrade chain ends with upgradeV12_17_0, so a new
	 * schema needs a new constant, this line pointing at it, and a new case for the previous
	 * version.
	 */
	private static final int DATABASE_VERSION = VERSION_V12_17_0;

	/**
	 * Private, so the only way to build a helper is initializeDatabase, which supplies a name and
	 * key derived from the current user.
	 */
	private DatabaseHelper(Context context, final String databaseName, final String secretKey)
	{
		super(context, databaseName, secretKey, DATABASE_VERSION);
	}

	/**
	 * 初始化当前登录用户的加密数据库
	 * @param ctx  上下文
	 */
	public static void initializeDatabase(Context ctx) throws Exception
	{
		// Both the file name and the key come from the logged-in user name, so without a login
		// there is nothing to open and the call fails before touching storage.
		if(!Network.getInstance().isLoginOK()) {
			throw new Exception("Cannot instance DatabaseHelper in offline mode");
		}
		// Lowercasing makes names that differ only in case share one file and one key; for user
		// "ABC" the file is "abc-itofoo-encrypt.db".
		String userid = Network.getInstance().getUserName().toLowerCase();
		// Key is derived only from the lowercased user name, so the same user gets the same key on
		// every login and can reopen the same encrypted file.
		String secretKey = AESEncrypt.getSecretKeyEncryptBase64String(userid);
		// Runs before the helper is constructed, with the same user id and key the helper will
		// use.
		checkEncryptDatabase(ctx, userid, secretKey);
		String dataBaseName = userid + "-itofoo-encrypt.db";
		Log.i("DatabaseHelper", "Create database with name:" + dataBaseName);

		// Each call builds a new helper and assigns it to databaseHelper, replacing whatever
		// helper that field held before.
		databaseHelper = new DatabaseHelper(ctx, dataBaseName, secretKey);
	}

	/** 
	 * 获取DatabaseHelper类的实例，（该类被基类统一管理，这里直接封装了获取实例方法）
	 * 
	 */
	public static DatabaseHelper getInstance() throws Exception
	{
		// The cast assumes the base-managed instance was built by initializeDatabase; an instance
		// of another BaseDBHelper subclass would throw ClassCastException here.
		return (DatabaseHelper)BaseDBHelper.getInstance();
	}

	/**
	 * 释放该类的instance对象
	 */
	public static void freeInstance()
	{
		// Release is delegated to the base class; a later initializeDatabase builds a fresh helper
		// for whichever user is logged in at that time.
		BaseDBHelper.freeInstance();
	}
	
	/**
	 * 创建所有需要的表
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource)
	{
		// Runs only when the database file has no tables yet, so it must build the full current
		// schema in one pass instead of replaying the upgrade steps.
		Log.i("DatabaseHelper", this.getClass().toString() + " onCreate");
		
		// All tables share one try block: if any createTableIfNotExists throws, the tables after
		// it in this list are not created, the error is only printed, and execution continues
		// below.
		try
		{
			// createTableIfNotExists skips tables that already exist, so the order and reruns here
			// are harmless; every table that an upgrade step creates must also appear in this
			// list, or fresh installs would lack it.
			TableUtils.createTableIfNotExists(connectionSource, CoreDataCommunity.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataClass.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataClassBabies.class);
			
			// Fresh installs get only the CoreDataBabyHistory2 table; the older
			// CoreDataBabyHistory table exists only on databases older than VERSION_V1_3_1 and is
			// removed by upgradeV1_3_1.
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabyHistory2.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabyInformation.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabyEvent.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataOption.class);
			
			TableUtils.createTableIfNotExists(connectionSource, CoreDataUserInterface.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGrowthHistory.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataSetting.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabySetting.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyInterlocution.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataInterlocution.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicList.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicListCount.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreUserInfo.class);
			
			TableUtils.createTableIfNotExists(connectionSource, CoreDataKeeperPermission.class);
			
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccine.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBaby.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBabyCurrent.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineContent.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineRecord.class);
			
			TableUtils.createTableIfNotExists(connectionSource, CoreDataEvaluation.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreDataToothGrowth.class);
			
			TableUtils.createTableIfNotExists(connectionSource, CoreDataPhotoDistribute.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreDataHealthExamHistory.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreEventTimetag.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyUnRead.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupUnRead.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicDraft.class);

			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupMsgDraft.class);

		} catch (SQLException e) {
			// Failures are printed and not rethrown, so the database still opens with whatever
			// tables were created before the error.
			e.printStackTrace();
		}
		
		// init the tables which can have data directly.
		CoreDataUserInterface.initializeTable();
	}
	
	/**
	 * 用于数据库更新时，在每个版本的更新中对数据进行迁移（添加新数据，或转移旧数据等）
	 * 注意：在每个版本添加时，注意oldVersion此处不要加break，否则中间版本的升级将会被跳过，升级后数据库不正常
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion)
	{
		// Ends up running every step from the one after oldVersion to the last; newVersion is used
		// only for the equality check below, not to stop the chain.
		Log.i("DatabaseHelper", this.getClass().toString() + " onUpgrade, oldVersion=" + oldVersion + ", newVersion=" + newVersion);

		// Matching versions need no migration, so the switch is skipped.
		if(oldVersion == newVersion) {
			return ;
		}

		// Each case names the version a database is currently at and calls the step that moves it
		// to the next version; with no break, control falls into every later case. For oldVersion
		// 45 (VERSION_V12_12_0) the steps run are upgradeV12_13_0, upgradeV12_15_0 and
		// upgradeV12_17_0.
		switch(oldVersion)
		{
			case VERSION_BASE:
				upgradeV1_3_0(connectionSource);
			case VERSION_V1_3_0:
				upgradeV1_3_1(connectionSource);
			case VERSION_V1_3_1:
				upgradeV1_3_2(connectionSource);
			case VERSION_V1_3_2:
				upgradeV1_4_0(connectionSource);
			case VERSION_V1_4_0:
				upgradeV1_5_0(connectionSource);
			case VERSION_V1_5_0:
				upgradeV1_5_1(connectionSource);
			case VERSION_V1_5_1:
				upgradeV1_5_4(connectionSource);
			case VERSION_V1_5_4:
				upgradeV2_1_0(connectionSource);
			case VERSION_V2_1_0:
				upgradeV2_2_0(connectionSource);
			case VERSION_V2_2_0:
				upgradeV2_2_1(connectionSource);
			case VERSION_V2_2_1:
				upgradeV3_1_0(connectionSource);
			case VERSION_V3_1_0:
				upgradeV4_2_0(connectionSource);
			case VERSION_V4_2_0:
				upgradeV4_2_1(connectionSource);
			case VERSION_V4_2_1:
				upgradeV4_2_2(connectionSource);
			case VERSION_V4_2_2:
				upgradeV5_0_0(connectionSource);
			case VERSION_V5_0_0:
				upgradeV5_3_0(connectionSource);
			case VERSION_V5_3_0:
				upgradeV5_3_1(connectionSource);
			case VERSION_V5_3_1:
				upgradeV5_3_2(connectionSource);
			case VERSION_V5_3_2:
				upgradeV5_4_0(connectionSource);
			case VERSION_V5_4_0:
				upgradeV5_4_1(connectionSource);
			case VERSION_V5_4_1:
				upgradeV5_5_0(connectionSource);
			case VERSION_V5_5_0:
				upgradeV5_5_1(connectionSource);
			case VERSION_V5_5_1:
				upgradeV6_0_0(connectionSource);
			case VERSION_V6_0_0:
				upgradeV6_0_1(connectionSource);
			case VERSION_V6_0_1:
				upgradeV7_2_0(connectionSource);
			case VERSION_V7_2_0:
				upgradeV8_2_0(connectionSource);
			case VERSION_V8_2_0:
				upgradeV8_8_0(connectionSource);
			case VERSION_V8_8_0:
				upgradeV8_10_0(connectionSource);
			case VERSION_V8_10_0:
				upgradeV9_0_0(connectionSource);
			case VERSION_V9_0_0:
				upgradeV9_1_0(connectionSource);
			case VERSION_V9_1_0:
				upgradeV9_2_0(connectionSource);
			case VERSION_V9_2_0:
				upgradeV9_3_0(connectionSource);
			case VERSION_V9_3_0:
				upgradeV9_5_0(connectionSource);
			case VERSION_V9_5_0:
				upgradeV10_4_0(connectionSource);
			case VERSION_V10_4_0:
				upgradeV11_2_0(connectionSource);
			case VERSION_V11_2_0:
				upgradeV11_5_0(connectionSource);
			case VERSION_V11_5_0:
				upgradeV11_8_0(connectionSource);
			case VERSION_V11_8_0:
				upgradeV11_9_0(connectionSource);
			case VERSION_V11_9_0:
				upgradeV11_10_0(connectionSource);
			case VERSION_V11_10_0:
				upgradeV12_1_0(connectionSource);
			case VERSION_V12_1_0:
				upgradeV12_6_0(connectionSource);
			case VERSION_V12_6_0:
				upgradeV12_12_0(connectionSource);
			case VERSION_V12_12_0:
				upgradeV12_13_0(connectionSource);
			case VERSION_V12_13_0:
				upgradeV12_15_0(connectionSource);
			case VERSION_V12_15_0:
				upgradeV12_17_0(connectionSource);
			// Versions matching no case reach only this label, so no migration step runs for them.
			default:
		}
	}


	/**
	 * Each upgradeVx step below moves the schema from the previous version to version x, mostly by
	 * creating new tables or by delegating to the entity class's own static upgrade method.
	 */
	private void upgradeV1_3_0(ConnectionSource connectionSource)
	{
		CoreDataClass.updateV1_3_0(connectionSource);
	}
	
	/**
	 * Replaces the CoreDataBabyHistory table with CoreDataBabyHistory2, carrying over only _babyId
	 * and _visitDate from each row; any other old column is not copied.
	 */
	private void upgradeV1_3_1(ConnectionSource connectionSource)
	{
		CoreDataBabyHistory.CoreDataBabyHistoryDao dao1_old = CoreDataBabyHistory.newDaoImpl();
		
		try {
			// The new table must exist before the copy loop writes into it through dao1_current.
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabyHistory2.class);
			
			CoreDataBabyHistory2.CoreDataBabyHistoryDao dao1_current = CoreDataBabyHistory2.newDaoImpl();
			
			dao1_old.queryForAll();
			// Walks every row of the old table; each row produces exactly one new row, so the row
			// count is preserved.
			Iterator<CoreDataBabyHistory> iterator = dao1_old.iterator();

			CoreDataBabyHistory bhOld;
			CoreDataBabyHistory2 bhNew;
			
			while (iterator.hasNext()) {
				bhOld = iterator.next();

				bhNew = new CoreDataBabyHistory2();
				bhNew._babyId = bhOld._babyId;
				bhNew._visitDate = bhOld._visitDate;

				dao1_current.create(bhNew);
			}
		 
			// delete the old history table
			TableUtils.dropTable(connectionSource, CoreDataBabyHistory.class, true);
		} catch (SQLException e) {
			// Errors are printed and not rethrown, so onUpgrade continues with the next version's
			// step even if this migration stopped part way.
			e.printStackTrace();
		}
	}
	
	private void upgradeV1_3_2(ConnectionSource connectionSource)
	{
		// The table is created before the data step runs, and both share one try block, so a
		// failure creating the table skips upgradeV1_3_2.
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataUserInterface.class);
			CoreDataUserInterface.upgradeV1_3_2();
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Pure schema additions like this one are safe to rerun, because createTableIfNotExists leaves
	 * existing tables alone.
	 */
	private void upgradeV1_4_0(ConnectionSource connectionSource)
	{
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGrowthHistory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	private void upgradeV1_5_0(ConnectionSource connectionSource)
	{
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataSetting.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataBabySetting.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}

	private void upgradeV1_5_1(ConnectionSource connectionSource)
	{
		// Delegates to the static method under its own name, which need not match this step's
		// version.
		CoreDataBabyEvent.upgradeV2_3_0(connectionSource);
	}

	/**
	 * Creates the question-and-answer tables and the topic list tables together; each is also
	 * created by onCreate.
	 */
	private void upgradeV1_5_4(ConnectionSource connectionSource)
	{
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyInterlocution.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataInterlocution.class);
			// Topic list
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicList.class);
			// Topic list count
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicListCount.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void upgradeV2_1_0(ConnectionSource connectionSource)
	{
		// Runs outside the try below, so its outcome does not stop the CoreUserInfo table from
		// being created.
		CoreDataBabyInformation.alterColumnRelation();
		// UserInfo信息保存
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreUserInfo.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	private void upgradeV2_2_0(ConnectionSource connectionSource)
	{
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataKeeperPermission.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	private void upgradeV2_2_1(ConnectionSource connectionSource)
	{
		CoreDataBabyEvent.upgradeV3_2_1(connectionSource);
	}
	
	private void upgradeV3_1_0(ConnectionSource connectionSource)
	{
		CoreDataGrowthHistory.upgradeV4_1_1(connectionSource);
	}
	
	/**
	 * Vaccine tables and the keeper permission upgrade share one try block: a failure creating any
	 * vaccine table skips the tables after it and the permission upgrade.
	 */
	private void upgradeV4_2_0(ConnectionSource connectionSource)
	{
		// 新疫苗
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccine.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBaby.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineBabyCurrent.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineContent.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataVaccineRecord.class);
			
			CoreDataKeeperPermission.upgradeV4_2_0(connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}

	private void upgradeV4_2_1(ConnectionSource connectionSource)
	{
		// Two independent data steps with no shared error handling here; both always run in this
		// order.
		CoreDataBabyInformation.upgradeV4_2_1();
		CoreDataInterlocution.upgradeV4_2_1();
	}

	private void upgradeV4_2_2(ConnectionSource connectionSource)
	{
		// 宝宝点评
		try {
			// Table creation comes first in the try, so if it throws, neither the class nor the
			// user info upgrade runs.
			TableUtils.createTableIfNotExists(connectionSource, CoreDataEvaluation.class);
	
			CoreDataClass.updateV4_2_2(connectionSource);

			CoreUserInfo.upgradeV4_2_2(connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void upgradeV5_0_0(ConnectionSource connectionSource)
	{
		// Called before the tooth growth table is created, and outside its try block, so it runs
		// even if that creation later fails.
		CoreDataBabyInformation.upgradeV5_0_0(connectionSource);
		
		// 儿童牙齿成长
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataToothGrowth.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	private void upgradeV5_3_0(ConnectionSource connectionSource)
	{
		CoreUserInfo.upgradeV5_3_0(connectionSource);
	}

	private void upgradeV5_3_1(ConnectionSource connectionSource)
	{
		CoreDataCommunity.upgradeV5_3_1(connectionSource);
	}
	
	private void upgradeV5_3_2(ConnectionSource connectionSource)
	{
		CoreDataCommunity.upgradeV5_3_2(connectionSource);
	}

	private void upgradeV5_4_0(ConnectionSource connectionSource)
	{
		CoreDataBabyEvent.upgradeV5_4_0(connectionSource);
	}
	
	private void upgradeV5_4_1(ConnectionSource connectionSource)
	{
		CoreDataBabyEvent.upgradeV5_4_1(connectionSource);
	}

	private void upgradeV5_5_0(ConnectionSource connectionSource)
	{
		CoreDataUserInterface.upgradeV5_5_0();
	}

	private void upgradeV5_5_1(ConnectionSource connectionSource)
	{
		// Four entity upgrades run in sequence with no catch in this method; the order is baby
		// information, event, evaluation, then interlocution.
		CoreDataBabyInformation.upgradeV5_5_0(connectionSource);
		CoreDataBabyEvent.upgradeV5_5_1(connectionSource);
		CoreDataEvaluation.upgradeV5_5_1(connectionSource);
		CoreDataInterlocution.upgradeV5_5_1(connectionSource);
	}

	/**
	 * This step and the next both touch only CoreDataUserInterface, through static calls that take
	 * no connection source.
	 */
	private void upgradeV6_0_0(ConnectionSource connectionSource)
	{
		CoreDataUserInterface.upgradeV6_0_0();
	}
	
	private void upgradeV6_0_1(ConnectionSource connectionSource)
	{
		CoreDataUserInterface.upgradeV6_0_1();
	}
	
	private void upgradeV7_2_0(ConnectionSource connectionSource)
	{
		CoreDataBabyEvent.upgradeV7_2_0(connectionSource);
	}
	
	private void upgradeV8_2_0(ConnectionSource connectionSource)
	{
		CoreDataBabyEvent.upgradeV8_2_0(connectionSource);
	}
	
	private void upgradeV8_8_0(ConnectionSource connectionSource)
	{
		// Reply records are upgraded before the interlocution records they sit alongside.
		CoreDataReplyInterlocution.upgradeV8_8_0(connectionSource);
		CoreDataInterlocution.upgradeV8_8_0(connectionSource);
	}
	
	private void upgradeV8_10_0(ConnectionSource connectionSource)
	{
		// Runs before, and outside, the try that creates the photo distribution table.
		CoreDataBabyInformation.upgradeV8_10_0(connectionSource);
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataPhotoDistribute.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	private void upgradeV9_0_0(ConnectionSource connectionSource)
	{
		try {
			TableUtils.createTableIfNotExists(connectionSource, CoreDataHealthExamHistory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	private void upgradeV9_1_0(ConnectionSource connectionSource)
	{
		CoreDataBabyInformation.upgradeV9_1_0(connectionSource);
	}
	
	private void upgradeV9_2_0(ConnectionSource connectionSource)
	{
		CoreDataOption.upgradeV9_2_0(connectionSource);
	}
	
	private void upgradeV9_3_0(ConnectionSource connectionSource)
	{
		// Event data is upgraded before baby information in this step.
		CoreDataBabyEvent.upgradeV9_3_0(connectionSource);
		CoreDataBabyInformation.upgradeV9_3_0(connectionSource);
	}
	
	private void upgradeV9_5_0(ConnectionSource connectionSource)
	{
		CoreDataGrowthHistory.upgradeV9_5_0(connectionSource);
	}
	
	private void upgradeV10_4_0(ConnectionSource connectionSource)
	{
		try {
			// The CoreEventTimetag table is created first; the user info and interlocution
			// upgrades after it in the same try are skipped if that creation throws.
			TableUtils.createTableIfNotExists(connectionSource, CoreEventTimetag.class);
			
			CoreUserInfo.upgradeV10_4_0(connectionSource);
			
			CoreDataInterlocution.upgradeV10_4_0(connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}	
	}
	
	private void upgradeV11_2_0(ConnectionSource connectionSource)
	{
		CoreDataBabyEvent.upgradeV11_2_0(connectionSource);
	}
	
	private void upgradeV11_5_0(ConnectionSource connectionSource)
	{
		try {
			// Creates the reply and group unread tables together, so a failure on the first also
			// leaves the second uncreated.
			TableUtils.createTableIfNotExists(connectionSource, CoreDataReplyUnRead.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupUnRead.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void upgradeV11_8_0(ConnectionSource connectionSource)
	{
		CoreDataBabyInformation.upgradeV11_8_0(connectionSource);
	}
	
	private void upgradeV11_9_0(ConnectionSource connectionSource)
	{
		// Uses CoreDataClass's update-prefixed method name, as do the steps at VERSION_BASE and
		// VERSION_V4_2_0.
		CoreDataClass.updateV11_9_0(connectionSource);
	}
	
	private void upgradeV11_10_0(ConnectionSource connectionSource)
	{
		CoreDataUserInterface.upgradeV11_10_0();
	}
	
	private void upgradeV12_1_0(ConnectionSource connectionSource)
	{
		CoreDataInterlocution.upgradeV12_1_0(connectionSource);
	}

	private void upgradeV12_6_0(ConnectionSource connectionSource)
	{
		try {
			// Topic draft and group message draft tables are created together; onCreate creates
			// the same pair for fresh installs.
			TableUtils.createTableIfNotExists(connectionSource, CoreDataTopicDraft.class);
			TableUtils.createTableIfNotExists(connectionSource, CoreDataGroupMsgDraft.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void upgradeV12_12_0(ConnectionSource connectionSource)
	{
		// Interlocution is upgraded before reply interlocution here, the reverse of the order used
		// in upgradeV8_8_0.
		CoreDataInterlocution.upgradeV12_12_0(connectionSource);
		CoreDataReplyInterlocution.upgradeV12_12_0(connectionSource);
	}

	private void upgradeV12_13_0(ConnectionSource connectionSource)
	{
		CoreDataBabyInformation.upgradeV12_13_0(connectionSource);
	}

	private void upgradeV12_15_0(ConnectionSource connectionSource)
	{
		CoreDataReplyInterlocution.upgradeV12_15_0(connectionSource);
	}

	/**
	 * Final step of the chain, matching DATABASE_VERSION; any step added later needs a case for
	 * VERSION_V12_17_0 that calls it.
	 */
	private void upgradeV12_17_0(ConnectionSource connectionSource)
	{
		CoreDataInterlocution.upgradeV12_17_0(connectionSource);
	}
}
