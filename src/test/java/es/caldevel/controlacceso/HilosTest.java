/*
 * Runs PoolHilos with IpCheckerThread on three loopback addresses and expects one result per
 * address, in the order given. An address with no listener gives KO, a socket that accepts but
 * never answers gives TIMEOUT, and the AccessControlServer on 8080 gives OK with its URL and name.
 * A second test expects the pool to reject a class that is not a Hilo, and a null address list.
 */
package es.caldevel.controlacceso;

import es.caldevel.controlacceso.util.hilos.Hilo;
import es.caldevel.controlacceso.util.hilos.IpCheckerThread;
import es.caldevel.controlacceso.util.hilos.PoolHilos;
import es.caldevel.controlacceso.util.hilos.ResultadoHilo.ResultadoEjecucion;
import es.caldevel.stubs.AccessControlServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * PoolHilos con IpCheckerThread en loopback: el stand-in responde, un puerto que acepta y calla
 * agota el tiempo, y otra dirección no responde.
 */
public class HilosTest {

    /**
     * Per-thread parameters: the address with its protocol, as a StringBuilder, and the port, as
     * an Integer.
     */
    private static Map<String, Object> address(String ip, int port) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put(IpCheckerThread.IP_PARAMETER, new StringBuilder("http://").append(ip));
        parameters.put(IpCheckerThread.IP_PORT_PARAMETER, port);
        return parameters;
    }

    @Test
    public void everyAddressGetsItsThreadAndOnlyTheServerIsOk() throws Exception {
        AccessControlServer server = new AccessControlServer(8080, new File("stubs"));
        // Port 0 takes a free port. With a backlog of 5, the system completes connections that
        // accept() is never called for, so a request connects but never gets a reply.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            List<Map<String, Object>> addresses = new ArrayList<>();
            addresses.add(address("127.0.0.2", 8080));
            addresses.add(address("127.0.0.1", silent.getLocalPort()));
            addresses.add(address("127.0.0.1", 8080));
            // Parameters shared by every thread: the path appended after the port, and a timeout
            // of 5000.
            Map<String, Object> common = new HashMap<>();
            common.put(IpCheckerThread.IP_CHECK_DIR_PARAMETER, "/access/api/v1/check/name");
            common.put(IpCheckerThread.IP_TIMEOUT_PARAMETER, 5000);

            PoolHilos pool = new PoolHilos(IpCheckerThread.class, addresses, common, 2, 1000);
            pool.ejecutarHilos();

            // Results are read by index, which relies on the executed list keeping the order of
            // the addresses.
            List<Hilo> threads = pool.getHilosEjecutados();
            assertEquals(3, threads.size());
            assertEquals(ResultadoEjecucion.KO, threads.get(0).getResultado().getResultado());
            assertNull(threads.get(0).getResultado().getResult());
            assertEquals(ResultadoEjecucion.TIMEOUT, threads.get(1).getResultado().getResultado());
            assertEquals(ResultadoEjecucion.OK, threads.get(2).getResultado().getResultado());
            assertEquals("http://127.0.0.1:8080/access/api/v1/",
                    threads.get(2).getResultado().getResult().get(IpCheckerThread.RESPONSE_IP));
            assertEquals(AccessControlServer.NAME, threads.get(2).getResultado().getResult().get(IpCheckerThread.RESPONSE_NAME));
        } finally {
            server.stop();
        }
    }

    @Test
    public void poolRefusesOtherClassesAndMissingParameters() throws Exception {
        // Both failures are caught as plain Exception, so any exception type passes. The null list
        // may fail either in the constructor or in ejecutarHilos.
        try {
            new PoolHilos(String.class, new ArrayList<>(), new HashMap<>(), 1);
            fail();
        } catch (Exception expected) {
            // Solo clases que heredan de Hilo.
        }
        try {
            new PoolHilos(IpCheckerThread.class, null, new HashMap<>(), 1).ejecutarHilos();
            fail();
        } catch (Exception expected) {
            // Sin parámetros de los hilos no se ejecuta nada.
        }
    }
}
