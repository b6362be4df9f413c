/*
 * Base for the table services: the constructor makes sure TdbDatabase has prepared the file, and
 * each subclass supplies resetTab for its own tables.
 */
package com.qualatec.android.xdoolii.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class TdbDbService {
    protected TdbDatabase tdbDatabase;

    public TdbDbService(Context context) {
        this.tdbDatabase = TdbDatabase.getInstance(context);
    }

    //获取可写数据库
    SQLiteDatabase getWriteDatabase() {
        // Flag 0 is OPEN_READWRITE; each call opens a new connection that the caller must close.
        return SQLiteDatabase.openDatabase(TdbDatabase.mDbPath, null, 0);
    }

    String SqlDropTab(String tab) {
        return "DROP TABLE IF EXISTS " + tab;
    }

    protected abstract void resetTab(SQLiteDatabase db, String tabName);
}
