/*
 * Robolectric tests for the account screens, run through the helpers of SmarTimeTestBase. They
 * cover routing from MainActivity, sign-in against the test backend with the company settings it
 * stores, the failed and unreadable sign-in cases, password recovery, registration and sign-out
 * from the drawer. Each test creates the accounts it needs and signs them out before driving a
 * screen, so the screen starts with no current user. The helper ingresarEnPantalla types the
 * credentials, taps the button and lets queued work run before the assertions.
 */
package cl.torvono.smartime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import cl.torvono.smartime.activity.ForgotActivity;
import cl.torvono.smartime.activity.IntroductionActivity;
import cl.torvono.smartime.activity.LoginActivity;
import cl.torvono.smartime.activity.MainActivity;
import cl.torvono.smartime.activity.RegisterActivity;
import cl.torvono.smartime.application.SmarTimeApplication;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 4 and 17: start and routing, sign in, forgotten password, sign up, sign out. */
public class AccountTest extends SmarTimeTestBase {

    /**
     * Replaces the text of the EditText with the given id, so the view must exist in that
     * activity's layout.
     */
    private static void escribir(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Signed out, MainActivity finishes and routes to LoginActivity; signed in through ingresar
     * and not enrolled, it routes to IntroductionActivity instead.
     */
    @Test
    public void inicioEnviaAlIngresoOAlPrimerUso() {
        assertTrue(app instanceof SmarTimeApplication);
        MainActivity main = lanzar(MainActivity.class).get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), siguiente(main));

