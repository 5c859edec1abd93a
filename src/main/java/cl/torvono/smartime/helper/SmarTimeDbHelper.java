package cl.torvono.smartime.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cl.torvono.smartime.Marcajes;
import cl.torvono.smartime.Turnos;
import cl.torvono.smartime.contract.MarcajesContract;
import cl.torvono.smartime.contract.TurnosContract;

/**
 * Helper que contienen las sentencias para poder crear las tablas de tipo marcajes y turnos,
 * ademas de los metodos para insertar y actualizar los datos en las tablas
 *
 */
public class SmarTimeDbHelper extends SQLiteOpenHelper  {

    // Nombre y version de la base de datos
    public static final String DATABASE_NAME = "SmarTime.db";
    /**
     * onCreate runs only for a new file. Raising this number calls onUpgrade, which leaves
     * existing tables untouched, so schema edits reach only fresh installs.
     */
    public static final int DATABASE_VERSION = 2;



    public SmarTimeDbHelper(Context context) {
        // A null factory gives the default cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    /**
     * Se crean las tablas si no existen
     *
     * @param db Base de datos
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tabla marcaje
        String CREATE_MARCAJES_TABLE = "CREATE TABLE " +
                MarcajesContract.MarcajesEntry.TABLE_NAME + " (" +
                MarcajesContract.MarcajesEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MarcajesContract.MarcajesEntry.fecha + " TEXT NOT NULL," +
                MarcajesContract.MarcajesEntry.checktime + " TEXT NOT NULL," +
                MarcajesContract.MarcajesEntry.checktype + " INTEGER NOT NULL," +
                MarcajesContract.MarcajesEntry.idUser + " TEXT," +
                MarcajesContract.MarcajesEntry.idFireBase + " TEXT," +
                MarcajesContract.MarcajesEntry.correo + " TEXT NOT NULL," +
                MarcajesContract.MarcajesEntry.latitud + " TEXT NOT NULL," +
                MarcajesContract.MarcajesEntry.longitud + " TEXT NOT NULL," +
                MarcajesContract.MarcajesEntry.sn + " TEXT," +
                MarcajesContract.MarcajesEntry.estado + " INTEGER," +
                MarcajesContract.MarcajesEntry.foto + " BLOB," +
                MarcajesContract.MarcajesEntry.url_foto + " TEXT)";

        //Tabla turnos
        String CREATE_TURNOS_TABLE = "CREATE TABLE " +
                TurnosContract.TurnosEntry.TABLE_NAME + " (" +
                TurnosContract.TurnosEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                TurnosContract.TurnosEntry.fecha_turno + " TEXT," +
                TurnosContract.TurnosEntry.hora_turno_entrada + " TEXT," +
                TurnosContract.TurnosEntry.hora_turno_salida + " TEXT," +
                TurnosContract.TurnosEntry.inicio_colacion + " TEXT," +
                TurnosContract.TurnosEntry.tiempo_almuerzo + " INTEGER," +
                "UNIQUE (" + TurnosContract.TurnosEntry.fecha_turno + "))";

        // SQLiteOpenHelper runs onCreate in a transaction, so if the second statement fails
        // neither table remains.
        db.execSQL(CREATE_MARCAJES_TABLE);
        db.execSQL(CREATE_TURNOS_TABLE);

    }

    /**
     * No se realiza ninguna accion al actualizar la version de la base de datos
     *
     * @param sqLiteDatabase Base de datos
     * @param oldVersion Version anterior
     * @param newVersion Version nueva
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }


    /*
    ---------------------------------------
    GESTION DE DATOS MARCAJES
    ---------------------------------------
     */


    /**
     * Metodo para insertar datos a la tabla de marcajes, lo recibe una instacia de la clase
     * Marcajes, y devuelve un booleano si es que la inserción se pudo realizar o no.
     */

    public boolean saveMarcajes(Marcajes q_marca){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Columns come from toContentValues. If fecha, checktime, checktype, correo, latitud or
        // longitud is missing, the NOT NULL constraint fails. insert then returns -1 instead of
        // throwing.
        long newRowId = sqLiteDatabase.insert(MarcajesContract.MarcajesEntry.TABLE_NAME,null,q_marca.toContentValues());

        // -1 is the only failure value insert returns; any other value is the new row id.
        if(newRowId == -1) return false;
        else return true;
    }

    /**
     * Metodo para actualizar el estado de un marcaje, recibe fecha, hora y estado, y ubicamos el
     * marcaje con fecha y hora, para que en el campo estado se ingrese el nuevo valor recibido
     * Devuelve un booleano si la actualización fue exitosa o no.
     */

    public boolean updateMarcaje(Integer estado, String fecha, String checktime){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // A null estado writes SQL NULL, and getDataState0 then never returns that row.
        values.put(MarcajesContract.MarcajesEntry.estado, estado);

        // Nothing makes fecha plus checktime unique. Every mark with that exact text pair gets the
        // new estado, and the count covers all of them.
        long updateRow = sqLiteDatabase.update(
                MarcajesContract.MarcajesEntry.TABLE_NAME,
                values,
                MarcajesContract.MarcajesEntry.fecha + " = ?" + " AND " + MarcajesContract.MarcajesEntry.checktime + " = ?",
                new String[]{fecha, checktime});

        // update returns the number of rows changed; 0 means no mark matched.
        if(updateRow <= 0) return false;
        else return true;
    }

