/*
 * Creates the app's SQLite schema the first time a database file is opened: usuario(confi),
 * usu(nom) and noti(fecha, dato, visto). onUpgrade does nothing, so raising the version changes no
 * table.
 */
package com.elrorex.EscuelaSegura;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AdminSQLiteOpenHelper extends SQLiteOpenHelper {

    public AdminSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table usuario(confi text)");
        db.execSQL("create table usu(nom text)");
        // All three columns are text, so fecha dates sort and compare as strings, which order by
        // fecha and min(fecha) in the tests rely on.
        db.execSQL("create table noti(fecha text, dato text, visto text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
