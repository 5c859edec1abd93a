/*
 * Tests of MainActivity for a signed-in, enrolled user. It checks the date strip and the day's
 * saved marks, company sync and its failure, entry and exit marks with a photo and a location, and
 * the Wi-Fi network rule. It also covers the day's shift taken from the server and the alarm that
 * follows, the map, the location permission and the GPS warnings. The helper marcar answers any
 * camera intent with a bitmap so that a mark can complete.
 */
package cl.torvono.smartime;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cl.torvono.smartime.activity.MainActivity;
import cl.torvono.smartime.service.GetWorkTimeService;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8, 12 and 16: the main screen, entry and exit marks, today's shift, the map. */
public class MainScreenTest extends SmarTimeTestBase {

    /**
     * Compares icons by the resource id that the ImageView's drawable was created from.
     */
    private static int icono(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the button; where the camera opens, it returns a photo. */
    private static void marcar(MainActivity main, int button) {
        main.findViewById(button).performClick();
        ShadowActivity.IntentForResult camara = shadowOf(main).getNextStartedActivityForResult();
        if (camara != null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
            Intent foto = new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
            shadowOf(main).receiveResult(camara.intent, Activity.RESULT_OK, foto);
        }
        idle();
    }

    @Test
    public void pantallaPrincipalMuestraElDiaLasMarcasYSincronizaLaEmpresa() throws Exception {
        ingresarEnrolado("ana@torvono.cl");
        // Resetting sincronizado to 0 makes the launch run the company sync again.
        prefs("configuracion").edit().putInt("sincronizado", 0).commit();
        // A saved entry mark (checktype 1) for today at 08:58. The screen shows that time,
        // disables entry and leaves exit and lunch enabled.
        db.saveMarcajes(new Marcajes(hoy(), "08:58", 1, "u1", "-k1", "-33.4", "-70.6", "ana@torvono.cl", "202020", "", new byte[]{1}, 2));
        MainActivity main = lanzar(MainActivity.class).get();

        Calendar dia = Calendar.getInstance();
        // Day name in US English, upper-cased, for example "MONDAY".
        assertEquals(new SimpleDateFormat("EEEE", new Locale("en", "US")).format(dia.getTime()).toUpperCase(), texto(main, R.id.fecha_actual));
        assertEquals(String.valueOf(dia.get(Calendar.DATE)), texto(main, R.id.dia_actual));
        // The calendar moves back two days, then forward four, so the checks cover two days before
        // and two days after today.
        dia.add(Calendar.DATE, -2);
        assertEquals(String.valueOf(dia.get(Calendar.DATE)), texto(main, R.id.dia_anterior_2));
        dia.add(Calendar.DATE, 4);
        assertEquals(String.valueOf(dia.get(Calendar.DATE)), texto(main, R.id.dia_despues_2));

        assertEquals("08:58", texto(main, R.id.horaEntrada));
        assertEquals(View.VISIBLE, main.findViewById(R.id.horaEntrada).getVisibility());
        assertEquals(R.drawable.verificacion_2, icono(main, R.id.trianguloEntrada));
        assertFalse(main.findViewById(R.id.buttonEntrada).isEnabled());
        assertTrue(main.findViewById(R.id.buttonSalida).isEnabled());
        assertTrue(main.findViewById(R.id.buttonColacion).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.horaSalida).getVisibility());

        esperar("configuración sincronizada", () -> prefs("configuracion").getInt("sincronizado", 0) == 1);
        assertEquals("America/Santiago", prefs("configuracion").getString("zona_horaria", ""));
        assertEquals(0, prefs("configuracion").getInt("marca_wifi", -1));

        // A company whose data can't be read still ends the wait; the sync is tried again later.
        backend.colaborador("eva@torvono.cl").put("empresa", "inexistente");
        ingresarEnrolado("eva@torvono.cl");
        prefs("configuracion").edit().putInt("sincronizado", 0).commit();
        lanzar(MainActivity.class);
        // reduce keeps the last matching dialog, which is the progress alert from this launch
        // rather than one from the first launch.
        SweetAlertDialog espera = (SweetAlertDialog) ShadowDialog.getShownDialogs().stream().filter(dialogo -> dialogo instanceof SweetAlertDialog
                && ((SweetAlertDialog) dialogo).getAlertType() == SweetAlertDialog.PROGRESS_TYPE).reduce((primero, ultimo) -> ultimo).get();
        esperar("fin de la espera", () -> {
            // Each poll advances the main looper by 100 ms so that delayed work on the main thread
            // can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return !espera.isShowing();
        });
        assertEquals(0, prefs("configuracion").getInt("sincronizado", -1));
    }