    /**
     * Metodo para actualizar la url de la foto de un marcaje, recibe url, fecha y hora, y ubicamos el
     * marcaje con fecha y hora, para que en el campo url_foto se ingrese el nuevo valor recibido
     * Devuelve un booleano si la actualización fue exitosa o no.
     */

    public boolean updateUrlMarcaje(String url, String fecha, String checktime){
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // A null url clears url_foto to NULL.
        values.put(MarcajesContract.MarcajesEntry.url_foto, url);

        // The row is found the same way as in updateMarcaje, so duplicated fecha and checktime
        // pairs are all changed.
        long updateRow = sqLiteDatabase.update(
                MarcajesContract.MarcajesEntry.TABLE_NAME,
                values,
                MarcajesContract.MarcajesEntry.fecha + " = ?" + " AND " + MarcajesContract.MarcajesEntry.checktime + " = ?",
                new String[]{fecha, checktime});

        if(updateRow <= 0) return false;
        else return true;
    }

    /**
     * Devuelve todos los registros de la tabla marcajes.
     */
    public Cursor getAllData(){
        // The caller owns the cursor and must close it.
        return this.getReadableDatabase().query(MarcajesContract.MarcajesEntry.TABLE_NAME,
                null, null, null, null, null, null);
    }


    /**
     * Metodo para leer todos los datos ingresados para el día en curso, comparando la columna
     * fecha con el dia de hoy, recibido por parámetro
     */
    public Cursor getDataOfTheDay (String day) {
        SQLiteDatabase db = this.getReadableDatabase();

        // LIKE with a bound value: % and _ inside day act as wildcards, and ASCII letters compare
        // without case. A value with neither character behaves as equality.
        String selection = MarcajesContract.MarcajesEntry.fecha + " LIKE ?";

        Cursor cursor = db.query(
                MarcajesContract.MarcajesEntry.TABLE_NAME,   // tabla a consultar
                null,            // columnas a devolver
                selection,              // columnas para la cláusula WHERE
                new String[]{day},          // valores para la cláusula WHERE
                null,           // agrupar las filas
                null,            // filtrar por grupos de filas
                null               // el orden de clasificación
        );

        // The caller must close the returned cursor.
        return cursor;
    }

    /**
     * Metodo para leer todas las filas de la tabla marcajes con estado 0
     */

    public Cursor getDataState0 () {
        SQLiteDatabase db = this.getReadableDatabase();

        // estado is compared by text against 0. Rows whose estado is NULL are not returned,
        // because NULL LIKE 0 is not true.
        String selection = MarcajesContract.MarcajesEntry.estado + " LIKE 0";

        Cursor cursor = db.query(
                MarcajesContract.MarcajesEntry.TABLE_NAME,   // tabla a consultar
                null,            // columnas a devolver
                selection,              // columnas para la cláusula WHERE
                null,          // valores para la cláusula WHERE
                null,           // agrupar las filas
                null,            // filtrar por grupos de filas
                null               // el orden de clasificación
        );

        return cursor;
    }



    /*
    ---------------------------------------
    GESTION DE DATOS TURNO
    ---------------------------------------
     */


    /**
     * Metodo para insertar un turno,lo recibe una instacia de la clase Turnos,
     * y devuelve un booleano si es que la inserción se pudo realizar o no.
     */

    public boolean saveTurnos(Turnos t_turno) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Because fecha_turno is UNIQUE, a second turno for a date returns false and the stored
        // one stays unchanged.
        long newRowId = sqLiteDatabase.insert(TurnosContract.TurnosEntry.TABLE_NAME,null,t_turno.toContentValues());

        if(newRowId == -1) return false;
        else return true;
    }

    /**
     * Devuelve todos los registros de la tabla turnos
     */
    public Cursor getAllTurn(){
        return this.getReadableDatabase().query(TurnosContract.TurnosEntry.TABLE_NAME,
                null, null, null, null, null, null);
    }


    /**
     * Metodo para leer todos los datos ingresados para el día en curso, comparando la columna
     * fecha_turno con el dia de hoy, recibido por parámetro
     */

    public Cursor getTurnOfTheDay(String day) {
        SQLiteDatabase db = this.getReadableDatabase();

        // With unique dates, a day without wildcards matches at most one row.
        String selection = TurnosContract.TurnosEntry.fecha_turno + " LIKE ?";

        Cursor cursor = db.query(
                TurnosContract.TurnosEntry.TABLE_NAME,   // tabla a consultar
                null,            // columnas a devolver
                selection,              // columnas para la cláusula WHERE
                new String[]{day},          // valores para la cláusula WHERE
                null,           // agrupar las filas
                null,            // filtrar por grupos de filas
                null               // el orden de clasificación
        );
        // The caller must close the returned cursor.
        return cursor;
    }

}
