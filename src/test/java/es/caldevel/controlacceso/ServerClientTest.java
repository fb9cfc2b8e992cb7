/*
 * Runs BarcodeClient and the Probador entry point on the plain JVM. Each test talks to an
 * AccessControlServer started on port 8080 with the "stubs" directory before it and stopped after
 * it. One test captures what Probador.main prints. The other takes the client through login, token
 * checks, code listing, entry and exit validation and offline upload, then repeats calls once the
 * server is stopped.
 */
package es.caldevel.controlacceso;

import es.caldevel.client.BarcodeClient;
import es.caldevel.data.Barcode;
import es.caldevel.stubs.AccessControlServer;
import es.caldevel.test.Probador;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * BarcodeClient y Probador contra el stand-in del servidor, en la JVM sin Android.
 */
public class ServerClientTest {

    private AccessControlServer server;
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own client and
     * no login carries over between tests.
     */
    private final BarcodeClient client = new BarcodeClient(OnlineTest.URL);

    @Before
    public void setUp() throws Exception {
        server = new AccessControlServer(8080, new File("stubs"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void probadorPrintsLoginAccessAndTheServerName() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for an auto-flushing buffer and restored in finally, so a failure
        // inside Probador.main cannot leave later output redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            Probador.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the split works with both \n and \r\n; Probador must print
        // exactly three lines: true, true and the server name.
        assertArrayEquals(new String[]{"true", "true", AccessControlServer.NAME}, printed.toString().split("\\R"));
    }

    /**
     * Returns the first barcode with the given text among those listed for the session with a null
     * date argument, or null when none matches.
     */
    private Barcode inSession(String code, int session) {
        for (Barcode barcode : client.getCodeList(session, null)) {
            if (barcode.getBarcode().equals(code)) {
                return barcode;
            }
        }
        return null;
    }

    @Test
    public void clientCallsAndTheServerRules() {
        // A wrong password fails and leaves no token. The right one stores a token that checkToken
        // accepts, while another string is rejected.
        assertFalse(client.login("test_user", "otra"));
        assertNull(client.getToken());
        assertTrue(client.login("test_user", "<PASSWORD>"));
        assertTrue(client.checkToken(client.getToken()));
        assertFalse(client.checkToken("otro"));
        assertTrue(client.checkAccess());
        assertEquals(AccessControlServer.NAME, client.getServerName());

        Barcode[] session1 = client.getCodeList(new Integer[]{1});
        String fresh = session1[0].getBarcode();
        // The lower bound is one second in the past so the validation just below falls after it.
        // Listing session 1 from that bound returns one code, and listing from a minute ahead
        // returns none.
        DateTime before = DateTime.now().minusSeconds(1);
        Barcode entry = client.validate(fresh, "1");
        assertEquals(Integer.valueOf(Barcode.NEW), entry.getStatus());
        assertEquals(Integer.valueOf(1), entry.getSessionId());
        // A second entry validation of the same code reports USED instead of NEW.
        assertEquals(Integer.valueOf(Barcode.USED), client.validate(fresh, "1").getStatus());
        assertEquals(1, client.getCodeList(1, before).length);
        assertEquals(0, client.getCodeList(1, DateTime.now().plusMinutes(1)).length);

        Barcode exit = new Barcode();
        exit.setBarcode(fresh);
        exit.setExit(true);
        // An exit for a code that has entered comes back NEW, and the session list shows the code
        // as NEW again. A second exit, or an exit for an unknown code, is INVALID.
        assertEquals(Integer.valueOf(Barcode.NEW), client.validate(exit).getStatus());
        assertEquals(Integer.valueOf(Barcode.NEW), inSession(fresh, 1).getStatus());
        assertEquals(Integer.valueOf(Barcode.INVALID), client.validate(exit).getStatus());
        exit.setBarcode("desconocido");
        assertEquals(Integer.valueOf(Barcode.INVALID), client.validate(exit).getStatus());

        Barcode offline = new Barcode();
        offline.setBarcode(fresh);
        offline.setAccessDate(DateTime.now());
        // Of the two records sent, only one comes back, and its status is USED.
        Barcode[] uploaded = client.updateCode(new Barcode[]{offline, exit});
        assertEquals(1, uploaded.length);
        assertEquals(Integer.valueOf(Barcode.USED), uploaded[0].getStatus());

        server.stop();
        // With the server stopped, the boolean calls return false instead of throwing.
        assertFalse(client.checkAccess());
        assertFalse(client.login("test_user", "<PASSWORD>"));
        try {
            client.validate(offline);
            fail();
        } catch (RuntimeException expected) {
            // Sin respuesta, las llamadas que no son booleanas lanzan una excepción.
        }
    }
}
