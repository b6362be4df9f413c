/*
 * Keeps one saved login per company number in the logininfo table and lists the logins in reverse
 * of the order the table returns them. saveLoginInfo looks up and deletes any row for the company
 * and inserts the new one in the same transaction, so re-saving a company replaces its row rather
 * than adding a second one. Every public method opens its own connection through getWriteDatabase
 * and closes it before returning, while queryUserInfoByCompanyNum borrows the caller's open
 * connection.
 */
package com.qualatec.android.xdoolii.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualatec.android.xdoolii.request.data.UserLoginInfo;

import java.util.ArrayList;
import java.util.List;

public class LoginInfoService extends TdbDbService {

    /**
     * Columns of the current logininfo table, which every query in this class uses.
     */
    static final String LOGININFO_TABLE = "logininfo";
    static final String LOGININFO_KEY_ID = "id";
    static final String LOGININFO_COMPANY_NUM = "companyNum";
    static final String LOGININFO_COMPANY_SHORT_NAME = "comShortName";
    static final String LOGININFO_COMPANY_FULL_NAME = "comFullName";
    static final String LOGININFO_LOGIN_NAME = "loginName";
    static final String LOGININFO_LOGIN_TYPE = "loginType";
    static final String LOGININFO_LOGIN_OID = "operatorId";
    static final String LOGININFO_LOGIN_AVATAR = "avatarUrl";

    /**
     * Columns of the older user_logininfo table, read only by TdbDatabase when it copies old rows
     * into logininfo.
     */
    static final String USER_LOGININFO_TABLE = "user_logininfo";
    static final String USER_KEY_ID = "id";
    static final String COMPANY_NUM = "company_num";
    static final String COMPANY_SHORT_NAME = "company_short_name";
    static final String COMPANY_FULL_NAME = "company_full_name";
    static final String LOGIN_NAME = "login_name";
    static final String LOGIN_TYPE = "login_type";
    static final String LOGIN_OID = "login_operator_id";
    static final String LOGIN_AVATAR = "login_avatar";


    public LoginInfoService(Context context) {
        super(context);
    }

    public void saveLoginInfo(UserLoginInfo info) {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        try {
            //判断列表是否已存在, 如果存在先删除
            UserLoginInfo cachedInfo = queryUserInfoByCompanyNum(info.getCompanyNum(), db);
            // The lookup runs on the same connection inside the open transaction, so the check and
            // the delete see the same data. The delete removes every row with this companyNum, not
            // just the one found.
            if (cachedInfo != null) {
                StringBuilder tmp = new StringBuilder();
                tmp.append("delete from ").append(LOGININFO_TABLE)
                        .append(" where ").append(LOGININFO_COMPANY_NUM).append("=?");
                db.execSQL(tmp.toString(), new Object[]{info.getCompanyNum()});
            }
            //insert into logininfo(companyNum,...) values(?,...)
            StringBuilder tmp = new StringBuilder();
            tmp.append("insert into ").append(LOGININFO_TABLE).append("(");
            tmp.append(LOGININFO_COMPANY_NUM).append(", ")
                    .append(LOGININFO_COMPANY_SHORT_NAME).append(", ")
                    .append(LOGININFO_COMPANY_FULL_NAME).append(", ")
                    .append(LOGININFO_LOGIN_TYPE).append(", ")
                    .append(LOGININFO_LOGIN_NAME).append(", ")
                    .append(LOGININFO_LOGIN_OID).append(", ")
                    .append(LOGININFO_LOGIN_AVATAR);
            tmp.append(") values(?,?,?,?,?,?,?)");
            // The new row gets a fresh autoincrement id above all existing ones, so a re-saved
            // company moves to the end in id order.
            db.execSQL(tmp.toString(), new Object[]{
                    info.getCompanyNum(), info.getCompanyShortName(), info.getCompanyFullName(),
                    info.getLoginType(), info.getLoginName(), info.getOperatorId(), info.getAvatar()
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Removes every saved login for the company; a number with no row changes nothing.
     */
    public void deleteLoginItemByCompanyNum(String companyNum) {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        try {
            //delete from logininfo where companyNum=?
            db.execSQL("delete from logininfo where companyNum=?", new Object[]{companyNum});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Drops and recreates logininfo under TdbDatabase.lock, which loses all saved logins.
     */
    public void clearData() {
        synchronized (TdbDatabase.lock) {
            SQLiteDatabase db = getWriteDatabase();
            db.beginTransaction();
            try {
                resetTab(db, LOGININFO_TABLE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Sets the avatar on every row with this company number.
     */
    public void updateLoginAvatarByCompanyNum(String companyNum, String avatar) {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        try {
            //update logininfo set avatarUrl=? where companyNum=?
            StringBuilder tmp = new StringBuilder();
            tmp.append("update ").append(LOGININFO_TABLE).append(" set ")
                    .append(LOGININFO_LOGIN_AVATAR).append("=? ")
                    .append("where ").append(LOGININFO_COMPANY_NUM).append("=?");
            db.execSQL(tmp.toString(), new Object[]{avatar, companyNum});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Returns the first row for the company, or null if there is none. It closes only its cursor
     * and leaves the connection to the caller.
     */
    private UserLoginInfo queryUserInfoByCompanyNum(String companyNum, SQLiteDatabase db) {
        Cursor cursor = null;
        UserLoginInfo info = null;
        try {
            cursor = db.rawQuery("select * from logininfo where companyNum=?", new String[]{companyNum});
            if (cursor.moveToNext()) {
                info = getUserLoginInfo(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    public List<UserLoginInfo> queryUserInfo() {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        List<UserLoginInfo> userLoginInfos = new ArrayList<UserLoginInfo>();
        try {
            cursor = db.rawQuery("select * from logininfo", null);
            // Inserting each row at index 0 reverses the cursor order, so rows read as A, B, C
            // come out as C, B, A.
            while (cursor.moveToNext()) {
                UserLoginInfo info = getUserLoginInfo(cursor);
                // 登录信息的逆序排序
                userLoginInfos.add(0, info);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
            db.close();
        }
        return userLoginInfos;
    }

    /**
     * Maps the current cursor row to a UserLoginInfo by column name, so it works with any query
     * that selects all logininfo columns.
     */
    private UserLoginInfo getUserLoginInfo(Cursor cursor) {
        String companyNum = cursor.getString(cursor.getColumnIndex(LOGININFO_COMPANY_NUM));
        String comShortName = cursor.getString(cursor.getColumnIndex(LOGININFO_COMPANY_SHORT_NAME));
        String comFullName = cursor.getString(cursor.getColumnIndex(LOGININFO_COMPANY_FULL_NAME));
        String loginType = cursor.getString(cursor.getColumnIndex(LOGININFO_LOGIN_TYPE));
        String loginName = cursor.getString(cursor.getColumnIndex(LOGININFO_LOGIN_NAME));
        int operatorId = cursor.getInt(cursor.getColumnIndex(LOGININFO_LOGIN_OID));
        String avatar = cursor.getString(cursor.getColumnIndex(LOGININFO_LOGIN_AVATAR));
        return new UserLoginInfo(companyNum, comShortName, comFullName, loginType, loginName, operatorId, avatar);
    }

    @Override
    protected void resetTab(SQLiteDatabase db, String tabName) {
        // Drops whichever table is named but always recreates logininfo; clearData passes
        // LOGININFO_TABLE.
        db.execSQL(SqlDropTab(tabName));
        this.tdbDatabase.createLoginInfoTable(db);
    }
}
