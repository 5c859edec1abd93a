package cl.torvono.smartime.contract;

import android.provider.BaseColumns;

/**
 * La clase es para definir la tabla turnos utilizando la interfaz BaseColumns de la libreria
 * Android.
 */

public class TurnosContract {

    public TurnosContract(){

    }

    /* Inner class that defines the table contents */
    public static abstract class TurnosEntry implements BaseColumns {
        /**
         * The create statement makes fecha_turno UNIQUE, so a date holds at most one turno. A
         * second insert for it is rejected.
         */
        public static final String TABLE_NAME = "turnos";
        public static final String fecha_turno = "fecha_turno";
        public static final String hora_turno_entrada = "hora_turno_entrada";
        public static final String hora_turno_salida = "hora_turno_salida";
        public static final String inicio_colacion = "inicio_colacion";
        public static final String tiempo_almuerzo = "tiempo_almuerzo";
    }

}
