/*
 * Maps the GrowthHistory table to OrmLite with a generated integer id. Its upgrade steps pass
 * onUpgrade's connection source to BaseDBHelper.upgradeTable, which creates the table if missing
 * and adds any mapped columns it lacks.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "GrowthHistory" table. Its rows are keyed by a local id; the columns of its data come with
 * the classes that read and write it, and the upgrade steps below add them to older tables.
 */
@DatabaseTable(tableName = "GrowthHistory")
public class CoreDataGrowthHistory {
    @DatabaseField(columnName = CoreDataGrowthHistory.COLUMN_ID, generatedId = true)
    public int _id = 0;

    public static final String COLUMN_ID = "id";

    public static void upgradeV4_1_1(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataGrowthHistory.class);
    }

    /**
     * This does the same work as the step above, so when the two run back to back, this one finds
     * every column already present and adds nothing.
     */
    public static void upgradeV9_5_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataGrowthHistory.class);
    }
}