    @Test
    public void marcasDeEntradaYSalidaConFotoYUbicacion() {
        // The company's zone, stored at sign-in, is the device's, so marks follow the device's clock.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        ingresarEnrolado("ana@torvono.cl");
        prefs("configuracion").edit().putString("zona_horaria", "GMT+08:00").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        simularUbicacion(-33.45, -70.66);
        MainActivity main = lanzar(MainActivity.class).get();
        // Services started earlier are cleared, so the next started service must be the one the
        // entry mark starts.
        shadowOf(app).clearStartedServices();

        // A minute may change during the mark, so the times before and after bracket it and either
        // one is accepted.
        String antes = hora(System.currentTimeMillis());
        marcar(main, R.id.buttonEntrada);
        String ahora = hora(System.currentTimeMillis());
        Cursor marcas = db.getDataOfTheDay(hoy());
        assertEquals(1, marcas.getCount());
        marcas.moveToFirst();
        assertEquals(1, marcas.getInt(marcas.getColumnIndex("checktype")));
        assertEquals("-33.45", marcas.getString(marcas.getColumnIndex("latitud")));
        assertEquals("-70.66", marcas.getString(marcas.getColumnIndex("longitud")));
        assertTrue(marcas.getBlob(marcas.getColumnIndex("foto")).length > 0);
        String checktime = marcas.getString(marcas.getColumnIndex("checktime"));
        assertTrue(checktime, checktime.equals(antes) || checktime.equals(ahora));
        assertEquals(checktime, texto(main, R.id.horaEntrada));
        assertEquals(R.drawable.verificacion_0, icono(main, R.id.trianguloEntrada));
        assertFalse(main.findViewById(R.id.buttonEntrada).isEnabled());
        assertTrue(main.findViewById(R.id.buttonSalida).isEnabled());
        // The entry mark starts GetWorkTimeService, and the exit mark below stops it.
        assertEquals(GetWorkTimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        marcar(main, R.id.buttonSalida);
        marcas = db.getDataOfTheDay(hoy());
        assertEquals(2, marcas.getCount());
        marcas.moveToLast();
        assertEquals(2, marcas.getInt(marcas.getColumnIndex("checktype")));
        assertEquals(marcas.getString(marcas.getColumnIndex("checktime")), texto(main, R.id.horaSalida));
        assertEquals(View.VISIBLE, main.findViewById(R.id.trianguloSalida).getVisibility());
        assertFalse(main.findViewById(R.id.buttonSalida).isEnabled());
        assertEquals(GetWorkTimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void sinLaRedDeLaEmpresaOSinUbicacionNoSeMarca() {
        ingresarEnrolado("ana@torvono.cl");
        // With Wi-Fi marking on and no connection, the entry tap shows wifi_validation_1 and no
        // camera opens.
        prefs("configuracion").edit().putInt("marca_wifi", 1).putString("json_ssid", "{\"SSID1\":\"Torvono-Oficina\"}").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = lanzar(MainActivity.class).get();

        main.findViewById(R.id.buttonEntrada).performClick();
        assertEquals(main.getString(R.string.wifi_validation_1), textoDialogo(cn.pedant.SweetAlert.R.id.content_text));
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Connected to the second company network: it is found only while the SSIDs are numbered
        // without a gap.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Torvono-Bodega");
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        prefs("configuracion").edit().putString("json_ssid", "{\"SSID1\":\"Torvono-Oficina\",\"SSID3\":\"Torvono-Bodega\"}").commit();
        assertFalse(main.getWifiName(main));
        prefs("configuracion").edit().putString("json_ssid", "{\"SSID1\":\"Torvono-Oficina\",\"SSID2\":\"Torvono-Bodega\"}").commit();
        main.findViewById(R.id.buttonEntrada).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // With the Wi-Fi check off and no location simulated, the mark ends with no_gps: nothing
        // is saved and entry stays enabled.
        prefs("configuracion").edit().putInt("marca_wifi", 0).commit();
        marcar(main, R.id.buttonEntrada);
        assertEquals(main.getString(R.string.no_gps), textoDialogo(cn.pedant.SweetAlert.R.id.content_text));
        assertEquals(0, db.getAllData().getCount());
        assertTrue(main.findViewById(R.id.buttonEntrada).isEnabled());
    }

    /**
     * The first launch stores today's shift from the server, and the second reads it. The
     * 45-minute lunch sets totalRestTime, and the alarm falls at 13:20, ten minutes before the
     * 13:30 lunch start.
     */
    @Test
    public void turnoDelDiaSeGuardaDelServidorYLuegoProgramaElAvisoPrevio() {
        ingresarEnrolado("ana@torvono.cl");
        lanzar(MainActivity.class);
        esperar("turno guardado", () -> db.getTurnOfTheDay(hoy()).getCount() == 1);
        Cursor turno = db.getTurnOfTheDay(hoy());
        turno.moveToFirst();
        assertEquals("13:30", turno.getString(turno.getColumnIndex("inicio_colacion")));
        assertEquals(45, turno.getInt(turno.getColumnIndex("tiempo_almuerzo")));

        lanzar(MainActivity.class);
        esperar("turno leído", () -> prefs("marcajes").getInt("totalRestTime", 0) == 45);
        esperar("aviso previo", () -> !alarmas().isEmpty());
        assertEquals("13:20", hora(alarmas().get(0).triggerAtTime));
    }

    @Test
    public void mapaVaALaUltimaUbicacionConLaCapaDeUbicacion() {
        ingresarEnrolado("ana@torvono.cl");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        simularUbicacion(-33.45, -70.66);
        // Back from another screen, such as the camera's, the client is not connected yet.
        MainActivity main = lanzar(MainActivity.class).pause().stop().restart().start().resume().get();
        idle();
        // The map fragment's view is a TextView in this test setup, and the test reads its text.
        String mapa = ((TextView) main.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertTrue(mapa, mapa.contains("-33.45000, -70.66000 (zoom 14.0)"));
        assertTrue(mapa, mapa.contains("Mi ubicación: activada"));
    }

    @Test
    public void sinPermisoDeUbicacionSePideYSiSeNiegaSeAvisa() {
        ingresarEnrolado("ana@torvono.cl");
        ActivityController<MainActivity> controller = lanzar(MainActivity.class);
        MainActivity main = controller.get();
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);

        // Denial is delivered by calling the callback directly, and the activity is paused and
        // resumed before the check, so the dialog is expected once it resumes.
        main.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PermissionUtils.PermissionDeniedDialog);
    }

    /**
     * GPS off shows one message. GPS on with the network provider off shows the high-accuracy
     * location mode message.
     */
    @Test
    public void gpsApagadoOSinAltaPrecisionMuestraSuAviso() {
        ingresarEnrolado("ana@torvono.cl");
        LocationManager locationManager = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lanzar(MainActivity.class);
        assertEquals("Para continuar active el sistema GPS.", textoDialogo(cn.pedant.SweetAlert.R.id.content_text));

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lanzar(MainActivity.class);
        assertTrue(textoDialogo(cn.pedant.SweetAlert.R.id.content_text).contains("Método de localización: Alto"));
    }
}
