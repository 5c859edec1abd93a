/*
 * Holds one work shift: its date, entry and exit times, the lunch start and the lunch length, with
 * all but the last kept as strings. The Cursor constructor and toContentValues use the same five
 * column names, which match the field names, so a shift read from a row can be written back
 * unchanged.
 */
package cl.torvono.smartime;

import android.content.ContentValues;
import android.database.Cursor;

public class Turnos {
    private String fecha_turno ;
    private String hora_turno_entrada;
    private String hora_turno_salida;
    private String inicio_colacion;
    private Integer tiempo_almuerzo;

    public Turnos(String fecha_turno, String hora_turno_entrada,String hora_turno_salida, String inicio_colacion, Integer tiempo_almuerzo){
        this.fecha_turno = fecha_turno;
        this.hora_turno_entrada = hora_turno_entrada;
        this.hora_turno_salida = hora_turno_salida;
        this.inicio_colacion = inicio_colacion;
        this.tiempo_almuerzo = tiempo_almuerzo;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor first.
     */
    public Turnos(Cursor cursor){
        this.fecha_turno = cursor.getString(cursor.getColumnIndex("fecha_turno"));
        this.hora_turno_entrada = cursor.getString(cursor.getColumnIndex("hora_turno_entrada"));
        this.hora_turno_salida = cursor.getString(cursor.getColumnIndex("hora_turno_salida"));
        this.inicio_colacion = cursor.getString(cursor.getColumnIndex("inicio_colacion"));
        // The lunch length is the one numeric column, read with getInt into an Integer.
        this.tiempo_almuerzo = cursor.getInt(cursor.getColumnIndex("tiempo_almuerzo"));
    }

    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put("fecha_turno",this.fecha_turno);
        values.put("hora_turno_entrada",this.hora_turno_entrada);
        values.put("hora_turno_salida",this.hora_turno_salida);
        values.put("inicio_colacion",this.inicio_colacion);
        values.put("tiempo_almuerzo",this.tiempo_almuerzo);
        return values;
    }


}
