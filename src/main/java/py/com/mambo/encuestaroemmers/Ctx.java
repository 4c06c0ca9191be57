package py.com.mambo.encuestaroemmers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared context of the screens: the "encuestaRoemmers" preferences, the server address, the
 * request settings, the dialog helper and the local database of survey responses.
 */
public class Ctx {

    /**
     * Static and set by every Ctx constructor from R.string.server_url, so getServerUrl returns
     * null until some screen has built a Ctx.
     */
    public static String serverURL;
    /** Manual retries of a failed Volley request, each one second after the last. */
    public static final int MAX_RETRY_COUNT = 3;
    /**
     * Timeout of each attempt, 30 seconds, used together with Volley's default retry count and
     * backoff.
     */
    public static final int MY_SOCKET_TIMEOUT_MS = 30000;

    Context context;
    public SharedPreferences preferences;
    public DataBase db;

    public Ctx(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("encuestaRoemmers", Context.MODE_PRIVATE);
        serverURL = context.getString(R.string.server_url);
    }

    public static String getServerUrl() {
        return serverURL;
    }

    public void displayDialog(String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNeutralButton("Aceptar", null).show();
    }

    /**
     * Must run before queryList, querySingleton or closeDB, which all use db.
     */
    public void connectDb() {
        db = new DataBase(context);
    }

    public void closeDB() {
        db.close();
    }

    /** Returns the first row of the query as column name to value. */
    public Map<String, String> querySingleton(String query) {
        // With no rows the list is empty and get(0) throws IndexOutOfBoundsException.
        return queryList(query).get(0);
    }

    /** Returns every row of the query as column name to value. */
    public ArrayList<Map<String, String>> queryList(String query) {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = db.getReadableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) {
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every column is read as a string, whatever its stored type.
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }
}
