/*
 * Maps the BabyEvent table to OrmLite with a generated integer id, and offers static upgrade steps
 * that take the connection source passed to onUpgrade. Every step does the same work through
 * BaseDBHelper.upgradeTable: it creates the table if it is missing and adds any mapped column the
 * table lacks. That work is idempotent, so when several steps run in a row, the ones after the
 * first change nothing.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "BabyEvent" table. Its rows are keyed by a local id; the columns of its data come with
 * the classes that read and write it, and the upgrade steps below add them to older tables.
 */
@DatabaseTable(tableName = "BabyEvent")
public class CoreDataBabyEvent {
    /**
     * generatedId makes SQLite assign the key. 0 is the value of an unsaved object, and OrmLite
     * fills in the assigned id on create.
     */
    @DatabaseField(columnName = CoreDataBabyEvent.COLUMN_ID, generatedId = true)
    public int _id = 0;

    /**
     * Used by the annotation above and by queries on this column, so both use the same name.
     */
    public static final String COLUMN_ID = "id";

    public static void upgradeV2_3_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV3_2_1(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV5_4_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV5_4_1(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV5_5_1(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV7_2_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV8_2_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV9_3_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }

    public static void upgradeV11_2_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataBabyEvent.class);
    }
}
