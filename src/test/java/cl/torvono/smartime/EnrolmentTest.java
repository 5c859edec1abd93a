/*
 * Covers the first-run screen and enrolment. IntroductionActivity is shown refusing an empty name
 * or surname, storing each value as it is accepted, trimming the surname and switching layouts
 * before opening EnrolarActivity. The enrolment test drives the camera permission request, the
 * camera result, the upload and the server call, then checks the screen change, the stored flag,
 * the server record and the saved photo.
 */
package cl.torvono.smartime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import cl.torvono.smartime.activity.EnrolarActivity;
import cl.torvono.smartime.activity.IntroductionActivity;
import cl.torvono.smartime.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5 and 6: first run and enrolment. */
public class EnrolmentTest extends SmarTimeTestBase {

    @Test
    public void primerUsoGuardaNombreYApellidoYAbreElEnrolamiento() {
        IntroductionActivity intro = lanzar(IntroductionActivity.class).get();
        EditText nombre = intro.findViewById(R.id.editTextNombre);
        EditText apellido = intro.findViewById(R.id.editTextApellido);
        // Both fields are empty, so the name check fires first.
        intro.findViewById(R.id.button2).performClick();
        assertEquals("Debe ingresar un nombre", ShadowToast.getTextOfLatestToast());

        nombre.setText("Ana");
        intro.findViewById(R.id.button2).performClick();
        assertEquals("Debe ingresar apellido", ShadowToast.getTextOfLatestToast());
        // The name is already saved even though the surname is missing, and introLayout stays
        // hidden.
        assertEquals("Ana", prefs("marcajes").getString("Nombre", ""));
        assertEquals(View.GONE, intro.findViewById(R.id.introLayout).getVisibility());

        // The surrounding spaces are expected to be trimmed, so " Rojas " is stored as "Rojas".
        apellido.setText(" Rojas ");
        intro.findViewById(R.id.button2).performClick();
        assertEquals("Rojas", prefs("marcajes").getString("Apellido", ""));
        assertEquals(View.GONE, intro.findViewById(R.id.datosLayout).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.introLayout).getVisibility());

        // Tapping start on the now visible introduction layout opens EnrolarActivity.
        intro.findViewById(R.id.buttonEmpezar).performClick();
        assertEquals(EnrolarActivity.class.getName(), siguiente(intro));
    }

    @Test
    public void enrolamientoRegistraLaFotoYAbreLaPantallaPrincipal() throws Exception {
        ingresar("dora@torvono.cl", "secreto4");
        // EnrolarActivity reads these two values when it builds the request, so they are stored
        // before launch.
        prefs("marcajes").edit().putString("Nombre", "Dora").putString("Apellido", "Soto").commit();
        EnrolarActivity enrolar = lanzar(EnrolarActivity.class).get();

        // Without camera permission the first tap only requests it, as takePhoto does; no camera
        // intent is started.
        enrolar.findViewById(R.id.buttonFoto).performClick();
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(enrolar).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        enrolar.findViewById(R.id.buttonFoto).performClick();
        ShadowActivity.IntentForResult camara = shadowOf(enrolar).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // The 64x64 bitmap goes in the "data" extra, which is where onActivityResult reads the
        // thumbnail.
        Intent foto = new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        shadowOf(enrolar).receiveResult(camara.intent, android.app.Activity.RESULT_OK, foto);

        // The upload and the POST finish asynchronously, so the test polls until the activity
        // finishes rather than asserting right away.
        esperar("MainActivity", () -> enrolar.isFinishing());
        assertEquals(MainActivity.class.getName(), siguiente(enrolar));
        assertEquals("1", prefs("marcajes").getString("enrolado", ""));
        JSONObject colaborador = backend.colaborador("dora@torvono.cl");
        assertEquals("Dora", colaborador.getString("nombre"));
        assertEquals("Soto", colaborador.getString("apellido"));
        // A non-empty app_id shows that the OneSignal callback had already set APP_ID before the
        // request was built.
        assertFalse(colaborador.getString("app_id").isEmpty());
        // The backend's PHOTO value is a file URI; its path ends with the email/email.jpg path
        // that subirFoto builds, and the file is not empty.
        File guardada = new File(java.net.URI.create(colaborador.getString("PHOTO")));
        assertTrue(guardada.getPath().endsWith("dora@torvono.cl/dora@torvono.cl.jpg"));
        assertTrue(guardada.length() > 0);
    }
}
