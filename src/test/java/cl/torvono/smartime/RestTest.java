/*
 * Drives the work and rest timer services, the rest button's two-step dialog, and the alarms and
 * notifications around a rest. It runs in the zone set by the base class, where the current hour
 * is about noon. conTurno prepares an enrolled user with an entry mark and a shift, launches the
 * main screen, and waits until the shift has been read. Timer results are read from the
 * chronometer views or from the local broadcasts the services send. Alarms are found by the
 * receiver class their pending intent targets.
 */
package cl.torvono.smartime;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import cl.torvono.smartime.activity.MainActivity;
import cl.torvono.smartime.reciever.AfterRestReciever;
import cl.torvono.smartime.reciever.BeforeRestReciever;
import cl.torvono.smartime.service.GetRestTimeService;
import cl.torvono.smartime.service.GetWorkTimeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 to 11 and 13: work and rest timers, the rest break and its reminders, and their rules. */
public class RestTest extends SmarTimeTestBase {

    /**
     * Returns the first scheduled alarm whose pending intent names the receiver class, or null
     * once none is left, so tests can check both that a reminder was set and that it was
     * cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarma(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmas()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Enrolled, entered today, with a shift whose rest starts at inicio and lasts minutos. */
    private MainActivity conTurno(String inicio, int minutos) {
        ingresarEnrolado("ana@torvono.cl");
        // The app's configured zone matches the device's, so the alarm times it schedules read the
        // same through hora().
        prefs("configuracion").edit().putString("zona_horaria", TimeZone.getDefault().getID()).commit();
        db.saveMarcajes(new Marcajes(hoy(), "08:00", 1, "u1", "-k1", "-33.4", "-70.6", "ana@torvono.cl", "202020", "url", new byte[]{1}, 1));
        db.saveTurnos(new Turnos(hoy(), "08:00", "17:00", inicio, minutos));
        MainActivity main = lanzar(MainActivity.class).get();
        // totalRestTime reaching the rest length shows the shift has been read into the
        // preferences.
        esperar("turno leído", () -> prefs("marcajes").getInt("totalRestTime", 0) == minutos);
        return main;
    }

    private void pulsarColacion(MainActivity main, int boton) {
        main.findViewById(R.id.buttonColacion).performClick();
        pulsarDialogo(boton);
    }

    @Test
    public void tiempoDeTrabajoSeMuestraEnElCronometro() {
        MainActivity main = conTurno("13:30", 45);
        // Entry 08:30 and exit 17:15 give 17:15 minus 08:30, which is 08:45, on the work
        // chronometer.
        prefs("marcajes").edit().putString("hora_entrada", "08:30").putString("hora_salida", "17:15").commit();
        ServiceController<GetWorkTimeService> servicio = Robolectric.buildService(GetWorkTimeService.class).create().startCommand(0, 1);
        esperar("tiempo trabajado", () -> "08:45".equals(texto(main, R.id.cronometroTrabajando)));
        servicio.destroy();

        // A screen that is gone takes no more broadcasts.
        MainActivity cerrada = lanzar(MainActivity.class).pause().stop().destroy().get();
        // This is the same action and extra the work service broadcasts, sent after the screen was
        // destroyed; the destroyed screen must not show the value.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cl.torvono.smartime.action.RUN_SERVICE").putExtra("cl.torvono.smartime.extra.WORK_TIME", "01:00"));
        idle();
        assertNotEquals("01:00", texto(cerrada, R.id.cronometroTrabajando));
    }

    @Test
    public void tiempoDeColacionSeMuestraEnElCronometro() {
        MainActivity main = conTurno("13:30", 45);
        prefs("marcajes").edit().putString("hora_colacion", "13:10").putString("hora_colacion_fin", "14:05").commit();
        ServiceController<GetRestTimeService> servicio = Robolectric.buildService(GetRestTimeService.class).create().startCommand(0, 1);
        esperar("tiempo de colación", () -> "00:55".equals(texto(main, R.id.cronometroDescanso)));
        servicio.destroy();
    }

