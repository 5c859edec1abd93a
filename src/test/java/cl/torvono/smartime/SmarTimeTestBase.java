package cl.torvono.smartime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import cl.torvono.smartime.helper.SmarTimeDbHelper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The backend stand-in per class, a fresh app per test, and what the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class SmarTimeTestBase {

    protected static BackendStandIn backend;
    protected Application app;
    protected SmarTimeDbHelper db;
    private TimeZone zonaOriginal;

    @BeforeClass
    public static void iniciarBackend() throws Exception {
        backend = BackendStandIn.start(new File("stubs/backend/datos.json"), 0);
        System.setProperty("smartime.api", backend.url());
    }

    @AfterClass
    public static void detenerBackend() {
        backend.stop();
    }

    @Before
    public void preparar() {
        zonaOriginal = TimeZone.getDefault();
        // A zone where it is now about noon, so that shift and rest hours are before or after now
        // whatever the hour of the run.
        int offset = 12 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        app = RuntimeEnvironment.getApplication();
        db = new SmarTimeDbHelper(app);
        FirebaseAuth.getInstance().signOut();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void restaurar() throws Exception {
        // The test's background tasks and requests end before the next test starts.
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marca = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marca);
            marca.get(15, TimeUnit.SECONDS);
            idle();
        }
        TimeZone.setDefault(zonaOriginal);
    }

    protected static String hoy() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** HH:mm of a time in the device's zone. */
    protected static String hora(long millis) {
        return new SimpleDateFormat("HH:mm").format(new Date(millis));
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> alarmas() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    protected SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Signs in, making the account on first use. */
    protected void ingresar(String correo, String password) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(correo, password);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(correo, password);
    }

    /** A signed-in, enrolled user whose company configuration is already synced. */
    protected void ingresarEnrolado(String correo) {
        ingresar(correo, "secreto1");
        prefs("marcajes").edit().putString("enrolado", "1").commit();
        prefs("configuracion").edit().putInt("sincronizado", 1).putInt("marca_wifi", 0).commit();
    }

    protected void simularUbicacion(double latitud, double longitud) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setTime(new Date().getTime());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Launches as Android does: an activity that finishes in onCreate is not started. */
    protected <T extends Activity> ActivityController<T> lanzar(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: background tasks and requests go on meanwhile. */
    protected static void esperar(String what, BooleanSupplier condition) {
        long end = new Date().getTime() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (new Date().getTime() > end) {
                fail("No ocurrió: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a SweetAlertDialog part (title_text, content_text) of the latest dialog. */
    protected static String textoDialogo(int id) {
        SweetAlertDialog dialog = ultimoDialogo();
        return dialog == null ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for a SweetAlertDialog of the activity with that title. */
    protected static void esperarDialogo(Activity activity, int title) {
        esperar("diálogo " + activity.getString(title), () -> ultimoDialogo() != null
                && ((ContextWrapper) ultimoDialogo().getContext()).getBaseContext() == activity
                && activity.getString(title).equals(textoDialogo(cn.pedant.SweetAlert.R.id.title_text)));
    }

    /** The class name of the app's activity that the activity started last, if any. */
    protected static String siguiente(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                return next.getComponent().getClassName();
            }
        }
        return null;
    }

    protected static SweetAlertDialog ultimoDialogo() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof SweetAlertDialog) {
                return (SweetAlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    protected static void pulsarDialogo(int buttonId) {
        ultimoDialogo().findViewById(buttonId).performClick();
        idle();
    }
}
