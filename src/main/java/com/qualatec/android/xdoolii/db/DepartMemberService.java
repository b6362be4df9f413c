/*
 * Caches a company's department and operator (member) tree in the shared SQLite file and rebuilds
 * it as ReceiverData nodes. saveDepartMember drops and recreates both tables, then writes one
 * company row plus the JSON departments and operators in one transaction. getDataList later walks
 * those rows back into a tree through getDepartChildren, getDepart and getMember, and
 * isCompanyExists checks which company the cache holds. Every public method opens its own
 * connection through getWriteDatabase and closes it before returning, so no connection or cursor
 * outlives a call. Only clearData holds TdbDatabase.lock.
 */
package com.qualatec.android.xdoolii.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualatec.android.xdoolii.MainApp;
import com.qualatec.android.xdoolii.data.GlobalData;
import com.qualatec.android.xdoolii.request.data.ReceiverData;
import com.qualatec.android.xdoolii.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartMemberService extends TdbDbService {

    static final String DEPART_TABLE = "department";
    static final String DEPART_ID = "id";
    static final String DEPART_PARENT_ID = "parentId";
    static final String DEPART_NAME = "name";
    static final String DEPART_SORT = "sort";

    static final String OPERATOR_TABLE = "operator";
    static final String OPERATOR_ID = "id";
    static final String OPERATOR_PARENT_ID = "parentId";
    static final String OPERATOR_NAME = "name";
    static final String OPERATOR_PHONE = "phone";
    static final String OPERATOR_AVATAR = "avararUrl";
    static final String OPERATOR_SORT = "sort";
    static final String OPERATOR_GENDER = "gender";

    /**
     * This is the parentId given to the single company row that saveDepartMember writes first;
     * isCompanyExists finds that row by this value.
     */
    static final int COM_ID = -1;
    private static final String TAG = "DepartMemberService";

    public DepartMemberService(Context context) {
        super(context);
    }

    /**
     * Replaces the whole cache from a JSON object holding "departments" and "operators" arrays. A
     * missing key or wrong type throws JSONException, and an insert that repeats an existing id
     * throws from execSQL. Either way endTransaction runs without success, so the drops and
     * inserts all roll back and the previous cache stays. Operators without "gender" store 0
     * through optInt.
     */
    public void saveDepartMember(JSONObject jsonObj) throws JSONException {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        try {
            // The tables are dropped and recreated before inserting so rows from an earlier
            // company never mix with the new ones; because this runs inside the transaction, a
            // failure undoes it.
            resetTab(db, DEPART_TABLE);
            resetTab(db, OPERATOR_TABLE);
            GlobalData gd = MainApp.getInstance().getGlobalData();
            StringBuilder temp = new StringBuilder();
            temp.append("insert into ").append(DEPART_TABLE).append("(");
            temp.append(DEPART_ID).append(", ");
            temp.append(DEPART_NAME).append(", ");
            temp.append(DEPART_PARENT_ID).append(", ");
            temp.append(DEPART_SORT);
            temp.append(") values(?,?,?,?)");
            // The company row uses the logged-in user's CID as id, COM_ID (-1) as parentId and 0
            // as sort, so it sorts ahead of every department.
            db.execSQL(temp.toString(), new Object[] {
                    gd.getUserData().getCID(),
                    gd.getUserData().getCompanyName(),
                    COM_ID,
                    0
            });
            // department
            JSONArray departArr = jsonObj.getJSONArray("departments");
            Utils.logh(TAG, "departments length: " + departArr.length());
            int i = 0; int len = departArr.length();
            for(; i < len; i++) {
                JSONObject jsonDepartment = departArr.getJSONObject(i);
                StringBuilder departFieldStr = new StringBuilder();
                departFieldStr.append("insert into ").append(DEPART_TABLE)
                        .append("(");
                departFieldStr.append(DEPART_ID).append(", ")
                        .append(DEPART_NAME).append(", ")
                        .append(DEPART_PARENT_ID).append(", ")
                        .append(DEPART_SORT);
                departFieldStr.append(") values(?,?,?,?)");

                // Sort is the 1-based array position, so the third department gets sort 3;
                // getDataList and getDepartChildren order siblings by it.
                db.execSQL(departFieldStr.toString(),
                        new Object[] {
                                jsonDepartment.getInt("id"),
                                jsonDepartment.getString("name"),
                                jsonDepartment.getInt("parentId"),
                                i + 1
                        });
            }
            // operator
            JSONArray operatorArr = jsonObj.getJSONArray("operators");
            Utils.logh(TAG, "operators length: " + operatorArr.length());
            i = 0; len = operatorArr.length();
            for(; i < len; i++) {
                JSONObject jsonOperator = operatorArr.getJSONObject(i);
                StringBuilder operatorFieldStr = new StringBuilder();
                operatorFieldStr.append("insert into ").append(OPERATOR_TABLE)
                        .append("(");
                operatorFieldStr.append(OPERATOR_ID).append(", ")
                        .append(OPERATOR_PARENT_ID).append(", ")
                        .append(OPERATOR_NAME).append(", ")
                        .append(OPERATOR_PHONE).append(", ")
                        .append(OPERATOR_AVATAR).append(", ")
                        .append(OPERATOR_SORT).append(", ")
                        .append(OPERATOR_GENDER) ;
                operatorFieldStr.append(") values(?,?,?,?,?,?,?)");
                // Operator sort is the 0-based array position, unlike departments. The JSON
                // departmentId becomes parentId, which ties the operator to its department row.
                db.execSQL(operatorFieldStr.toString(),
                        new Object[] {
                                jsonOperator.getInt("id"),
                                jsonOperator.getInt("departmentId"),
                                jsonOperator.getString("realName"),
                                jsonOperator.getString("mobile"),
                                jsonOperator.getString("avatarUrl"),
                                i,
                                jsonOperator.optInt("gender")
                        });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Empties both tables by recreating them, holding TdbDatabase.lock as
     * LoginInfoService.clearData does.
     */
    public void clearData() {
        synchronized (TdbDatabase.lock) {
            SQLiteDatabase db = getWriteDatabase();
            db.beginTransaction();
            try {
                resetTab(db, DEPART_TABLE);
                resetTab(db, OPERATOR_TABLE);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 检查当前公司信息是否存在
     */
    public boolean isCompanyExists(int currentComId) {
        // Looks only at the first row whose parentId is COM_ID, which is the company row
        // saveDepartMember writes. After saving with CID 12, passing 12 gives true and 13 gives
        // false; an empty cache gives false.
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        boolean isExists = false;
        try {
            StringBuilder fieldArr = new StringBuilder();
            fieldArr.append("select * from ").append(DEPART_TABLE).append(" where ").append(DEPART_PARENT_ID).append("=?");
            cursor = db.rawQuery(fieldArr.toString(), new String[]{ String.valueOf(COM_ID) });
            if (cursor.moveToFirst()) {
                int comId = cursor.getInt(cursor.getColumnIndex(DEPART_ID));
                if (currentComId == comId) {
                    isExists = true;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            if (cursor != null) {
                cursor.close();
            }
        }
        Utils.logh(TAG, "isCompanyExists " + currentComId + "   " + isExists);
        return isExists;
    }

    @Override
    protected void resetTab(SQLiteDatabase db, String tabName) {
        // Only the two table names this service owns are handled; any other name does nothing.
        if (DEPART_TABLE.equals(tabName)) {
            db.execSQL(SqlDropTab(tabName));
            this.tdbDatabase.createDepartTable(db);
        } else if (OPERATOR_TABLE.equals(tabName)) {
            db.execSQL(SqlDropTab(tabName));
            this.tdbDatabase.createMemberTable(db);
        }
    }

    /**
     * Builds the tree from the first department row whose parentId is 0 and returns that root's
     * direct children, not the root itself. Its sub-departments come first in sort order, each
     * already filled with its own subtree, followed by the operators directly under it. Every
     * returned node has the root as parent. With no such row the list is empty.
     */
    public ArrayList<ReceiverData> getDataList() {
        ArrayList<ReceiverData> datas = new ArrayList<ReceiverData>();
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        Cursor cursorDepartment = null;
        Cursor cursorOperator = null;
        try {
            StringBuilder sqlOne = new StringBuilder();
            sqlOne.append("select * from ").append(DEPART_TABLE).append(" where ").append(DEPART_PARENT_ID).append("=?");
            cursor = db.rawQuery(sqlOne.toString(), new String[]{"0"});
            if (cursor.moveToFirst()) {
                ReceiverData allCompany = getDepart(cursor, null);
                StringBuilder sqlTwo = new StringBuilder();
                sqlTwo.append("select * from ").append(DEPART_TABLE).append(" where ").append(DEPART_PARENT_ID).append("=?")
                        .append(" order by ").append(DEPART_SORT);
                cursorDepartment = db.rawQuery(sqlTwo.toString(), new String[]{String.valueOf(allCompany.getId())});
                while (cursorDepartment.moveToNext()) {
                    ReceiverData sonDepartment = getDepartChildren(db, cursorDepartment, allCompany);
                    datas.add(sonDepartment);
                }
                StringBuilder sqlThree = new StringBuilder();
                sqlThree.append("select * from ").append(OPERATOR_TABLE).append(" where ").append(OPERATOR_PARENT_ID).append("=?")
                        .append(" order by ").append(OPERATOR_SORT);
                cursorOperator = db.rawQuery(sqlThree.toString(), new String[]{String.valueOf(allCompany.getId())});
                while (cursorOperator.moveToNext()) {
                    ReceiverData operator = getMember(cursorOperator, allCompany);
                    datas.add(operator);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
            if (cursor != null) {
                cursor.close();
            }
            if (cursorDepartment != null) {
                cursorDepartment.close();
            }
            if (cursorOperator != null) {
                cursorOperator.close();
            }
        }
        return datas;
    }

    /**
     * Works depth-first: it makes the node for the cursor's current row, then recursively adds its
     * child departments in sort order and afterwards its operators in sort order to
     * data.getChildren(). Each level opens two cursors and closes them in finally before
     * returning. The parentId links must form a tree, because a department that is its own
     * ancestor would recurse without end.
     */
    private ReceiverData getDepartChildren(SQLiteDatabase db, Cursor cursor, ReceiverData receiverData) {
        ReceiverData data = getDepart(cursor, receiverData);
        Cursor cursorDepartment = null;
        Cursor cursorOperator = null;
        try {
            StringBuilder fieldIdStrDepartment = new StringBuilder();
            fieldIdStrDepartment.append("select * from ").append(DEPART_TABLE).append(" where ").append(DEPART_PARENT_ID).append("=?")
                    .append(" order by ").append(DEPART_SORT);
            cursorDepartment = db.rawQuery(fieldIdStrDepartment.toString(),
                    new String[]{String.valueOf(data.getId())});
            while (cursorDepartment.moveToNext()) {
                ReceiverData department = getDepartChildren(db, cursorDepartment, data);
                data.getChildren().add(department);
            }
            StringBuilder fieldIdStrOperator = new StringBuilder();
            fieldIdStrOperator.append("select * from ").append(OPERATOR_TABLE).append(" where ").append(OPERATOR_PARENT_ID).append("=?")
                    .append(" order by ").append(OPERATOR_SORT);
            cursorOperator = db.rawQuery(fieldIdStrOperator.toString(),
                    new String[]{String.valueOf(data.getId())});
            while (cursorOperator.moveToNext()) {
                ReceiverData operator = getMember(cursorOperator, data);
                data.getChildren().add(operator);
            }
        } finally {
            if (cursorDepartment != null) {
                cursorDepartment.close();
            }
            if (cursorOperator != null) {
                cursorOperator.close();
            }
        }
        return data;
    }

    /**
     * 获取部门
     */
    private ReceiverData getDepart(Cursor cursor, ReceiverData parent) {
        // Reads the row at the cursor's current position; the caller is responsible for moving the
        // cursor.
        int departId = cursor.getInt(cursor.getColumnIndex(DEPART_ID));
        String departName = cursor.getString(cursor.getColumnIndex(DEPART_NAME));
        ReceiverData departData = new ReceiverData(parent, departId, departName);
        return departData;
    }

    /**
     * 获取职员
     */
    private ReceiverData getMember(Cursor cursor, ReceiverData parent) {
        int memEmpID = cursor.getInt(cursor.getColumnIndex(OPERATOR_ID));
        String memName = cursor.getString(cursor.getColumnIndex(OPERATOR_NAME));
        String memAvatar = cursor.getString(cursor.getColumnIndex(OPERATOR_AVATAR));
        String memPhone = cursor.getString(cursor.getColumnIndex(OPERATOR_PHONE));
        int memGender = 0;
        // getColumnIndex returns -1 when the result set has no gender column, and in that case
        // gender stays 0.
        if (-1 != cursor.getColumnIndex(OPERATOR_GENDER)) {
            memGender = cursor.getInt(cursor.getColumnIndex(OPERATOR_GENDER));
        }
        ReceiverData memberData = new ReceiverData(parent, memEmpID, memName, memAvatar, memPhone, memGender);
        return memberData;
    }

    /**
     * Changes one operator's phone by id; an unknown id matches no row and raises nothing.
     */
    public void updatePhone(int id, String phone) {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        try {
            //update operator set phone=? where id=?
            StringBuilder tmp = new StringBuilder();
            tmp.append("update ").append(OPERATOR_TABLE).append(" set ")
                    .append(OPERATOR_PHONE).append(" =? ")
                    .append(" where ").append(OPERATOR_ID).append("=?");
            db.execSQL(tmp.toString(), new Object[]{phone, id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Works like updatePhone but sets the avatar URL column.
     */
    public void updateAvater(int id, String head) {
        SQLiteDatabase db = getWriteDatabase();
        db.beginTransaction();
        try {
            //update operator set avararUrl=? where id=?
            StringBuilder tmp = new StringBuilder();
            tmp.append("update ").append(OPERATOR_TABLE).append(" set ")
                    .append(OPERATOR_AVATAR).append(" =? ")
                    .append(" where ").append(OPERATOR_ID).append("=?");
            db.execSQL(tmp.toString(), new Object[]{head, id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
