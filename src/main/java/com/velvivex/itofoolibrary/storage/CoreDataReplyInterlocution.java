/*
 * Maps the ReplyInterlocution table for ORMLite around a database-generated id. It carries three
 * schema upgrade steps, each passing the caller's connection source and this class to
 * BaseDBHelper.upgradeTable.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "ReplyInterlocution" table. Its rows are keyed by a local id; the columns of its data come with
 * the classes that read and write it, and the upgrade steps below add them to older tables.
 */
@DatabaseTable(tableName = "ReplyInterlocution")
public class CoreDataReplyInterlocution {
    @DatabaseField(columnName = CoreDataReplyInterlocution.COLUMN_ID, generatedId = true)
    public int _id = 0;

    public static final String COLUMN_ID = "id";

    /**
     * The three steps make the identical call and differ only in the version their names carry.
     */
    public static void upgradeV8_8_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataReplyInterlocution.class);
    }

    public static void upgradeV12_12_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataReplyInterlocution.class);
    }

    public static void upgradeV12_15_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataReplyInterlocution.class);
    }
}
