/*
 * Opens and versions the note_pad.db SQLite file for NotePadProvider, creating the notes table on
 * first use.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NotePadDbHelper extends SQLiteOpenHelper{
    
    NotePadDbHelper(Context context){
        super(context, "note_pad.db", null, 2);
    }
    public void onCreate(SQLiteDatabase db) {//创建表结构
        db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY,title TEXT,note TEXT,created INTEGER,modified INTEGER);");

        
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { //更新表结构版本
        // Any version change drops the table, so all stored notes are lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS notes");
        onCreate(db);
    }
}
