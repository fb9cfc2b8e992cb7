/*
 * Runs the app against an AccessControlServer on port 8080, with settings saved through
 * ConfigurationDAO. The tests cover how server statuses appear on screen, exit mode, offline
 * validations uploaded once the server is back, and when login keeps a token. Codes for each
 * status come from the server's own list for sessions 1 and 2, read through BarcodeClient, so the
 * tests follow whatever codes the server holds.
 */
package es.caldevel.controlacceso;

import es.caldevel.client.BarcodeClient;
import es.caldevel.controlacceso.activities.ConfigurationActivity;
import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.Configuration;
import es.caldevel.controlacceso.util.BarcodeApiClient;
import es.caldevel.data.Barcode;
import es.caldevel.stubs.AccessControlServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static es.caldevel.controlacceso.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    /**
     * Base URL of the server. DiscoveryTest compares its saved and client URLs with it and also
     * uses ticket.
     */
    static final String URL = "http://127.0.0.1:8080/access/api/v1/";
    private AccessControlServer server;
    /**
     * The Robolectric application, used for the DAO calls and the server-access waits.
     */
    private final Palco4Application app = (Palco4Application) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new AccessControlServer(8080, new File("stubs"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestSupport.reset();
    }

    /**
     * La configuración guardada: el servidor del stand-in, su usuario y la contraseña dada.
     */
    private Configuration saveSettings(String password, boolean online) {
        // Edits the configuration object the DAO hands out and then saves it. Callers keep the
        // returned object to read its token later.
        Configuration configuration = ConfigurationDAO.getInstance(app).getConfiguration();
        configuration.setUser("test_user");
        configuration.setPassword(password);
        configuration.setOnlineValidation(online);
        configuration.setWebserviceActive(true);
        configuration.setWebserviceUrl(URL);
        configuration.setWebserviceName(AccessControlServer.NAME);
        configuration.setExtraInfo(true);
        ConfigurationDAO.getInstance(app).saveConfiguration();
        return configuration;
    }

    static Barcode ticket(int status) {
        // The call is made without login, so no token header is sent. It returns the first listed
        // code with the wanted status and fails the test when there is none.
        for (Barcode barcode : new BarcodeClient(URL).getCodeList(new Integer[]{1, 2})) {
            if (barcode.getStatus() == status) {
                return barcode;
            }
        }
        throw new AssertionError("Sin entradas en estado " + status);
    }

    private static Integer status(String code) {
        // Returns null when the server does not list the code for session 1 or 2.
        for (Barcode barcode : new BarcodeClient(URL).getCodeList(new Integer[]{1, 2})) {
            if (barcode.getBarcode().equals(code)) {
                return barcode.getStatus();
            }
        }
        return null;
    }

    private MainActivity launchOnline() {
        MainActivity main = TestSupport.launch().get();
        // Waits, with a limit of 20, until the application reports server access, before any code
        // is typed.
        TestSupport.waitUntil(20, app::getServerAccess);
        return main;
    }

    @Test
    public void serverStatusesBecomeResultsWithTheZone() {
        saveSettings("<PASSWORD>", true);
        MainActivity main = launchOnline();
        Barcode fresh = ticket(Barcode.NEW);
        TestSupport.type(main, fresh.getBarcode());
        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
        assertEquals(fresh.getZone(), text(main, R.id.scan_result_extra_info));
        // A code validated online is stored locally, already marked as uploaded.
        assertTrue(BarcodeDAO.getInstance(main).getBarcode(fresh.getBarcode()).getUploaded());

        // Pairs of a server status and the text resource shown for it. In each case the zone must
        // also appear as extra info.
        int[][] mapping = {{Barcode.USED, R.string.result_used}, {Barcode.UNAUTHORIZED, R.string.result_unauthorized},
                {Barcode.CANCELLED, R.string.result_invalid_session}};
        for (int[] pair : mapping) {
            Barcode barcode = ticket(pair[0]);
            TestSupport.type(main, barcode.getBarcode());
            assertEquals(main.getString(pair[1]), text(main, R.id.scan_result_status));
            assertEquals(barcode.getZone(), text(main, R.id.scan_result_extra_info));
        }
        // Un código que el servidor no vendió: inválido (4), que se muestra como 2.
        TestSupport.type(main, TestSupport.code("TEA", TestSupport.inMinutes(60), 1, 1, true));
        assertEquals(main.getString(R.string.result_invalid_session), text(main, R.id.scan_result_status));
    }

    @Test
    public void exitModeSendsExitAndTheTicketLeaves() {
        // setExit is applied to the returned configuration after it has been saved.
        saveSettings("<PASSWORD>", true).setExit(true);
        MainActivity main = launchOnline();
        String used = ticket(Barcode.USED).getBarcode();
        TestSupport.type(main, used);
        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
        // After an exit the code has no local record, and the server lists it as NEW again.
        assertNull(BarcodeDAO.getInstance(main).getBarcode(used));
        assertEquals(Integer.valueOf(Barcode.NEW), status(used));
    }

    @Test
    public void offlineValidationsAreUploadedWhenTheServerAnswersAgain() throws Exception {
        saveSettings("<PASSWORD>", true);
        MainActivity main = launchOnline();
        String fresh = ticket(Barcode.NEW).getBarcode();

        // From here on the server is down, so validation falls back to the local check.
        server.stop();
        // A malformed code is rejected without the server.
        TestSupport.type(main, "ABC");
        assertEquals(main.getString(R.string.result_wrong_format), text(main, R.id.scan_result_status));
        TestSupport.type(main, fresh);
        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
        BarcodeData stored = BarcodeDAO.getInstance(main).getBarcode(fresh);
        // The code is stored as offline and not uploaded.
        assertFalse(stored.getUploaded());
        assertTrue(stored.getOffline());
        // Waits until the app reports the server as lost, before the server is started again.
        TestSupport.waitUntil(20, () -> !app.getServerAccess());

        // El comprobador vuelve a probar al cabo de CONN_WAIT_TIME_MILLIS (60 s).
        server = new AccessControlServer(8080, new File("stubs"));
        // The limit of 90 leaves room for the checker's next try. Once it reaches the server, the
        // stored code is uploaded and the server marks it USED.
        TestSupport.waitUntil(90, () -> BarcodeDAO.getInstance(main).getBarcode(fresh).getUploaded());
        assertTrue(app.getServerAccess());
        assertEquals(Integer.valueOf(Barcode.USED), status(fresh));
        // java.util.Timer names its threads Timer-N. Waiting until none remain checks that the
        // connectivity checker cancelled its timer after the server answered.
        TestSupport.waitUntil(20, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-")));
    }

    @Test
    public void savingTheSettingsLogsInAndKeepsTheToken() throws Exception {
        Configuration configuration = saveSettings("<PASSWORD>", false);
        // The server is stopped before launch, so the login at start fails and no token is kept.
        server.stop();
        ActivityController<MainActivity> controller = TestSupport.launch();
        TestSupport.waitForTasks();
        assertNull(configuration.getToken());

        server = new AccessControlServer(8080, new File("stubs"));
        ConfigurationActivity settings = TestSupport.openSettings(controller);
        // With the server back, saving the settings logs in. The token must then be in both the
        // configuration and BarcodeApiClient.
        settings.findViewById(R.id.btn_save).performClick();
        TestSupport.waitForTasks();
        assertNotNull(configuration.getToken());
        assertEquals(configuration.getToken(), BarcodeApiClient.getInstance().getToken());
    }

    @Test
    public void wrongPasswordAtStartKeepsNoToken() {
        // "otra" does not give a token at start. The client still receives the saved base URL, but
        // neither it nor the configuration holds a token.
        Configuration configuration = saveSettings("otra", false);
        TestSupport.launch();
        TestSupport.waitForTasks();
        assertEquals(URL, BarcodeApiClient.getInstance().getUrlBaseWebServices());
        assertNull(configuration.getToken());
        assertNull(BarcodeApiClient.getInstance().getToken());
    }
}
