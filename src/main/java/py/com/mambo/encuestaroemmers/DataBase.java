/*
 * Opens encuesta.db at schema version 1 and creates its responses table on first use; callers run
 * raw SQL or inserts through it on the writable database.
 */
package py.com.mambo.encuestaroemmers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: one table of survey responses, with sended 0 until uploaded.
 */
public class DataBase extends SQLiteOpenHelper {

    public DataBase(Context context) {
        super(context, "encuesta.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // question_id and option_id have no declared type, so SQLite stores whatever value type is
        // given.
        database.execSQL("create table responses (id INTEGER PRIMARY KEY AUTOINCREMENT, question_id, option_id, sended INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void executeQuery(String query) {
        getWritableDatabase().execSQL(query);
    }

    public long insertQuery(String table, ContentValues values) {
        // Returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert(table, null, values);
    }
}
