package com.velvivex.toddlercare.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.velvivex.itofoolibrary.network.Network;
import com.velvivex.itofoolibrary.storage.CoreDataBabyInformation;
import com.velvivex.itofoolibrary.storage.CoreDataGroupMsgDraft;
import com.velvivex.itofoolibrary.storage.CoreDataKeeperPermission;
import com.velvivex.itofoolibrary.storage.CoreDataSetting;
import com.velvivex.itofoolibrary.storage.CoreDataTopicDraft;
import com.velvivex.standin.StandInServer;
import com.velvivex.toddlercare.StandInLogin;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The logged-in user's own database: made with every table, or brought up from an older version. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseHelperTest {
    /**
     * This is the file the helper must use for the test account. logIn passes the account with a
     * capital T, so the helper is expected to open this all-lowercase name.
     */
    private static final String FILE = "teacher@standin.test-itofoo-encrypt.db";

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Network.initialize(app);
        // Logging out first ensures that no session from an earlier test is still active.
        Network.getInstance().logout();
    }

    @After
    public void tearDown() {
        // Freeing the helper before logout lets the next test's initializeDatabase open a fresh
        // one.
        DatabaseHelper.freeInstance();
        Network.getInstance().logout();
        server.stop();
    }

    private void logIn() throws Exception {
        StandInLogin.logIn("Teacher@standin.test", "teacher123");
    }

    private static Set<String> column(ConnectionSource source, String sql, int index) throws Exception {
        Set<String> values = new HashSet<>();
        // Any DAO on the connection can run raw SQL, and CoreDataSetting is used only to get one.
        // Each row is an array of column strings and index picks one column. Duplicate values
        // collapse in the set.
        List<String[]> rows = DaoManager.createDao(source, CoreDataSetting.class).queryRaw(sql).getResults();
        for (String[] row : rows) {
            values.add(row[index]);
        }
        return values;
    }

    @Test
    public void loggedInUserGetsTheirOwnDatabaseWithEveryTable() throws Exception {
        // Without a login, initialization must throw.
        try {
            DatabaseHelper.initializeDatabase(app);
            fail("no database without a login");
        } catch (Exception expected) {
            // offline
        }
        logIn();
        DatabaseHelper.initializeDatabase(app);
        ConnectionSource source = DatabaseHelper.getInstance().getConnectionSource();
        assertTrue(app.getDatabasePath(FILE).exists());

        Set<String> tables = column(source, "SELECT name FROM sqlite_master WHERE type = 'table'", 0);
        for (String table : new String[] {"Community", "Department", "BabyHistory2", "BabyInformation", "BabyEvent",
                "UserInterface", "Setting", "KeeperPermission", "Interlocution", "ReplyInterlocution", "TopicList",
                "GroupUnRead", "TopicDraft", "GroupMsgDraft"}) {
            assertTrue(table + " in " + tables, tables.contains(table));
        }
        // A fresh database holds only the newer BabyHistory2 table, not BabyHistory.
        assertFalse(tables.contains("BabyHistory"));
        // the event order lists start filled
        assertEquals(2, column(source, "SELECT orderType FROM UserInterface", 0).size());

        // After freeInstance, getInstance must throw rather than hand back the old helper.
        DatabaseHelper.freeInstance();
        try {
            DatabaseHelper.getInstance();
            fail("freed on logout");
        } catch (Exception expected) {
            // freed
        }
    }

    @Test
    public void olderDatabaseUpgradesKeepingItsRowsAndGainingTheNewColumnsAndTables() throws Exception {
        // Builds a database at VERSION_BASE with four tables, older columns and one row each,
        // under the name the helper opens after login.
        File file = app.getDatabasePath(FILE);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Department (classId INTEGER PRIMARY KEY, name TEXT, teachers TEXT)");
        old.execSQL("INSERT INTO Department VALUES (3, 'Sunflowers', '[1001]')");
        old.execSQL("CREATE TABLE Community (communityId INTEGER PRIMARY KEY, name TEXT)");
        old.execSQL("INSERT INTO Community VALUES (1, 'Sunflower Kindergarten')");
        old.execSQL("CREATE TABLE BabyHistory (babyId INTEGER PRIMARY KEY, visitDate TEXT)");
        old.execSQL("INSERT INTO BabyHistory VALUES (101, '2024-05-06 08:00:00.000000')");
        old.execSQL("CREATE TABLE BabyInformation (babyId INTEGER PRIMARY KEY, name TEXT, sex TEXT)");
        old.execSQL("INSERT INTO BabyInformation VALUES (101, 'Mia', 'F')");
        // Setting user_version to VERSION_BASE makes the helper run every upgrade step from that
        // version up.
        old.setVersion(DatabaseHelper.VERSION_BASE);
        old.close();

        logIn();
        DatabaseHelper.initializeDatabase(app);
        ConnectionSource source = DatabaseHelper.getInstance().getConnectionSource();
        assertEquals(Set.of("48"), column(source, "PRAGMA user_version", 0));

        // Department row 3 is read through CoreDataClass. It keeps its name, and the added columns
        // come back with defaults: 0 for _toggleFlag and null for _slogan.
        CoreDataClass department = CoreDataClass.newDaoImpl().queryForId(3);
        assertEquals("Sunflowers", department._name);
        assertEquals(0, department._toggleFlag);
        assertNull(department._slogan);
        assertTrue(column(source, "PRAGMA table_info('Community')", 1).containsAll(Set.of("applications", "country")));
        CoreDataBabyInformation mia = CoreDataBabyInformation.newDaoImpl().queryForId(101);
        assertEquals("Mia", mia._name);
        assertNull(mia._applications);
        assertTrue(column(source, "PRAGMA table_info('BabyInformation')", 1).contains("applications"));
        // the visit history moved to its new table
        List<CoreDataBabyHistory2> history = CoreDataBabyHistory2.newDaoImpl().queryForAll();
        // The single BabyHistory row must reappear in BabyHistory2 with babyId 101, and the old
        // table must be gone.
        assertEquals(1, history.size());
        assertEquals(101, history.get(0)._babyId);
        assertFalse(DaoManager.createDao(source, CoreDataBabyHistory.class).isTableExists());
        // tables of later versions were made
        assertTrue(DaoManager.createDao(source, CoreDataKeeperPermission.class).isTableExists());
        // KeeperPermission, TopicDraft and GroupMsgDraft were absent from the old file, so the
        // upgrade must have created them.
        assertTrue(DaoManager.createDao(source, CoreDataTopicDraft.class).isTableExists());
        assertTrue(DaoManager.createDao(source, CoreDataGroupMsgDraft.class).isTableExists());
    }
}
