/*
 * Checks how marks saved through the local database helper are uploaded, updated by a push, and
 * held to the helper's own rules. The upload test saves one pending and one non-pending mark,
 * launches the main screen, and reads back the stored photo and the JSON tree in
 * firebase-database.json. The push test feeds a OneSignal notification and checks both the row and
 * the entry icon. Results are read back through columna, which finds today's mark by its hour.
 */
package cl.torvono.smartime;

import android.database.Cursor;
import android.widget.ImageView;

import cl.torvono.smartime.activity.MainActivity;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 15, upload of pending marks and the verification push, and the local database's rules. */
public class MarksSyncTest extends SmarTimeTestBase {

    /**
     * Builds a mark for today at the given hour, with fixed user fields and photo bytes 1 to 4;
     * the upload test finds those bytes again in the written file. Estado 0 is the only value the
     * pending query returns.
     */
    private Marcajes marca(String hora, int tipo, String clave, String latitud, Integer estado) {
        return new Marcajes(hoy(), hora, tipo, "u1", clave, latitud, "-70.6", "ana@torvono.cl", "202020", "", new byte[]{1, 2, 3, 4}, estado);
    }

    /**
     * Returns the named column of the first row of today whose checktime equals hora, or null when
     * no row matches.
     */
    private String columna(String hora, String columna) {
        Cursor cursor = db.getDataOfTheDay(hoy());
        while (cursor.moveToNext()) {
            if (hora.equals(cursor.getString(cursor.getColumnIndex("checktime")))) {
                return cursor.getString(cursor.getColumnIndex(columna));
            }
        }
        return null;
    }

    @Test
    public void marcasPendientesSubenSuFotoYSeGuardanBajoSuClave() throws Exception {
        ingresarEnrolado("ana@torvono.cl");
        db.saveMarcajes(marca("08:58", 1, "-k1", "-33.4", 0));
        db.saveMarcajes(marca("18:02", 2, "-k2", "-33.4", 1));
        lanzar(MainActivity.class);

        File arbol = new File(app.getFilesDir(), "firebase-database.json");
        // The file appears once the pending mark has been written into the database tree.
        esperar("marca subida", arbol::exists);
        String url = columna("08:58", "url_foto");
        File foto = new File(URI.create(url));
        // The photo is stored in a folder named by the email, as email-date hour.jpg, and its file
        // URI is written back into url_foto.
        assertTrue(foto.getPath().endsWith("ana@torvono.cl/ana@torvono.cl-" + hoy() + " 08:58.jpg"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(foto.toPath()));

        JSONObject marcajes = new JSONObject(new String(Files.readAllBytes(arbol.toPath()), "UTF-8")).getJSONObject("marcajes");
        assertEquals("08:58", marcajes.getJSONObject("-k1").getString("hora"));
        assertEquals(url, marcajes.getJSONObject("-k1").getString("url_foto"));
        assertEquals("ana@torvono.cl", marcajes.getJSONObject("-k1").getString("correo"));
        // The estado 1 mark gets no node in the tree and keeps the photo URL it was saved with.
        assertFalse(marcajes.has("-k2"));
        assertEquals("", columna("18:02", "url_foto"));
    }

    @Test
    public void pushDeVerificacionActualizaLaMarcaYSuIcono() throws Exception {
        ingresarEnrolado("ana@torvono.cl");
        db.saveMarcajes(marca("08:58", 1, "-k1", "-33.4", 1));
        MainActivity main = lanzar(MainActivity.class).get();

        // The stored row is found by fecha and hora, so the 07:00 push below matches nothing.
        OneSignal.receiveNotification("n1", new JSONObject().put("estado", 3).put("fecha", hoy()).put("hora", "08:58"));
        idle();
        assertEquals("3", columna("08:58", "estado"));
        // Tipo 1 marks show their estado on the entry triangle, so estado 3 becomes
        // verificacion_3.
        ImageView icono = main.findViewById(R.id.trianguloEntrada);
        assertEquals(R.drawable.verificacion_3, shadowOf(icono.getDrawable()).getCreatedFromResId());

        // A push for a mark that is not stored changes nothing.
        OneSignal.receiveNotification("n2", new JSONObject().put("estado", 2).put("fecha", hoy()).put("hora", "07:00"));
        idle();
        assertEquals("3", columna("08:58", "estado"));
    }

    @Test
    public void reglasDeLaBaseLocal() {
        assertTrue(db.saveMarcajes(marca("08:58", 1, "-k1", "-33.4", 0)));
        // A null estado is still stored, but the pending query below returns only the estado 0
        // row.
        assertTrue(db.saveMarcajes(marca("13:00", 1, "-k2", "-33.4", null)));
        assertTrue(db.saveMarcajes(marca("18:00", 2, "-k3", "-33.4", 1)));
        // NOT NULL columns reject a mark without its location.
        assertFalse(db.saveMarcajes(marca("19:00", 2, "-k4", null, 0)));
        assertEquals(3, db.getAllData().getCount());

        Cursor pendientes = db.getDataState0();
        assertEquals(1, pendientes.getCount());
        pendientes.moveToFirst();
        assertEquals("-k1", pendientes.getString(pendientes.getColumnIndex("idFireBase")));
        assertEquals(hoy(), new Marcajes(pendientes).getFecha());

        // Updates match rows by date and hour together: there is no mark at 09:00, and 08:58 on
        // another date does not count.
        assertFalse(db.updateMarcaje(2, hoy(), "09:00"));
        assertFalse(db.updateUrlMarcaje("file:///x.jpg", "2000-01-01", "08:58"));
        assertTrue(db.updateUrlMarcaje("file:///x.jpg", hoy(), "08:58"));
        assertEquals("file:///x.jpg", columna("08:58", "url_foto"));

        // One shift a date: a second one is refused and the first stays.
        assertTrue(db.saveTurnos(new Turnos(hoy(), "09:00", "18:00", "13:30", 45)));
        assertFalse(db.saveTurnos(new Turnos(hoy(), "10:00", "19:00", "14:00", 60)));
        Cursor turno = db.getTurnOfTheDay(hoy());
        assertEquals(1, turno.getCount());
        turno.moveToFirst();
        // The shift that stays is the first one, with its 13:30 rest start.
        assertEquals("13:30", turno.getString(turno.getColumnIndex("inicio_colacion")));
    }
}
