package cl.torvono.smartime.contract;

import android.provider.BaseColumns;

/**
 * La clase es para definir la tabla marcajes utilizando la interfaz BaseColumns de la libreria
 * Android.
 */

public class MarcajesContract {

    public MarcajesContract(){

    }

    /* Inner class that defines the table contents */
    public static abstract class MarcajesEntry implements BaseColumns{
        /**
         * These names are used directly as SQL column names. Renaming one changes the queries, but
         * databases already created keep the old column name.
         */
        public static final String TABLE_NAME = "marcajes";
        public static final String fecha = "fecha";
        public static final String checktime = "checktime";
        public static final String checktype = "checktype";
        public static final String idUser = "idUser";
        public static final String idFireBase = "idFireBase";
        public static final String correo = "correo";
        public static final String foto = "foto";
        public static final String latitud = "latitud";
        public static final String longitud = "longitud";
        public static final String sn = "sn";
        public static final String estado = "estado";
        public static final String url_foto = "url_foto";
    }

}
