/*
 * Maps the UserInfo table for ORMLite around a database-generated id, with three schema upgrade
 * steps.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "UserInfo" table. Its rows are keyed by a local id; the columns of its data come with
 * the classes that read and write it, and the upgrade steps below add them to older tables.
 */
@DatabaseTable(tableName = "UserInfo")
public class CoreUserInfo {
    @DatabaseField(columnName = CoreUserInfo.COLUMN_ID, generatedId = true)
    public int _id = 0;

    public static final String COLUMN_ID = "id";

    /**
     * Each step passes the caller's connection source and this class to BaseDBHelper.upgradeTable.
     * The three calls are identical and differ only in the version their names carry.
     */
    public static void upgradeV4_2_2(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreUserInfo.class);
    }

    public static void upgradeV5_3_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreUserInfo.class);
    }

    public static void upgradeV10_4_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreUserInfo.class);
    }
}
