package es.caldevel.controlacceso;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import es.caldevel.controlacceso.activities.ConfigurationActivity;
import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.dao.DatabaseManager;
import es.caldevel.controlacceso.dao.StatisticsDAO;
import es.caldevel.controlacceso.util.BarcodeApiClient;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Ayudas de las pruebas: arranque de la app, espera de las tareas en segundo plano y códigos de
 * barras válidos.
 */
public final class TestSupport {

    private TestSupport() {}

    /**
     * Arranca la pantalla principal con el intent del launcher.
     */
    public static ActivityController<MainActivity> launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("es.caldevel.controlacceso");
        // setup() takes the activity through create, start and resume, so the screen is ready for
        // clicks on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Teclea el código en la pantalla principal, pulsa validar y espera el resultado.
     */
    public static void type(Activity main, String code) {
        ((EditText) main.findViewById(R.id.barcode)).setText(code);
        // The click only starts validation in the background; the result is on screen only after
        // waitForTasks().
        main.findViewById(R.id.btn_validate).performClick();
        waitForTasks();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Abre la configuración desde el menú de la pantalla principal.
     */
    public static ConfigurationActivity openSettings(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.action_configure);
        // Main is paused and stopped before the settings screen is built, the same order as on a
        // device.
        main.pause().stop();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ConfigurationActivity.class, intent).setup().get();
    }

    /**
     * Vuelve a la pantalla principal desde la pantalla que se cerró, con su resultado.
     */
    public static void back(ActivityController<MainActivity> main, Activity closed) {
        // The result is delivered between restart and resume, so onActivityResult runs before
        // onResume, as on a device.
        main.restart();
        shadowOf(main.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(),
                shadowOf(closed).getResultIntent());
        main.resume();
    }

    /**
     * El minuto de dentro de los minutos indicados; negativos, de hace esos minutos.
     */
    public static Date inMinutes(long minutes) {
        // Rounds down to the whole minute: at 10:37:45, inMinutes(60) gives 11:37:00 and
        // inMinutes(-10) gives 10:27:00.
        return new Date((System.currentTimeMillis() / 60000L + minutes) * 60000L);
    }

    /**
     * Espera a las AsyncTask de la app lanzadas hasta ahora (se ejecutan en serie) y a lo que
     * dejan en el hilo principal.
     */
    public static void waitForTasks() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks in submission order, so this latch opens only after every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitUntil(120, () -> done.getCount() == 0);
        // La tarea pudo dejar su resultado tras el último paso por el hilo principal.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Procesa el hilo principal hasta que se cumple la condición (como mucho los segundos dados).
     */
    public static void waitUntil(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // The main looper is idled before each check so that results posted by the tasks are
            // applied first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("La condición no se cumplió a tiempo");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Código de 16 caracteres: recinto, base64 (URL safe) de los 9 bytes y checksum, como lo
     * lee BarcodeUtil.
     */
    public static String code(String venue, Date session, int idVenta, int nSeq, boolean entrada) {
        // Units of 2^15 ms (about 32.8 s) since 1400000000000 ms; one hour ahead adds 3600000 >>
        // 15 = 109 units. Only the low 24 bits go into the code.
        long fecha = (session.getTime() - 1400000000000L) >> 15;
        // idVenta is stored big-endian in 4 bytes. nSeq keeps 12 bits: the low 8 in byte 7 and
        // bits 8 to 11 in the low nibble of byte 8. Bit 0x80 of byte 8 marks an entrada rather
        // than a voucher.
        byte[] b = {(byte) (fecha >> 16), (byte) (fecha >> 8), (byte) fecha,
                (byte) (idVenta >> 24), (byte) (idVenta >> 16), (byte) (idVenta >> 8), (byte) idVenta,
                (byte) nSeq, (byte) (((nSeq >> 8) & 0x0f) | (entrada ? 0x80 : 0))};
        // Checksum is the XOR of every nibble of the 9 bytes, giving a value from 0 to 15. The &
        // 0xF undoes the sign extension of negative bytes.
        int x = 0;
        for (byte v : b) {
            x ^= ((v >> 4) & 0xF) ^ (v & 0xF);
        }
        byte[] acr = venue.getBytes();
        // The venue must have at least 3 bytes in the default charset, or this throws. Its second
        // and third bytes enter with masks 0xE and 0xD.
        x ^= ((acr[0] >> 4) & 0xF) ^ (acr[0] & 0xF) ^ ((acr[1] >> 4) & 0xE) ^ (acr[1] & 0xE)
                ^ ((acr[2] >> 4) & 0xD) ^ (acr[2] & 0xD);
        // 9 bytes give 12 base64 characters with no padding or newline. With a 3-character venue
        // and 1 hex digit the code is 16 characters long.
        return venue + Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP)
                + Character.toUpperCase(Character.forDigit(x, 16));
    }

    /**
     * Deja los singletons de la app como en un proceso nuevo: Robolectric no reinicia los campos
     * estáticos entre pruebas. Se llama al acabar cada prueba.
     */
    public static void reset() throws Exception {
        // The open database is closed before the field is cleared, so the next test opens its own.
        Field db = DatabaseManager.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((DatabaseManager) db.get(null)).close();
        }
        db.set(null, null);
        for (Class<?> c : new Class<?>[]{ConfigurationDAO.class, BarcodeDAO.class, StatisticsDAO.class,
                BarcodeApiClient.class}) {
            // Each of these classes must keep a static field named "instance"; renaming it makes
            // reset() throw NoSuchFieldException.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