    @Test
    public void cuentaDeHorasYMinutos() throws Exception {
        List<String> tiempos = new ArrayList<>();
        // Collects every broadcast value, taking WORK_TIME when it is present and REST_TIME
        // otherwise.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                tiempos.add(intent.getStringExtra(intent.hasExtra("cl.torvono.smartime.extra.WORK_TIME") ? "cl.torvono.smartime.extra.WORK_TIME" : "cl.torvono.smartime.extra.REST_TIME"));
            }
        }, new IntentFilter("cl.torvono.smartime.action.RUN_SERVICE") {{ addAction("cl.torvono.smartime.action.ACTION_RUN_RTSERVICE"); }});
        GetWorkTimeService trabajo = Robolectric.buildService(GetWorkTimeService.class).create().get();
        // Each case is entry, exit and expected result. An exit before the entry wraps past
        // midnight: 17:15 to 24:00 is 6:45, plus 8:30 gives 15:15. A blank entry counts the exit
        // from 00:00.
        String[][] casos = {{"09:00", "09:05", "00:05"}, {"07:00", "19:30", "12:30"}, {"17:15", "08:30", "15:15"}, {"", "10:20", "10:20"}};
        for (String[] caso : casos) {
            prefs("marcajes").edit().putString("hora_entrada", caso[0]).putString("hora_salida", caso[1]).commit();
            trabajo.getWorkTime();
            idle();
            assertEquals(caso[0] + "-" + caso[1], caso[2], tiempos.remove(tiempos.size() - 1));
        }

        // A rest with no start that can be read sends nothing.
        prefs("marcajes").edit().putString("hora_colacion", "13").putString("hora_colacion_fin", "14:05").commit();
        // The rest service keeps ticking on a timer, but a start of "13" has no minutes, so 1.5
        // seconds of ticks send nothing.
        ServiceController<GetRestTimeService> colacion = Robolectric.buildService(GetRestTimeService.class).create().startCommand(0, 1);
        Thread.sleep(1500);
        idle();
        assertTrue(tiempos.isEmpty());

        // A rest past midnight goes on into the next day.
        prefs("marcajes").edit().putString("hora_colacion", "23:50").putString("hora_colacion_fin", "00:20").commit();
        // The running service picks up the new hours on a later tick without a restart: 10 minutes
        // to midnight plus 20 after it gives 00:30.
        esperar("tiempo de colación", () -> !tiempos.isEmpty());
        assertEquals("00:30", tiempos.get(0));

        // Started again and then stopped, neither service sends anything more, and their timers end.
        colacion.startCommand(0, 2).destroy();
        Robolectric.buildService(GetWorkTimeService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        Thread.sleep(200);
        idle();
        tiempos.clear();
        Thread.sleep(1500);
        idle();
        assertTrue(tiempos.toString(), tiempos.isEmpty());
        // java.util.Timer names its threads Timer- followed by a number, so none of these may
        // still be alive.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(hilo -> hilo.getName().startsWith("Timer-")));
    }

    @Test
    public void colacionSeIniciaSeCancelaYSeTermina() {
        MainActivity main = conTurno("14:30", 30);
        esperar("aviso previo", () -> alarma(BeforeRestReciever.class) != null);
        // The before-rest reminder rings 10 minutes before the shift's rest start: 14:30 gives
        // 14:20.
        assertEquals("14:20", hora(alarma(BeforeRestReciever.class).triggerAtTime));

        // Cancelling shows the cancel title, stores no start and leaves the before-rest alarm set.
        pulsarColacion(main, cn.pedant.SweetAlert.R.id.cancel_button);
        assertEquals(main.getString(R.string.sweetalert_restCancel_title), textoDialogo(cn.pedant.SweetAlert.R.id.title_text));
        assertEquals("", prefs("marcajes").getString("hora_colacion", ""));
        assertNotNull(alarma(BeforeRestReciever.class));

        shadowOf(app).clearStartedServices();
        // Confirming stores and shows the start, starts the rest service, drops the before-rest
        // alarm and sets the after-rest one.
        pulsarColacion(main, cn.pedant.SweetAlert.R.id.confirm_button);
        String inicio = prefs("marcajes").getString("hora_colacion", "");
        assertEquals(inicio, texto(main, R.id.horaColacion));
        assertEquals(GetRestTimeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(alarma(BeforeRestReciever.class));
        // The after-rest alarm falls at start + 30 - 10 minutes: a 12:05 start is 725 + 20 = 745
        // minutes, which is 12:25.
        int minutos = Integer.parseInt(inicio.substring(0, 2)) * 60 + Integer.parseInt(inicio.substring(3)) + 30 - 10;
        assertEquals(String.format("%02d:%02d", minutos / 60, minutos % 60), hora(alarma(AfterRestReciever.class).triggerAtTime));

        // A second confirm ends the rest: the end hour is stored, the button is disabled, the
        // service stops and the after-rest alarm goes.
        pulsarColacion(main, cn.pedant.SweetAlert.R.id.confirm_button);
        assertFalse(prefs("marcajes").getString("hora_colacion_fin", "").isEmpty());
        assertFalse(main.findViewById(R.id.buttonColacion).isEnabled());
        assertEquals(GetRestTimeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(alarma(AfterRestReciever.class));
    }

    @Test
    public void avisosSegunLaHoraDeLaColacion() {
        // A start minute under 10 borrows an hour.
        conTurno("14:05", 90);
        esperar("aviso previo", () -> alarma(BeforeRestReciever.class) != null);
        assertEquals("13:55", hora(alarma(BeforeRestReciever.class).triggerAtTime));

        // A rest of 60 minutes or more keeps its minutes past the hour: 90 rings 80 after the start.
        MainActivity main = lanzar(MainActivity.class).get();
        pulsarColacion(main, cn.pedant.SweetAlert.R.id.confirm_button);
        String inicio = prefs("marcajes").getString("hora_colacion", "");
        // With 90 minutes the alarm falls 80 minutes after the start: a 12:00 start is 720 + 80 =
        // 800 minutes, which is 13:20.
        int minutos = Integer.parseInt(inicio.substring(0, 2)) * 60 + Integer.parseInt(inicio.substring(3)) + 90 - 10;
        assertEquals(String.format("%02d:%02d", minutos / 60, minutos % 60), hora(alarma(AfterRestReciever.class).triggerAtTime));

        // A rest that started in an hour already past sets no reminder.
        prefs("configuracion").edit().putString("zona_horaria", String.format("GMT%+d", TimeZone.getDefault().getRawOffset() / 3600000 - 3)).commit();
        prefs("marcajes").edit().putString("hora_colacion", "").commit();
        pulsarColacion(main, cn.pedant.SweetAlert.R.id.confirm_button);
        assertNull(alarma(AfterRestReciever.class));

        // A shift whose rest hour has passed cancels the reminder before it.
        db.getWritableDatabase().delete("turnos", null, null);
        // A 10:30 rest falls before the roughly noon hour the base class sets.
        db.saveTurnos(new Turnos(hoy(), "08:00", "17:00", "10:30", 30));
        lanzar(MainActivity.class);
        esperar("turno leído", () -> prefs("marcajes").getInt("totalRestTime", 0) == 30);
        esperar("aviso cancelado", () -> alarma(BeforeRestReciever.class) == null);
    }

    @Test
    public void recordatoriosNotificanYCancelanSuAlarma() {
        MainActivity main = conTurno("14:30", 30);
        esperar("aviso previo", () -> alarma(BeforeRestReciever.class) != null);
        NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        new BeforeRestReciever().onReceive(app, new Intent());
        idle();
        // Both reminders post under notification id 100, so the after-rest one replaces the
        // before-rest one. Each shows its own text as big text and removes its own alarm.
        Notification aviso = shadowOf(notificaciones).getNotification(100);
        assertEquals(app.getString(R.string.before_rest_notification), aviso.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(alarma(BeforeRestReciever.class));

        pulsarColacion(main, cn.pedant.SweetAlert.R.id.confirm_button);
        assertNotNull(alarma(AfterRestReciever.class));
        new AfterRestReciever().onReceive(app, new Intent());
        idle();
        aviso = shadowOf(notificaciones).getNotification(100);
        assertEquals(app.getString(R.string.after_rest_notification), aviso.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(alarma(AfterRestReciever.class));
    }
}
