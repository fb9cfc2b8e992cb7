/*
 * Manual test driver that calls a BarcodeClient against a local service base URL with fixed
 * credentials. Every helper builds its own client and logs in first, storing the outcome in the
 * shared loggedIn flag, then prints what the client returns. main logs in and checks the token
 * through login(). It then queries access and the server name on a second, separate client
 * instance.
 */
package es.caldevel.test;

import es.caldevel.client.BarcodeClient;
import es.caldevel.data.Barcode;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Probador {

	private static final String LOGIN = "test_user";
	private static final String PASSWORD = "<PASSWORD>";
	private static final String URL_BASE_WEBSERVICES = "http://localhost:8080/access_control/api/v1/";
	private static boolean loggedIn = false;

	private static final DateTimeFormatter ISO_DATETIME_FORMAT = ISODateTimeFormat.dateTime();

	public static void main(String[] args) {
		login();

		// This instance is not the one that logged in inside login().
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);

		System.out.println(barcodeClient.checkAccess());
		System.out.println(barcodeClient.getServerName());
	}

	private static void getCodesFromSessions() {
		// Requests the barcodes of sessions 1 through 24 in a single call.
		Integer[] sesiones = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};

		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);
		System.out.println("logado: " + loggedIn);
		Barcode[] list = barcodeClient.getCodeList(sesiones);
		System.out.println(list.length);
		for (Barcode barcode : list) {
			System.out.println(barcode);
		}
	}

	private static void login() {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);
		System.out.println(loggedIn);
		// The token checked is the one this same client obtained from the login just above.
		barcodeClient.checkToken(barcodeClient.getToken());
	}

	private static void readBarcodes(Integer sessionId) {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);
		System.out.println("logado: " + loggedIn);
		// Passing null as the time selects the sessionId-only form of the request.
		Barcode[] list = barcodeClient.getCodeList(sessionId, null);
		System.out.println(list.length);
		for (Barcode barcode : list) {
			System.out.println(barcode);
		}
	}

	private static void readBarcodes(Integer sessionId, DateTime time) {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);
		System.out.println("logado: " + loggedIn);
		Barcode[] list = barcodeClient.getCodeList(sessionId, time);

		for (Barcode barcode : list) {
			System.out.println(barcode);
		}
	}

	private static void validateBarcodeObject(String barcode) {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);

		Barcode bar = new Barcode();
		bar.setBarcode(barcode);
		bar.setAccessGate("1");
		// Sends a whole Barcode with gate "1" and no date, so exit stays FALSE and the date fields
		// stay null.
		barcodeClient.validate(bar);
	}

	private static void validateBarcode(String barcode, String gate) {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);

		Barcode validated = barcodeClient.validate(barcode, gate);
		// The "not ok" text is appended to the barcode only when validate returns null. Otherwise
		// the reply's status code is printed.
		System.out.println(validated != null ? validated.getStatus().toString() : "not ok" + barcode);
	}

	private static Barcode[] validateMultipleBarcodes(Barcode[] barcodes) {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);

		// Returns whatever array updateCode gives back for the submitted barcodes.
		return barcodeClient.updateCode(barcodes);
	}

	private static Barcode getNewBarcode(String codigo) {
		Barcode nuevo = new Barcode();
		// Gate "1" matches the gate used in validateBarcodeObject.
		nuevo.setAccessGate("1");
		nuevo.setBarcode(codigo);
		return nuevo;
	}

	private static void checkServerAccess() {
		BarcodeClient barcodeClient = new BarcodeClient(URL_BASE_WEBSERVICES);
		loggedIn = barcodeClient.login(LOGIN, PASSWORD);
		// The printed text "true" or "false" mirrors this boolean.
		boolean access = barcodeClient.checkAccess();
		System.out.println("access=" + (access ? "true" : "false"));

	}
}
