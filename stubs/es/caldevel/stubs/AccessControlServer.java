/*
 * STAND-IN for the venue's access-control server, which can't be had here. It answers the calls
 * of es.caldevel.client.BarcodeClient under any ".../api/v1/" prefix, on 127.0.0.1 only, from the
 * tickets it sold (stubs/tickets.csv) and its users (stubs/users.csv), kept in memory while it
 * runs. Alone, on port 8080 unless another is given:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=es.caldevel.stubs.AccessControlServer
 */
package es.caldevel.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import es.caldevel.data.Barcode;
import es.caldevel.data.BarcodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class AccessControlServer {

    public static final String NAME = "Servidor de control de acceso (stand-in)";
    private static final String API = "/api/v1/";

    /** Una entrada vendida y su estado actual. */
    private static class Ticket {
        String code;
        int status;
        String zone;
        int sessionId;
        int zoneId;
        DateTime accessDate;
    }

    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    private final Map<String, String> users = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Gson gson = new Gson();
    private final HttpServer server;

    public AccessControlServer(int port, File dataDir) throws IOException {
        for (String[] row : rows(new File(dataDir, "tickets.csv"))) {
            Ticket ticket = new Ticket();
            ticket.code = row[0];
            ticket.status = Integer.parseInt(row[1]);
            ticket.zone = row[2];
            ticket.sessionId = Integer.parseInt(row[3]);
            ticket.zoneId = Integer.parseInt(row[4]);
            tickets.put(ticket.code, ticket);
        }
        for (String[] row : rows(new File(dataDir, "users.csv"))) {
            users.put(row[0], row[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new AccessControlServer(port, new File("stubs"));
        System.out.println(NAME + " en http://127.0.0.1:" + port + "/access/api/v1/");
    }

    private static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split(";"));
            }
        }
        return rows;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String call = path.contains(API) ? path.substring(path.indexOf(API) + API.length()) : "";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object answer = null;
        switch (call) {
            case "login":
                Map<?, ?> login = gson.fromJson(body, Map.class);
                Object password = users.get(String.valueOf(login.get("user")));
                if (password != null && password.equals(login.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    answer = gson.toJson(Map.of("token", token));
                }
                break;
            case "login/checkToken":
                answer = tokens.contains(gson.fromJson(body, Map.class).get("token")) ? "" : null;
                break;
            case "barcode":
                answer = "";
                break;
            case "barcode/validate/json":
                answer = gson.toJson(validate(gson.fromJson(body, Barcode.class)));
                break;
            case "barcode/updateBarcodes/json":
                answer = gson.toJson(update(gson.fromJson(body, BarcodeList.class)));
                break;
            case "barcode/getList/json":
                answer = gson.toJson(list(exchange.getRequestURI().getQuery()));
                break;
            case "check/name":
                answer = NAME;
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 401 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Entrada: una nueva pasa a usada y se responde nueva (0). Salida: una usada vuelve a nueva y
     * se responde 0; una nueva, inválida. En otro caso, su estado; un código desconocido, inválido.
     */
    private Barcode validate(Barcode request) {
        Ticket ticket = tickets.get(request.getBarcode());
        if (ticket == null) {
            return answer(request.getBarcode(), Barcode.INVALID, null);
        }
        boolean exit = Boolean.TRUE.equals(request.getExit());
        if (!exit && ticket.status == Barcode.NEW) {
            ticket.status = Barcode.USED;
            ticket.accessDate = request.getAccessDate();
            return answer(ticket.code, Barcode.NEW, ticket);
        }
        if (exit && ticket.status == Barcode.USED) {
            ticket.status = Barcode.NEW;
            return answer(ticket.code, Barcode.NEW, ticket);
        }
        return answer(ticket.code, exit && ticket.status == Barcode.NEW ? Barcode.INVALID : ticket.status, ticket);
    }

    /**
     * Los códigos validados sin conexión: las nuevas pasan a usadas; se devuelven los conocidos.
     */
    private BarcodeList update(BarcodeList request) {
        List<Barcode> known = new ArrayList<>();
        for (Barcode barcode : request.getBarcodes()) {
            Ticket ticket = tickets.get(barcode.getBarcode());
            if (ticket != null) {
                if (ticket.status == Barcode.NEW) {
                    ticket.status = Barcode.USED;
                    ticket.accessDate = barcode.getAccessDate();
                }
                known.add(answer(ticket.code, ticket.status, ticket));
            }
        }
        return list(known);
    }

    /**
     * sessions=1,2 y, opcionalmente, from=fecha ISO: las entradas de esas sesiones (con from, las
     * accedidas desde esa fecha).
     */
    private BarcodeList list(String query) {
        Set<String> sessions = new HashSet<>();
        DateTime from = null;
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            if (pair[0].equals("sessions")) {
                sessions.addAll(Arrays.asList(pair[1].split(",")));
            } else if (pair[0].equals("from")) {
                from = ISODateTimeFormat.dateTimeParser().parseDateTime(pair[1]);
            }
        }
        List<Barcode> found = new ArrayList<>();
        for (Ticket ticket : tickets.values()) {
            if (sessions.contains(String.valueOf(ticket.sessionId))
                    && (from == null || (ticket.accessDate != null && !ticket.accessDate.isBefore(from)))) {
                found.add(answer(ticket.code, ticket.status, ticket));
            }
        }
        return list(found);
    }

    private static BarcodeList list(List<Barcode> barcodes) {
        BarcodeList list = new BarcodeList();
        list.setBarcodes(barcodes.toArray(new Barcode[0]));
        return list;
    }

    private static Barcode answer(String code, int status, Ticket ticket) {
        Barcode barcode = new Barcode();
        barcode.setBarcode(code);
        barcode.setStatus(status);
        if (ticket != null) {
            barcode.setZone(ticket.zone);
            barcode.setSessionId(ticket.sessionId);
            barcode.setZoneId(ticket.zoneId);
            barcode.setAccessDate(ticket.accessDate);
        }
        return barcode;
    }
}
