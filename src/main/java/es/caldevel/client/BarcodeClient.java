package es.caldevel.client;

import com.google.gson.Gson;

import es.caldevel.data.Barcode;
import es.caldevel.data.BarcodeList;
import es.caldevel.data.TypeCall;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Cliente HTTP del servidor de control de acceso. Cada llamada va a la URL base más la url de su
 * {@link TypeCall}, con cuerpos JSON de las clases de es.caldevel.data. Un error de E/S o una
 * respuesta distinta de 200 da false en las llamadas booleanas; las demás lanzan
 * IllegalStateException.
 */
public class BarcodeClient {

    /**
     * Once a token is set, it goes in this request header on every call.
     */
    private static final String TOKEN_HEADER = "token";
    private final String urlBase;
    private final Gson gson = new Gson();
    private String token;

    public BarcodeClient(String urlBase) {
        this.urlBase = urlBase;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Inicia sesión y guarda el token que devuelve el servidor.
     */
    public boolean login(String user, String password) {
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("user", user);
        credentials.put("password", password);
        try {
            // A reply without a "token" field sets token to null, so later calls go out without
            // the header. A failed call throws and leaves the previous token in place.
            token = (String) gson.fromJson(call(TypeCall.LOGIN, "", credentials), Map.class).get("token");
            return token != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean checkToken(String token) {
        Map<String, String> body = new HashMap<String, String>();
        body.put("token", token);
        try {
            // Only a 200 status counts here. The reply body is ignored.
            call(TypeCall.CHECK_TOKEN, "", body);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Indica si el servidor responde.
     */
    public boolean checkAccess() {
        try {
            // A null body makes this a GET.
            call(TypeCall.CHECK_ACCESS, "", null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Valida un código en el servidor; la respuesta trae su estado, zona, sesión y zona id.
     */
    public Barcode validate(Barcode barcode) {
        return gson.fromJson(call(TypeCall.CHECK_BARCODE, "", barcode), Barcode.class);
    }

    public Barcode validate(String barcode, String accessGate) {
        Barcode request = new Barcode();
        request.setBarcode(barcode);
        request.setAccessGate(accessGate);
        request.setAccessDate(DateTime.now());
        return validate(request);
    }

    /**
     * Envía los códigos validados sin conexión; devuelve los que el servidor conoce, con su estado.
     */
    public Barcode[] updateCode(Barcode[] codeList) {
        BarcodeList list = new BarcodeList();
        list.setBarcodes(codeList);
        return gson.fromJson(call(TypeCall.UPDATE_BARCODE, "", list), BarcodeList.class).getBarcodes();
    }

    /**
     * Códigos de una sesión; con startDate, solo los accedidos desde esa fecha.
     */
    public Barcode[] getCodeList(int idSesion, DateTime startDate) {
        return getCodeList(new Integer[]{idSesion}, startDate);
    }

    public Barcode[] getCodeList(Integer[] sessions) {
        return getCodeList(sessions, null);
    }

    private Barcode[] getCodeList(Integer[] sessions, DateTime startDate) {
        // For sessions {1, 2} and no date, the query is "?sessions=1,2". An empty array gives
        // "?sessions=".
        StringBuilder query = new StringBuilder("?sessions=");
        for (int i = 0; i < sessions.length; i++) {
            query.append(i > 0 ? "," : "").append(sessions[i]);
        }
        if (startDate != null) {
            // Printing in UTC ends the value in "Z" rather than a "+hh:mm" offset. A plus sign
            // would read as a space in an unencoded query.
            query.append("&from=").append(ISODateTimeFormat.dateTime().withZoneUTC().print(startDate));
        }
        return gson.fromJson(call(TypeCall.LIST_BARCODE, query.toString(), null), BarcodeList.class).getBarcodes();
    }

    public String getServerName() {
        return call(TypeCall.CHECK_NAME, "", null);
    }

    /**
     * GET sin cuerpo, o POST con el JSON del cuerpo. Devuelve el cuerpo de la respuesta.
     */
    private String call(TypeCall typeCall, String query, Object body) {
        try {
            // The query is appended as given. urlBase must join directly with the type's url.
            HttpURLConnection connection = (HttpURLConnection) new URL(urlBase + typeCall.getUrl() + query).openConnection();
            // Request headers must be set before the connection opens, that is, before
            // getOutputStream or getResponseCode.
            if (token != null) {
                connection.setRequestProperty(TOKEN_HEADER, token);
            }
            if (body != null) {
                // setDoOutput and the method must come before getOutputStream, which opens the
                // connection.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(gson.toJson(body).getBytes("UTF-8"));
                // Closing the stream ends the body before the response is read.
                out.close();
            }
            int status = connection.getResponseCode();
            // Any other status is an error, including other 2xx codes.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException(typeCall.getName() + ": HTTP " + status);
            }
            // The "\A" delimiter makes next() return the whole stream. An empty body has no token,
            // so the method returns "".
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (IOException e) {
            // Wrapping keeps every failure unchecked. The boolean methods catch RuntimeException
            // to turn it into false.
            throw new IllegalStateException(typeCall.getName() + ": " + e.getMessage(), e);
        }
    }
}
