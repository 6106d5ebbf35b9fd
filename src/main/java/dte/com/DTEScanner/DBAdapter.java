/*
 * Wraps a local SQLite database with three tables: registered users (Usuario), the current login
 * (Sesion), and a per-user scan history (Historial) keyed by userID and URLQRCode. The nested
 * helper creates the tables. Each time the helper is constructed, it also adds the favorite and
 * campaign columns to Historial if they are missing. Callers must call open() before any query so
 * that the db field is set, and call close() when done. Query methods return cursors already moved
 * to their first row, and the caller must close them. Both history insert methods check for 50 or
 * more rows per user and delete an older row before adding.
 */
package dte.com.DTEScanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class DBAdapter{
    private static final String DATABASE_NAME = "DTEScannerDB";
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper DBHelper;
    /**
     * Set only by open(). Every query and update method goes through it, so none of them works
     * until open() has succeeded.
     */
    private SQLiteDatabase db;
    private final Context context;
    private static final String TAG = "DBAdapter";

    public DBAdapter(Context ctx){
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    /**
     * Returns false instead of throwing when the database cannot be opened for writing. In that
     * case db keeps its previous value, which is null on a new adapter.
     */
    public boolean open() {
        boolean exito = true;
        try {
            db = DBHelper.getWritableDatabase();
        }
        catch(Exception e) {
            exito = false;
        }

        return exito;
    }

    /**
     * Closes the helper's database, which is the one db points at, so open() must be called again
     * before further use.
     */
    public void close() {
        DBHelper.close();
    }

    public void insert_Usuario (String userID, String email) {
        ContentValues valores= new ContentValues();
        valores.put("userID",userID);
        valores.put("email", email);
        db.insert("Usuario",null, valores);
    }

    /**
     * Yields one row per Usuario entry with only the email column, at index 0.
     */
    public Cursor get_emails() {
        Cursor mCursor = db.rawQuery("Select email FROM Usuario", null);
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * True when at least one Usuario row has exactly this email. The cursor is closed before
     * returning, unlike the cursor-returning methods.
     */
    public boolean existe_usuario(String email) {
        boolean respuesta = false;
        Cursor mCursor = db.rawQuery("Select * FROM Usuario WHERE email=?", new String[]{email});
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        if (mCursor.getCount() > 0) {
            respuesta = true;
        }
        mCursor.close();
        return respuesta;
    }

    /**
     * Does not replace anything, so a second call adds another Sesion row and get_Sesion then
     * returns both.
     */
    public void insert_Sesion (String userID, String email) {
        ContentValues valores= new ContentValues();
        valores.put("userID",userID);
        valores.put("email", email);
        db.insert("Sesion",null, valores);
    }

    public Cursor get_Sesion() {
        Cursor mCursor = db.rawQuery("Select * FROM Sesion",null);
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Removes every session row for this userID.
     */
    public void delete_Sesion(String userID) {
        db.delete("Sesion", "userID=?", new String[]{userID});
    }

    /**
     * Returns all columns of every history row for this user and URL. An empty result gives a
     * cursor with count 0, which callers can use as an existence test.
     */
    public Cursor accesos_Historial(String userID, String URLQRCode) {
        Cursor mCursor = db.rawQuery("Select * FROM Historial WHERE userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Column indexes in the result are accesos 0, campaign 1, favorite 2 and imagen 3.
     */
    public Cursor get_datos_historial(String userID, String URLQRCode) {
        Cursor mCursor = db.rawQuery("Select accesos, campaign, favorite, imagen FROM Historial WHERE userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Deletes every row matching the user and URL, whatever its date or favorite flag.
     */
    public void delete_historial_registro(String userID, String URLQRCode) {
        db.delete("Historial", "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    public void delete_Historial_Repetido(String userID, String URLQRCode) {
        db.delete("Historial", "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    /**
     * Matching the timestamp as well narrows the delete, so other scans of the same URL by this
     * user stay.
     */
    public void delete_Historial(String userID, String URLQRCode, String fechaYhora) {
        db.delete("Historial", "userID=? AND URLQRCode=? AND fechaYhora=?", new String[]{userID, URLQRCode, fechaYhora});
    }

    /**
     * Replaces the stored image on every row of that user and URL.
     */
    public void update_Historial_T(String userID, String URLQRCode, byte[] imagen) {
        ContentValues valores= new ContentValues();
        valores.put("imagen",imagen);
        db.update("Historial", valores, "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    /**
     * accesos is stored as text. Rows holding '-1' are the ones get_historial_new returns and
     * delete_historial_new removes.
     */
    public void update_Historial_accesos(String userID, String URLQRCode, String accesos) {
        ContentValues valores= new ContentValues();
        valores.put("accesos",accesos);
        db.update("Historial", valores, "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    public void update_historial(String userID, String URLQRCode, String accesos, String campaign) {
        ContentValues valores= new ContentValues();
        valores.put("accesos", accesos);
        valores.put("campaign", campaign);
        db.update("Historial", valores, "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    /**
     * Leaves favorite and campaign out, so the new row takes the column defaults '0' and 'Nuevo'
     * added by the helper.
     */
    public void insert_Historial (String userID, String URLQRCode, String alias, String accesos, byte[] imagen) {
        Cursor historial = get_Historial(userID);
        // Keeps at most 50 entries per user by dropping the first one
        if (historial.getCount() >= 50) {
            // Indexes 1 and 2 are URLQRCode and fechaYhora in get_Historial's select list. This
            // deletes rows matching the first returned row's URL and timestamp.
            delete_Historial(userID, historial.getString(1), historial.getString(2));
        }
        historial.close();
        Date fecha= new Date();
        // The timestamp is the yyyy-MM-dd date, a space, the hour without padding, then two-digit
        // minutes and seconds. For example, 9:05:03 gives the time part "9:05:03" and 14:05:03
        // gives "14:05:03".
        String f= DateFormat.format("yyyy-MM-dd", new Date()).toString()+" "+fecha.getHours()+":"+DateFormat.format("mm:ss", new Date()).toString();
        ContentValues valores= new ContentValues();
        valores.put("userID",userID);
        valores.put("URLQRCode", URLQRCode);
        valores.put("fechaYhora",f);
        valores.put("alias", alias);
        valores.put("accesos", accesos);
        valores.put("imagen", imagen);
        db.insert("Historial",null, valores);
    }


    /**
     * Takes the URL of the first non-favorite row returned for the user, then deletes every row of
     * that user with that URL, including any favorite rows sharing it. Returns false when the user
     * has no row with favorite '0'.
     */
    public boolean delete_last_historial(String userID) {
        boolean respuesta=false;
        String qrcode_delete;
        Cursor mCursor = db.rawQuery("Select URLQRCode FROM Historial WHERE userID=? AND favorite='0'", new String[]{userID});

        if(mCursor != null) {
            mCursor.moveToFirst();
            if (mCursor.getCount() >= 1) {
                qrcode_delete = mCursor.getString(0);
                respuesta = true;
                db.delete("Historial", "userID=? AND URLQRCode=?", new String[]{userID, qrcode_delete});
            }
            mCursor.close();
        }
        return respuesta;
    }

    /**
     * Returns whether the row was added. With 50 or more rows and none flagged '0', nothing is
     * inserted and false comes back. Unlike insert_Historial, this method stores favorite and
     * campaign from the arguments.
     */
    public boolean insert_historial(String userID, String URLQRCode, String alias, String accesos, byte[] imagen, String favorite, String campaign) {
        Date fecha= new Date();
        String f= DateFormat.format("yyyy-MM-dd", new Date()).toString()+" "+fecha.getHours()+":"+DateFormat.format("mm:ss", new Date()).toString();
        boolean espacio=true;
        // When full, only inserts if a non-favorite entry could be removed
        if (get_historial_count(userID) >= 50) {
            espacio=delete_last_historial(userID);
        }
        if (espacio) {
            ContentValues valores = new ContentValues();
            valores.put("userID", userID);
            valores.put("URLQRCode", URLQRCode);
            valores.put("fechaYhora", f);
            valores.put("alias", alias);
            valores.put("accesos", accesos);
            valores.put("imagen", imagen);
            valores.put("favorite", favorite);
            valores.put("campaign", campaign);
            db.insert("Historial", null, valores);
        }
        return espacio;
    }


/**
 * The order of this select list matters: insert_Historial reads indexes 1 and 2 by position.
 */
public Cursor get_Historial(String userID) {
        Cursor mCursor = db.rawQuery("Select userID, URLQRCode, fechaYhora, imagen, favorite, campaign, accesos FROM Historial WHERE userID=?",new String[]{userID});
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Picks rows whose accesos is the text '-1'.
     */
    public Cursor get_historial_new(String userID) {
        Cursor mCursor = db.rawQuery("Select URLQRCode FROM Historial WHERE userID=? and accesos='-1'",new String[]{userID});
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Counts by loading every matching row into a cursor. Returns 0 if no cursor comes back.
     */
    public int get_historial_count(String userID) {
        int historial_count = 0;
        Cursor mCursor = db.rawQuery("Select * FROM Historial WHERE userID=?",new String[]{userID});
        if(mCursor != null) {
            historial_count = mCursor.getCount();
            mCursor.close();
        }
        return historial_count;
    }

    public Cursor existe_historial(String userID, String URLQRCode) {
        Cursor mCursor = db.rawQuery("Select * FROM Historial WHERE userID=? AND URLQRCode =?",new String[]{userID, URLQRCode});
        if(mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * True while the user has fewer than 50 favorite rows; other rows are not counted. For
     * example, 49 favorites and 10 other rows gives true.
     */
    public boolean existe_historial_espacio(String userID) {
        boolean respuesta = false;
        Cursor mCursor = db.rawQuery("Select * FROM Historial WHERE userID=? AND favorite='1'",new String[]{userID});
        if(mCursor != null) {
            if (mCursor.getCount() < 50) {
                respuesta = true;
            }
            mCursor.close();
        }
        return respuesta;
    }

    /**
     * The flag is stored as the text '1', which matches the favorite!='1' filter in
     * delete_historial_usuario and the adapter's contains("1") check.
     */
    public void set_favorite_historial(String userID, String URLQRCode) {
        ContentValues valores= new ContentValues();
        valores.put("favorite", "1");
        db.update("Historial", valores, "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    /**
     * Storing '0' makes the row eligible again for delete_last_historial, which selects
     * favorite='0'.
     */
    public void unset_favorite_historial(String userID, String URLQRCode) {
        ContentValues valores= new ContentValues();
        valores.put("favorite", "0");
        db.update("Historial", valores, "userID=? AND URLQRCode=?", new String[]{userID, URLQRCode});
    }

    public void delete_historial_new(String userID) {
        db.delete("Historial", "userID=? AND accesos=?", new String[]{userID, "-1"});
    }

    /**
     * Keeps favorite rows. Rows whose favorite is NULL also survive, since NULL != '1' is not true
     * in SQL.
     */
    public void delete_historial_usuario(String userID) {
        db.delete("Historial", "userID=? AND favorite!='1'", new String[]{userID});
    }

    /**
     * Removes the user's whole history, favorites included.
     */
    public void delete_all_historial(String userID) {
        db.delete("Historial", "userID=?", new String[]{userID});
    }

    /**
     * Handles table creation and the column migration. DATABASE_VERSION is 1, so onUpgrade runs
     * only if that constant is raised.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper{

        /**
         * The column check runs at construction, opening (and on first run creating) the database
         * before open() is ever called.
         */
        DatabaseHelper(Context context){
            super(context,DATABASE_NAME, null, DATABASE_VERSION);
            update_database_structure();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String DATABASE_CREATE_TABLE_USUARIO =  "CREATE TABLE IF NOT EXISTS Usuario (userID VARCHAR, email VARCHAR);";
            // Historial is created without favorite and campaign. update_database_structure adds
            // them right after this, during the same construction.
            String DATABASE_CREATE_TABLE_HISTORIAL = "CREATE TABLE IF NOT EXISTS Historial (userID VARCHAR, URLQRCode VARCHAR, fechaYhora VARCHAR, alias VARCHAR, accesos VARCHAR, imagen BLOB);";
            String DATABASE_CREATE_TABLE_SESION = "CREATE TABLE IF NOT EXISTS Sesion (userID VARCHAR, email VARCHAR);";
            db.execSQL(DATABASE_CREATE_TABLE_USUARIO);
            db.execSQL(DATABASE_CREATE_TABLE_HISTORIAL);
            db.execSQL(DATABASE_CREATE_TABLE_SESION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Actuazando la BD de la versión " + oldVersion + " a la " + newVersion + ", lo que borrará todos los datos anteriores");
            db.execSQL("DROP TABLE IF EXISTS Usuario");
            db.execSQL("DROP TABLE IF EXISTS Historial");
            db.execSQL("DROP TABLE IF EXISTS Sesion");
            // Recreates the tables after dropping them. The favorite and campaign columns are then
            // added back by update_database_structure, not here.
            onCreate(db);
        }

        // Adds the favorite and campaign columns when the table lacks them
        public void update_database_structure() {
            try {
                // A missing column makes this query throw, which selects the ALTER branch.
                this.getWritableDatabase().rawQuery("SELECT favorite from Historial limit 1",null).close();
            } catch (Exception e) {
                // Default '0' gives existing rows the non-favorite value that
                // delete_last_historial's favorite='0' filter looks for.
                this.getWritableDatabase().execSQL("ALTER TABLE Historial ADD COLUMN favorite varchar(1) DEFAULT '0'");
            }
            try {
                this.getWritableDatabase().rawQuery("SELECT campaign from Historial limit 1",null).close();
            } catch (Exception e) {
                // Existing rows get 'Nuevo', the same label the list adapter shows when a campaign
                // is missing.
                this.getWritableDatabase().execSQL("ALTER TABLE Historial ADD COLUMN campaign varchar(75) DEFAULT 'Nuevo'");
            }
            // Closes the connection opened by the checks, so a later open() gets it again through
            // getWritableDatabase.
            this.getWritableDatabase().close();
        }
    }
}
