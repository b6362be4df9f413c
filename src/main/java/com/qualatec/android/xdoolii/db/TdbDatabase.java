/*
 * Owns the single SQLite file shared by the service classes. getInstance creates the object once,
 * and the constructor locates or creates the file and runs migrate. migrate reads the file's
 * stored version, runs the create and upgrade steps from that version onward in one transaction,
 * then records DB_VERSION. The create methods are package-visible so services can rebuild a table
 * after dropping it, and mDbPath is the static path every service connection opens. lock is the
 * monitor held while the file is set up and while services clear tables.
 */
package com.qualatec.android.xdoolii.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualatec.android.xdoolii.utils.FileUtils;
import com.qualatec.android.xdoolii.utils.Utils;

import java.io.File;

public class TdbDatabase {
    private static final String TAG = "TdbDatabase";
    private static TdbDatabase instance = null;
    /**
     * This schema version is written to the file after migrate, and raising it needs a matching
     * case in migrate.
     */
    private static int DB_VERSION = 3;
    private static final String DATABASE_NAME = "tdb_database.db";
    private static File mDbFile = null;
    protected static String mDbPath = null;
    /**
     * This zero-length array serves only as a monitor object for synchronized blocks.
     */
    protected static byte[] lock = new byte[0];

    /**
     * Uses double-checked creation: the first caller builds the instance, and later callers get
     * the same one with their context ignored.
     */
    public static TdbDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TdbDatabase.class) {
                if (instance == null) instance = new TdbDatabase(context);
            }
        }
        return instance;
    }

    private TdbDatabase(Context context) {
        synchronized (lock) {
            // Creates the file when it is not yet known or has been removed since; FileUtils
            // decides where it lives.
            if (mDbFile == null || !mDbFile.exists()) {
                mDbFile = FileUtils.createDatabaseFile(context, DATABASE_NAME);
                Utils.logh(TAG, "create new file, for not exist ");
            }

            // The path is set once and then reused by TdbDbService.getWriteDatabase for every
            // connection.
            if (mDbPath == null) {
                mDbPath = mDbFile.getAbsolutePath();
                Utils.logh(TAG, "get path " + mDbPath);
            }
            migrate();
        }
    }

    /**
     * version_0 create_table
     * version_1 => version_2 增加两个表 create_table operator && department
     */
    private void migrate() {
        // This connection is used only for migration and is closed at the end of migrate.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDbFile, null);
        int version = db.getVersion();
        Utils.logh(TAG, "ExternalDatabase version: " + version + " DB_VERSION: " + DB_VERSION);
        // The cases fall through on purpose. A version-0 file runs createTables, upgradeFrom1To2 and
        // upgradeFrom2To3 in order, while a version-1 file starts at upgradeFrom1To2. A new version
        // needs its case before the break and a higher DB_VERSION.
        if (version < DB_VERSION) {
            db.beginTransaction();
            switch (version) {
                case 0: //empty db file，need to create all tables.
                    createTables(db);
                case 1:
                    // change the existing logininfo table schema
                    upgradeFrom1To2(db);
                case 2:
                    upgradeFrom2To3(db);
                case 3:
                    break;
            }
            // The version is set before endTransaction so it commits together with the schema
            // changes.
            db.setTransactionSuccessful();
            db.setVersion(DB_VERSION);
            // The transaction ends before VACUUM, which SQLite cannot run inside a transaction.
            db.endTransaction();
            // free unused pages
            db.execSQL("VACUUM");
        }
        // A file already at DB_VERSION skips straight to here unchanged.
        db.close();
    }

    /**
     * Empties the cached department and operator rows, which stay empty until
     * DepartMemberService.saveDepartMember writes them again.
     */
    private void upgradeFrom2To3(SQLiteDatabase db) {
        db.execSQL("DELETE FROM department;");
        db.execSQL("DELETE FROM operator;");
    }

    /**
     * Adds the department and operator tables and makes sure logininfo exists with the same
     * columns as createLoginInfoTable. It then copies any rows from user_logininfo into logininfo
     * and empties the old table. For a version-0 file the old table was just created empty, so the
     * copy is skipped.
     */
    private void upgradeFrom1To2(SQLiteDatabase db) {
        StringBuilder tmpBuilder = new StringBuilder();
        createDepartTable(db);
        createMemberTable(db);
        tmpBuilder.append("CREATE TABLE IF NOT EXISTS ").append(LoginInfoService.LOGININFO_TABLE);
        tmpBuilder.append("  (").append(LoginInfoService.LOGININFO_KEY_ID).append(" integer primary key autoincrement, ");
        tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_NUM).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_SHORT_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_FULL_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_TYPE).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_OID).append(" INTEGER, ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_AVATAR).append(" varchar(200)) ");
        Utils.logh(TAG, "createTables: " + tmpBuilder.toString());
        db.execSQL(tmpBuilder.toString());
        // The copy maps old columns to new ones by position, from company_num to companyNum
        // through login_avatar to avatarUrl, so both column lists must keep the same order.
        if (oldUserInfoTableExist(db)) {
            tmpBuilder = new StringBuilder();
            tmpBuilder.append("insert into ").append(LoginInfoService.LOGININFO_TABLE);
            tmpBuilder.append(" (").append(LoginInfoService.LOGININFO_COMPANY_NUM).append(",");
            tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_SHORT_NAME).append(",");
            tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_FULL_NAME).append(",");
            tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_NAME).append(",");
            tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_TYPE).append(",");
            tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_OID).append(",");
            tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_AVATAR).append(") ");
            tmpBuilder.append("select ");
            tmpBuilder.append(LoginInfoService.COMPANY_NUM).append(",");
            tmpBuilder.append(LoginInfoService.COMPANY_SHORT_NAME).append(",");
            tmpBuilder.append(LoginInfoService.COMPANY_FULL_NAME).append(",");
            tmpBuilder.append(LoginInfoService.LOGIN_NAME).append(",");
            tmpBuilder.append(LoginInfoService.LOGIN_TYPE).append(",");
            tmpBuilder.append(LoginInfoService.LOGIN_OID).append(",");
            tmpBuilder.append(LoginInfoService.LOGIN_AVATAR).append(" from ");
            tmpBuilder.append(LoginInfoService.USER_LOGININFO_TABLE);
            Utils.logh(TAG, "transferTables: " + tmpBuilder.toString());
            db.execSQL(tmpBuilder.toString());
            // This deletes the rows but keeps the user_logininfo table itself.
            db.execSQL("DELETE FROM user_logininfo;");
        } else {
            Utils.logh(TAG, "oldUserInfoTableExist : false");
        }
    }

    /**
     * A fresh file gets both the new and the old login table, so that upgradeFrom1To2, reached
     * next through migrate's fall-through, finds user_logininfo to query.
     */
    private void createTables(SQLiteDatabase db) {
        createLoginInfoTable(db);
        createLoginInfoTableOld(db);
    }

    void createLoginInfoTable(SQLiteDatabase db) {
        StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append("CREATE TABLE IF NOT EXISTS ").append(LoginInfoService.LOGININFO_TABLE);
        tmpBuilder.append("  (").append(LoginInfoService.LOGININFO_KEY_ID).append(" integer primary key autoincrement, ");
        tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_NUM).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_SHORT_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_COMPANY_FULL_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_TYPE).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_OID).append(" INTEGER, ");
        tmpBuilder.append(LoginInfoService.LOGININFO_LOGIN_AVATAR).append(" varchar(200)) ");
        Utils.logh(TAG, tmpBuilder.toString());
        db.execSQL(tmpBuilder.toString());
    }

    void createLoginInfoTableOld(SQLiteDatabase db) {
        // SQLite does not enforce the length in varchar(n), so varchar(20) and varchar(2) here do
        // not cut stored text.
        StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append("CREATE TABLE IF NOT EXISTS ").append(LoginInfoService.USER_LOGININFO_TABLE);
        tmpBuilder.append("  (").append(LoginInfoService.USER_KEY_ID).append(" integer primary key autoincrement, ");
        tmpBuilder.append(LoginInfoService.COMPANY_NUM).append(" varchar(20), ");
        tmpBuilder.append(LoginInfoService.COMPANY_SHORT_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.COMPANY_FULL_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGIN_NAME).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGIN_TYPE).append(" varchar(200), ");
        tmpBuilder.append(LoginInfoService.LOGIN_OID).append(" INTEGER, ");
        tmpBuilder.append(LoginInfoService.LOGIN_AVATAR).append(" varchar(2)) ");
        Utils.logh(TAG, tmpBuilder.toString());
        db.execSQL(tmpBuilder.toString());
    }

    /**
     * id is an autoincrement primary key, but saveDepartMember always supplies explicit ids;
     * parentId holds the parent department's id, or COM_ID for the company row.
     */
    void createDepartTable(SQLiteDatabase db) {
        StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append("CREATE TABLE IF NOT EXISTS ").append(DepartMemberService.DEPART_TABLE);
        tmpBuilder.append("  (").append(DepartMemberService.DEPART_ID).append(" integer primary key autoincrement, ");
        tmpBuilder.append(DepartMemberService.DEPART_PARENT_ID).append(" INTEGER, ");
        tmpBuilder.append(DepartMemberService.DEPART_NAME).append(" varchar(200), ");
        tmpBuilder.append(DepartMemberService.DEPART_SORT).append(" INTEGER) ");
        Utils.logh(TAG, tmpBuilder.toString());
        db.execSQL(tmpBuilder.toString());
    }

    /**
     * For an operator row, parentId holds the id of the department row it belongs to.
     */
    void createMemberTable(SQLiteDatabase db) {
        StringBuilder tmpBuilder = new StringBuilder();
        tmpBuilder.append("CREATE TABLE IF NOT EXISTS ").append(DepartMemberService.OPERATOR_TABLE);
        tmpBuilder.append("  (").append(DepartMemberService.OPERATOR_ID).append(" integer primary key autoincrement, ");
        tmpBuilder.append(DepartMemberService.OPERATOR_NAME).append(" varchar(200), ");
        tmpBuilder.append(DepartMemberService.OPERATOR_AVATAR).append(" varchar(200), ");
        tmpBuilder.append(DepartMemberService.OPERATOR_PHONE).append(" varchar(200), ");
        tmpBuilder.append(DepartMemberService.OPERATOR_PARENT_ID).append(" INTEGER, ");
        tmpBuilder.append(DepartMemberService.OPERATOR_SORT).append(" INTEGER, ");
        tmpBuilder.append(DepartMemberService.OPERATOR_GENDER).append(" INTEGER) ");
        Utils.logh(TAG, tmpBuilder.toString());
        db.execSQL(tmpBuilder.toString());
    }

    /**
     * Returns true only when user_logininfo has at least one row; an empty table counts as absent,
     * so no copy is attempted.
     */
    private boolean oldUserInfoTableExist(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + LoginInfoService.USER_LOGININFO_TABLE, null);
            return cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
