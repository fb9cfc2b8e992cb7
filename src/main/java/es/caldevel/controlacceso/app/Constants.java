/*
 * Holds shared fixed settings for the app: flavor names, timing values, a port, a thread cap and
 * web service paths.
 */
package es.caldevel.controlacceso.app;

public class Constants {

	public static final String DEMO_FLAVOR = "espanaDemo";
	public static final String PALCO_FLAVOR = "palco";
	
	/**
	 * 60*1000 is 60,000 milliseconds, one minute.
	 */
	public static final int CONN_WAIT_TIME_MILLIS = 60*1000;
	public static final int DEFAULT_SEARCH_PORT = 8080;
	public static final int MAX_CONCURRENT_THREADS = 40;
	public static final String WEBSERVICE_CHECK_DIRECTORY = "check/name";
	public static final String WEBSERVICE_API_DIRECTORY = "/access/api/v1/";
	public static final Integer WEBSERVICE_REACH_TIMEOUT = 600;
}
