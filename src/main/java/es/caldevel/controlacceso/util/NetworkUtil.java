package es.caldevel.controlacceso.util;

import android.content.Context;
import android.util.Patterns;

import es.caldevel.controlacceso.app.Constants;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Timer;

/**
 * Utilidades de red: comprobación periódica de la conexión con el servidor y búsqueda de
 * servidores de control de acceso.
 */
public class NetworkUtil {

    /**
     * Only static methods. No instances are made.
     */
    private NetworkUtil() {}

    /**
     * Lanza ConnCheckerTask ahora y después cada CONN_WAIT_TIME_MILLIS ms, hasta que la tarea
     * cancela su temporizador.
     */
    public static void startConnectivityCheckerTask(Context context) {
        // Each call creates a new Timer with its own thread. The task receives that timer so it
        // can cancel it itself.
        Timer timer = new Timer();
        timer.schedule(new ConnCheckerTask(context, timer), 0, Constants.CONN_WAIT_TIME_MILLIS);
    }

    /**
     * Indica si el texto es una dirección IPv4 (cuatro números de 0 a 255 separados por puntos).
     */
    public static boolean validateIpAddress(String ip) {
        // A null address gives false instead of reaching the matcher.
        return ip != null && Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /**
     * Hace un GET a ip:port + checkDir y devuelve el cuerpo de la respuesta (el nombre del
     * servidor) si responde 200 dentro del tiempo máximo, o null en otro caso.
     *
     * @param ip      dirección con su protocolo, por ejemplo http://127.0.0.1
     * @param timeout tiempo máximo de conexión y de lectura, en milisegundos
     */
    public static String tryConnectToURL(String ip, Integer port, String checkDir, Integer timeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ip + ":" + port + checkDir).openConnection();
            // A timeout of 0 means no limit for HttpURLConnection.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the null returns.
                connection.disconnect();
            }
        }
    }
}
