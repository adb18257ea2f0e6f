/*
 * Maps the Interlocution table for ORMLite around a database-generated id, and carries one static
 * upgrade step per schema version. Every step hands this class to BaseDBHelper.upgradeTable, so
 * each one brings the stored table in line with the fields this class declares. The steps differ
 * only in the version their names carry.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "Interlocution" table. Its rows are keyed by a local id; the columns of its data come with
 * the classes that read and write it, and the upgrade steps below add them to older tables.
 */
@DatabaseTable(tableName = "Interlocution")
public class CoreDataInterlocution {
    @DatabaseField(columnName = CoreDataInterlocution.COLUMN_ID, generatedId = true)
    public int _id = 0;

    public static final String COLUMN_ID = "id";

    /**
     * Unlike the later steps, it passes no ConnectionSource and calls the one-argument overload of
     * BaseDBHelper.upgradeTable.
     */
    public static void upgradeV4_2_1() {
        BaseDBHelper.upgradeTable(CoreDataInterlocution.class);
    }

    /**
     * This step and the ones after it take the caller's connection source and pass it straight
     * through.
     */
    public static void upgradeV5_5_1(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataInterlocution.class);
    }

    public static void upgradeV8_8_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataInterlocution.class);
    }

    public static void upgradeV10_4_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataInterlocution.class);
    }

    public static void upgradeV12_1_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataInterlocution.class);
    }

    public static void upgradeV12_12_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataInterlocution.class);
    }

    public static void upgradeV12_17_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataInterlocution.class);
    }
}
