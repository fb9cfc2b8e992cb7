package es.caldevel.controlacceso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import es.caldevel.controlacceso.activities.ConfigurationActivity;
import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.Configuration;
import es.caldevel.controlacceso.util.BarcodeApiClient;
import es.caldevel.data.Barcode;
import es.caldevel.stubs.AccessControlServer;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static es.caldevel.controlacceso.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private AccessControlServer server;

    @Before
    public void setUp() throws Exception {
        // Port 8080 matches OnlineTest.URL, which the saved settings and the API client are
        // compared with.
        server = new AccessControlServer(8080, new File("stubs"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.reset();
    }

    /**
     * La búsqueda en la subred parte de la dirección Wi-Fi: en 127.0.0.1, con la interfaz de
     * loopback del equipo (127.0.0.1/8, que da la subred 127.0.0.0/24), no sale de este equipo.
     */
    private static void wifiOnLoopback(Activity screen) throws Exception {
        // Fails early if the host's own address is not on a loopback interface, since the scan
        // would then leave this machine.
        assertTrue(NetworkInterface.getByInetAddress(Inet4Address.getLocalHost()).isLoopback());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) screen.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Reads every spinner entry in order, so an assertion can compare the whole list, including
     * the manual entry at the end.
     */
    private static Object[] items(ConfigurationActivity settings) {
        Spinner spinner = settings.findViewById(R.id.sp_webservices);
        Object[] items = new Object[spinner.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) {
            items[i] = spinner.getAdapter().getItem(i);
        }
        return items;
    }

    @Test
    public void subnetScanFindsTheServerAndSavingUsesIt() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launch();
        ConfigurationActivity settings = TestSupport.openSettings(controller);
        // Must run before the check box is ticked, because ticking it starts the scan from the
        // Wi-Fi address.
        wifiOnLoopback(settings);
        ((CheckBox) settings.findViewById(R.id.ch_webservice_active)).setChecked(true);
        // Waits for the scan's background work to finish before the spinner is read.
        TestSupport.waitForTasks();
        // Expected list: the name the server answered with, followed by the manual entry.
        assertArrayEquals(new Object[]{AccessControlServer.NAME, settings.getString(R.string.add_manual)}, items(settings));

        ((CheckBox) settings.findViewById(R.id.ch_online_validation)).setChecked(true);
        settings.findViewById(R.id.btn_save).performClick();
        Configuration saved = ConfigurationDAO.getInstance(settings).getConfiguration();
        assertEquals(OnlineTest.URL, saved.getWebserviceUrl());
        assertEquals(AccessControlServer.NAME, saved.getWebserviceName());
        assertEquals(OnlineTest.URL, BarcodeApiClient.getInstance().getUrlBaseWebServices());

        TestSupport.back(controller, settings);
        Palco4Application app = (Palco4Application) RuntimeEnvironment.getApplication();
        // Waits, with a limit of 20, for the application to report server access before any code
        // is typed.
        TestSupport.waitUntil(20, app::getServerAccess);
        MainActivity main = controller.get();
        // A code that the server lists as NEW must show as valid.
        TestSupport.type(main, OnlineTest.ticket(Barcode.NEW).getBarcode());
        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
    }

    @Test
    public void typedAddressesAndTheDeeperSearch() throws Exception {
        // The settings start with the server active and named, so the spinner already holds it
        // when the screen opens.
        Configuration configuration = ConfigurationDAO.getInstance(RuntimeEnvironment.getApplication()).getConfiguration();
        configuration.setWebserviceActive(true);
        configuration.setWebserviceUrl(OnlineTest.URL);
        configuration.setWebserviceName(AccessControlServer.NAME);
        ConfigurationActivity settings = TestSupport.openSettings(TestSupport.launch());
        Spinner spinner = settings.findViewById(R.id.sp_webservices);
        EditText address = settings.findViewById(R.id.et_webservice_ip);

        // La entrada manual muestra el formulario vacío y no deja guardar.
        address.setText("x");
        // Position 1 is the manual entry, after the configured server. false selects without
        // animation, and idling the main looper delivers the selection callback.
        spinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ip_webservice_form).getVisibility());
        assertEquals("", address.getText().toString());
        settings.findViewById(R.id.btn_save).performClick();
        // Saving with an empty address must set an error on the field and keep the screen open.
        assertEquals(settings.getString(R.string.error_empty_ip), address.getError().toString());
        assertFalse(settings.isFinishing());

        // 300 is outside the range 0 to 255, so the check button must show the not-valid toast.
        address.setText("300.0.0.1");
        settings.findViewById(R.id.btn_webservice_ip).performClick();
        assertEquals(settings.getString(R.string.not_valid_ip), ShadowToast.getTextOfLatestToast());

        // Una dirección que no responde lleva a la búsqueda profunda, que dobla el tiempo.
        address.setText("127.0.0.2");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitForTasks();
        // After that failed check the spinner must be disabled while the deeper search dialog is
        // open.
        assertFalse(spinner.isEnabled());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.deeper_search_dialog), shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitForTasks();
        // The deeper search doubles the timeout from 600 to 2 × 600 = 1200, read from the private
        // field wsSearchTimeout.
        assertEquals(2 * 600, (int) ReflectionHelpers.getField(settings, "wsSearchTimeout"));
        assertEquals(AccessControlServer.NAME, items(settings)[0]);
        assertTrue(spinner.isEnabled());

        // Actualizar busca de nuevo en la subred; sin servidor, cancelar la búsqueda profunda
        // desmarca el servidor y oculta el formulario.
        server.stop();
        wifiOnLoopback(settings);
        settings.findViewById(R.id.btn_refresh_webservice).performClick();
        TestSupport.waitForTasks();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog must turn the server option off: the check box is cleared, the
        // form is gone and refresh is disabled.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) settings.findViewById(R.id.ch_webservice_active)).isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.ip_webservice_form).getVisibility());
        assertFalse(settings.findViewById(R.id.btn_refresh_webservice).isEnabled());
    }

    @Test
    public void backingOutOfTheDeeperSearchTurnsTheServerOff() throws Exception {
        // With no server running, the scan that follows ticking the check box must end in the
        // deeper search dialog.
        server.stop();
        ConfigurationActivity settings = TestSupport.openSettings(TestSupport.launch());
        wifiOnLoopback(settings);
        ((CheckBox) settings.findViewById(R.id.ch_webservice_active)).setChecked(true);
        TestSupport.waitForTasks();
        // Backing out of the dialog must act like cancelling it. After the looper idles, saving
        // must close the screen and store the server as inactive.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.btn_save).performClick();

        assertTrue(settings.isFinishing());
        assertFalse(ConfigurationDAO.getInstance(settings).getConfiguration().getWebserviceActive());
    }
}
