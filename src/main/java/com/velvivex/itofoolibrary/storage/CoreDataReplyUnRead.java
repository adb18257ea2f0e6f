/*
 * Maps the ReplyUnRead table for ORMLite. The only column declared here is a database-generated
 * id.
 */
package com.velvivex.itofoolibrary.storage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The "ReplyUnRead" table. Its rows are keyed by a local id; the columns of its data come with
 * the classes that read and write it, and the upgrade steps below add them to older tables.
 */
@DatabaseTable(tableName = "ReplyUnRead")
public class CoreDataReplyUnRead {
    /**
     * ORMLite treats the default 0 as unset and fills in the generated value on create.
     */
    @DatabaseField(columnName = CoreDataReplyUnRead.COLUMN_ID, generatedId = true)
    public int _id = 0;

    public static final String COLUMN_ID = "id";
}
