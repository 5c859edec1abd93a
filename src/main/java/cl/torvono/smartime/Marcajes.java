/*
 * Holds one check record as a plain object and moves it to and from a database row. The Cursor
 * constructor reads the cursor's current row by column name, and toContentValues writes the same
 * twelve column names back, so a record that is read and then written keeps every field. Getters
 * and setters change fields in place, and nothing is checked or converted on the way.
 */
package cl.torvono.smartime;

import android.content.ContentValues;
import android.database.Cursor;

public class Marcajes {
    private String fecha;
    /**
     * Stored in the column checktime, not hora.
     */
    private String hora;
    /**
     * Stored in the column checktype and read back with getInt.
     */
    private Integer tipo;
    private Integer estado ;
    private String idUser ;
    private String idFireBase ;
    private String latitud ;
    private String longitud;
    private String correo ;
    private String sn;
    private byte[] foto;
    private String url_foto;

    /**
     * Takes url_foto before foto and estado last, an order unlike the field list, so match
     * arguments by position with care.
     */
    public Marcajes(String fecha,String hora, Integer tipo,  String idUser, String idFireBase, String latitud, String longitud, String correo, String sn,  String url_foto, byte[] foto,Integer estado) {
        this.fecha=fecha;
        this.hora = hora;
        this.tipo = tipo;
        this.estado = estado;
        this.idUser = idUser;
        this.idFireBase = idFireBase;
        this.latitud =latitud;
        this.longitud = longitud;
        this.correo =correo;
        this.sn = sn;
        this.foto = foto;
        this.url_foto = url_foto;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must move it onto a row first.
     * Each column is found by name, so the column order of the query doesn't matter.
     */
    public Marcajes(Cursor cursor) {
        this.fecha = cursor.getString(cursor.getColumnIndex("fecha"));
        this.hora = cursor.getString(cursor.getColumnIndex("checktime"));
        this.tipo = cursor.getInt(cursor.getColumnIndex("checktype"));
        this.estado = cursor.getInt(cursor.getColumnIndex("estado"));
        this.idUser = cursor.getString(cursor.getColumnIndex("idUser"));
        this.idFireBase = cursor.getString(cursor.getColumnIndex("idFireBase"));
        this.latitud = cursor.getString(cursor.getColumnIndex("latitud"));
        this.longitud = cursor.getString(cursor.getColumnIndex("longitud"));
        this.correo = cursor.getString(cursor.getColumnIndex("correo"));
        this.sn = cursor.getString(cursor.getColumnIndex("sn"));
        this.foto = cursor.getBlob(cursor.getColumnIndex("foto"));
        this.url_foto = cursor.getString(cursor.getColumnIndex("url_foto"));

    }

    /**
     * Builds the map for an insert or update with the same column names the Cursor constructor
     * reads. For example, hora goes out as checktime and tipo as checktype, so a row written here
     * reads back into the same fields.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("fecha", this.fecha);
        values.put("checktime", this.hora);
        values.put("checktype", this.tipo);
        values.put("estado", this.estado);
        values.put("idUser", this.idUser);
        values.put("idFireBase", this.idFireBase);
        values.put("latitud", this.latitud);
        values.put("longitud", this.longitud);
        values.put("correo", this.correo);
        values.put("sn", this.sn);
        values.put("foto", this.foto);
        values.put("url_foto", this.url_foto);
        return values;
    }

    public String getFecha() {
        return this.fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getUrl_foto() {
        return this.url_foto;
    }

    public void setUrl_foto(String url_foto) {
        this.url_foto = url_foto;
    }

    public String getLatitud() {
        return this.latitud;
    }

    public void setLatitud(String latitud) {
        this.latitud = latitud;
    }

    public String getLongitud() {
        return this.longitud;
    }

    public void setLongitud(String longitud) {
        this.longitud = longitud;
    }

    public String getCorreo() {
        return this.correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getSn() {
        return this.sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getHora() {
        return this.hora;
    }

    public String getIdFireBase() {
        return this.idFireBase;
    }

    public void setIdFireBase(String idFireBase) {
        this.idFireBase = idFireBase;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public Integer getTipo() {
        return this.tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public String getIdUser() {
        return this.idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }
}
