/*
 * Maps the Option table for ORMLite. getName is its only accessor, and the other fields are read
 * directly.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One choice that an event type offers (for example a kind of drink), keyed by its option id.
 */
@DatabaseTable(tableName = "Option")
public class CoreDataOption {
    /**
     * A plain primary key rather than a generated one, so the option id must be set before a row
     * is written.
     */
    @DatabaseField(columnName = "optionId", id = true)
    public int _optionId = 0;
    @DatabaseField(columnName = "typeId")
    public int _typeId = 0;
    @DatabaseField(columnName = "name")
    public String _name = null;

    public String getName() {
        return _name;
    }

    public static void upgradeV9_2_0(ConnectionSource connectionSource) {
        BaseDBHelper.upgradeTable(connectionSource, CoreDataOption.class);
    }
}