        ingresar("nuevo@torvono.cl", "secreto1");
        main = lanzar(MainActivity.class).get();
        assertTrue(main.isFinishing());
        assertEquals(IntroductionActivity.class.getName(), siguiente(main));
    }

    /**
     * Fills both fields and taps sign-in; idle() runs the queued work before returning, so callers
     * can assert on its results.
     */
    private LoginActivity ingresarEnPantalla(String correo, String password) {
        LoginActivity login = lanzar(LoginActivity.class).get();
        escribir(login, R.id.editTextEmail, correo);
        escribir(login, R.id.editTextPassword, password);
        login.findViewById(R.id.buttonSignin).performClick();
        idle();
        return login;
    }

    /**
     * Two accounts whose companies differ. For ana the stored zone is America/Santiago, Wi-Fi
     * marking is off (0) and enrolado is "1", so she reaches MainActivity. For beto Wi-Fi marking
     * is on (1) with two SSIDs and he is not enrolled, so he reaches IntroductionActivity.
     */
    @Test
    public void ingresoCorrectoGuardaLaEmpresaYAbreLaPantallaQueCorresponde() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@torvono.cl", "secreto1");
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("beto@torvono.cl", "secreto2");
        // Creating an account in FirebaseAuth signs it in, so both are signed out before the login
        // screen is driven.
        FirebaseAuth.getInstance().signOut();

        LoginActivity login = ingresarEnPantalla("ana@torvono.cl", "secreto1");
        esperarDialogo(login, R.string.verificacion_correcta);
        assertEquals("America/Santiago", prefs("configuracion").getString("zona_horaria", ""));
        assertEquals(1, prefs("configuracion").getInt("sincronizado", 0));
        // A default of -1 makes the assertion fail when the key was never written, rather than
        // matching the expected 0.
        assertEquals(0, prefs("configuracion").getInt("marca_wifi", -1));
        assertEquals("1", prefs("marcajes").getString("enrolado", ""));
        pulsarDialogo(cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals(MainActivity.class.getName(), siguiente(login));

        FirebaseAuth.getInstance().signOut();
        // Clearing "marcajes" keeps ana's enrolado "1" from leaking into the check on beto.
        prefs("marcajes").edit().clear().commit();
        LoginActivity otro = ingresarEnPantalla("beto@torvono.cl", "secreto2");
        esperarDialogo(otro, R.string.verificacion_correcta);
        assertEquals(1, prefs("configuracion").getInt("marca_wifi", 0));
        assertEquals("{\"SSID1\":\"Torvono-Oficina\",\"SSID2\":\"Torvono-Bodega\"}", prefs("configuracion").getString("json_ssid", ""));
        assertEquals("", prefs("marcajes").getString("enrolado", ""));
        pulsarDialogo(cn.pedant.SweetAlert.R.id.confirm_button);
        assertEquals(IntroductionActivity.class.getName(), siguiente(otro));
    }

    /**
     * A wrong password shows login_Fail, leaves no current user and starts no screen. An empty
     * email and a one-space password each produce their own toast.
     */
    @Test
    public void ingresoFallidoMuestraErrorYCamposVaciosSuAviso() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@torvono.cl", "secreto1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = ingresarEnPantalla("ana@torvono.cl", "otra");
        assertEquals(login.getString(R.string.login_Fail), textoDialogo(cn.pedant.SweetAlert.R.id.content_text));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(siguiente(login));

        ingresarEnPantalla("", "secreto1");
        assertEquals(login.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());
        ingresarEnPantalla("ana@torvono.cl", " ");
        assertEquals(login.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both cases must end the same way: the message is datos_Fail and no ProgressDialog is still
     * showing. In the first the company named on the server record cannot be read; in the second
     * nothing answers at port 1 on the loopback address.
     */
    @Test
    public void respuestaIlegibleDelServidorTerminaLaEsperaYLoDice() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("eva@torvono.cl", "secreto1");
        FirebaseAuth.getInstance().signOut();
        backend.colaborador("eva@torvono.cl").put("empresa", "inexistente");
        // First the company's data can't be read, then no server answers at all.
        try {
            for (String api : new String[]{backend.url(), "http://127.0.0.1:1"}) {
                // The smartime.api property replaces the scheme and host of every
                // HttpRequest.PostTask URL, which sends the requests to the given address.
                System.setProperty("smartime.api", api);
                LoginActivity login = ingresarEnPantalla("eva@torvono.cl", "secreto1");
                esperarDialogo(login, R.string.oops);
                assertEquals(login.getString(R.string.datos_Fail), textoDialogo(cn.pedant.SweetAlert.R.id.content_text));
                // Checks every ProgressDialog shown so far, not only the latest, so a spinner left
                // open earlier in the flow would also fail the test.
                assertTrue(ShadowDialog.getShownDialogs().stream().filter(dialogo -> dialogo instanceof ProgressDialog).noneMatch(Dialog::isShowing));
                FirebaseAuth.getInstance().signOut();
            }
        } finally {
            // Restored in finally, so later tests talk to the test backend even if an assertion
            // above fails.
            System.setProperty("smartime.api", backend.url());
        }
    }

    /**
     * Recovery: an empty field gives enter_email, an unknown address gives email_Fail and stays on
     * the screen with the dialog closed, and a known address gives email_sent and opens
     * LoginActivity, as the sign-in link also does.
     */
    @Test
    public void recuperarContrasenaEnviaElCorreo() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ana@torvono.cl", "secreto1");
        FirebaseAuth.getInstance().signOut();
        ForgotActivity forgot = lanzar(ForgotActivity.class).get();
        forgot.findViewById(R.id.buttonRecovery).performClick();
        assertEquals(forgot.getString(R.string.enter_email), ShadowToast.getTextOfLatestToast());

        // An address with no account is refused: the wait ends and the screen says so.
        escribir(forgot, R.id.editTextEmail, "nadie@torvono.cl");
        forgot.findViewById(R.id.buttonRecovery).performClick();
        idle();
        assertEquals(forgot.getString(R.string.email_Fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(siguiente(forgot));

        escribir(forgot, R.id.editTextEmail, "ana@torvono.cl");
        forgot.findViewById(R.id.buttonRecovery).performClick();
        idle();
        assertEquals(forgot.getString(R.string.email_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), siguiente(forgot));

        ForgotActivity otra = lanzar(ForgotActivity.class).get();
        otra.findViewById(R.id.textViewSignin).performClick();
        assertEquals(LoginActivity.class.getName(), siguiente(otra));
    }

    /**
     * Registration reached from the login link. A missing password is refused, a complete form
     * signs carla in and opens MainActivity, and registering the same email again shows
     * register_Fail.
     */
    @Test
    public void registroCreaLaCuentaDesdeElIngreso() {
        LoginActivity login = lanzar(LoginActivity.class).get();
        login.findViewById(R.id.textViewSignup).performClick();
        assertEquals(RegisterActivity.class.getName(), siguiente(login));

        RegisterActivity register = lanzar(RegisterActivity.class).get();
        escribir(register, R.id.editTextEmail, "carla@torvono.cl");
        // Only the email was typed, so the empty password is refused before any account is
        // created.
        register.findViewById(R.id.buttonSignup).performClick();
        assertEquals(register.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());

        escribir(register, R.id.editTextPassword, "secreto3");
        register.findViewById(R.id.buttonSignup).performClick();
        idle();
        assertEquals("carla@torvono.cl", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(MainActivity.class.getName(), siguiente(register));

        // The same account a second time is refused.
        FirebaseAuth.getInstance().signOut();
        RegisterActivity again = lanzar(RegisterActivity.class).get();
        escribir(again, R.id.editTextEmail, "carla@torvono.cl");
        escribir(again, R.id.editTextPassword, "secreto3");
        again.findViewById(R.id.buttonSignup).performClick();
        idle();
        assertEquals(again.getString(R.string.register_Fail), textoDialogo(cn.pedant.SweetAlert.R.id.content_text));
    }

    /**
     * Choosing the logout entry signs the user out, finishes MainActivity and opens LoginActivity.
     */
    @Test
    public void cerrarSesionDesdeElMenu() {
        ingresarEnrolado("ana@torvono.cl");
        MainActivity main = lanzar(MainActivity.class).get();
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // Runs the menu item's action as if it were chosen from the navigation drawer.
        navigation.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), siguiente(main));
    }
}
