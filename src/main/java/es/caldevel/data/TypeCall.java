/*
 * Fixed set of service call descriptors, each with a numeric id, a readable name and a relative
 * URL path. Because the constructor is private, the nine static instances declared here are the
 * only ones. The ids run 1 to 9 with no repeats.
 */
package es.caldevel.data;

import java.io.Serializable;

public class TypeCall implements Serializable {

	private static final long serialVersionUID = -981128663441293896L;

	public static TypeCall LOGIN = new TypeCall(1, "Login", "login");
	public static TypeCall SIGLE_SIGN_ON = new TypeCall(2, "Single sing now", "login/sso");
	public static TypeCall CHECK_TOKEN = new TypeCall(3, "Token validated", "login/checkToken");
	public static TypeCall CHECK_BARCODE = new TypeCall(4, "Check barcode", "barcode/validate/json");
	/**
	 * Its name matches CHECK_BARCODE, so the two can only be told apart by id or URL.
	 */
	public static TypeCall CHECK_ACCESS = new TypeCall(5, "Check barcode", "barcode");
	public static TypeCall LIST_BARCODE = new TypeCall(6, "List a session barcode", "barcode/getList/json");
	public static TypeCall LIST_BARCODE_AUTH = new TypeCall(7, "List a session barcode without authentication", "barcode/getListAuth/json");
	public static TypeCall UPDATE_BARCODE = new TypeCall(8, "Update list barcode", "barcode/updateBarcodes/json");
	public static TypeCall CHECK_NAME = new TypeCall(9, "Check server name", "check/name");

	private Integer id;
	private String name;
	private String url;

	private TypeCall(Integer idCall, String nameCall, String url) {
		this.id = idCall;
		this.name = nameCall;
		this.url = url;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
