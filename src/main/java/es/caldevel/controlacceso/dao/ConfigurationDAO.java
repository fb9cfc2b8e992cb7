/*
 * Keeps one shared Configuration in memory, loads it lazily from a private SharedPreferences file
 * and writes it back there on request. getInstance hands out the single object, getConfiguration
 * fills the cache from preferences on first use, and setConfiguration replaces it. Both save
 * methods read that cache, so one of those two calls must come first or the save dereferences
 * null. getConfigurationFromDb and saveConfigurationInDb map the same key strings onto a
 * two-column key/value SQLite table, keeping numbers and booleans as text. The database upgrade
 * reads the old table, caches the result with setConfiguration and persists it with
 * saveConfiguration.
 */
package es.caldevel.controlacceso.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import es.caldevel.controlacceso.data.Configuration;

public class ConfigurationDAO {

	/**
	 * Cached settings object, null until getConfiguration or setConfiguration runs; callers get
	 * this same instance, so edits they make to it are what saveConfiguration later writes.
	 */
	private Configuration configuration = null;

	/**
	 * Single shared instance, created on the first getInstance call and kept for the life of the
	 * process.
	 */
	private static ConfigurationDAO instance = null;

	/**
	 * Used to open the preferences file and the DatabaseManager; getInstance may replace it on
	 * later calls.
	 */
	private Context context;

	// Key-Values Name
	private static final String KEY_USER = "user";
	/**
	 * Each key string, from KEY_USER down, serves both as the SharedPreferences key and as the key
	 * column value in the table, so renaming one leaves data stored under the old name unread and
	 * the field falls back to its default.
	 */
	private static final String KEY_PASSWORD = "passwd";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_ID_USER = "id_user";
	private static final String KEY_MINUTES_BEFORE_SESSION = "min_before_session";
	private static final String KEY_MINUTES_AFTER_SESSION = "min_after_session";
	private static final String KEY_VENUE = "venue";
	private static final String KEY_ACCESS_GATE = "access_gate";
	private static final String KEY_SOUND = "sound";
	private static final String KEY_EXTRA_INFO = "extra_info";
	private static final String KEY_EXIT = "exit";
	private static final String KEY_URL = "url";
	private static final String KEY_DAYS_KEEP_LOCAL_DATA = "days_local_data";
	private static final String KEY_ONLINE_VALIDATION = "online_validation";
	private static final String KEY_DEVELOPMENT = "development";
	private static final String KEY_VALIDATE_TICKETS = "validate_tickets";
	private static final String KEY_VALIDATE_VOUCHERS = "validate_vouchers";
	private static final String KEY_CAMERA_ACTIVE = "camera_active";
	private static final String KEY_AUTOFOCUS = "autofocus";
	private static final String KEY_FLASH = "flash";
	private static final String KEY_MANUAL_INPUT = "manual_input";
	/**
	 * The stored key is "sec_ws_active", not a name built from the constant, so any external data
	 * must use that exact text.
	 */
	private static final String KEY_WEBSERVICE_ACTIVE = "sec_ws_active";
	private static final String KEY_WEBSERVICE_URL = "webservice_url";
	private static final String KEY_WEBSERVICE_NAME = "webservice_name";

	// Table Name
	static final String TABLE_NAME_CONFIGURATION = "configuration";

	// Column Names
	static final String COLUMN_KEY = "key";
	/**
	 * These names are package-visible because DatabaseManager builds its CREATE TABLE statement
	 * from them; the value column holds every setting as text.
	 */
	static final String COLUMN_VALUE = "value";

	// Log Message
	private static final String TAG = "ConfigurationDAO";

	/**
	 * Returns an instance of ConfigurationDAO.
	 *
	 * @param context the Context
	 * @return the ConfigurationDAO
	 */
	public static ConfigurationDAO getInstance(Context context) {
		// The first call stores the context exactly as passed; only later calls swap in its
		// application context.
		if (instance == null) {
			instance = new ConfigurationDAO(context);
		} else {
			// Every call replaces the kept context with the application context of the latest
			// one passed, so no screen is kept alive by this singleton.
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	/**
	 * Returns the configuration.
	 * <p>
	 * If the configuration is not loaded, this method reads it from
	 * Preferences
	 *
	 * @return The current configuration
	 */
	public Configuration getConfiguration() {
		// Only the first call reads preferences; every later call returns the same object until
		// setConfiguration replaces it.
		if (this.configuration == null) {
			this.configuration = getConfigurationFromPreferences();
		}
		return this.configuration;
	}

	/**
	 * Sets the current configuration
	 *
	 * @param configuration The configuration to set
	 */
	public void setConfiguration(Configuration configuration) {
		// Only replaces the cache; nothing is persisted until saveConfiguration or
		// saveConfigurationInDb is called.
		this.configuration = configuration;
	}

	/**
	 * Constructor.
	 *
	 * @param context The application context
	 */
	private ConfigurationDAO(Context context) {
		// Reached only through getInstance, which guarantees a single instance.
		this.context = context;
	}

	/**
	 * Returns the configuration from database. <br>
	 * This method is <B>synchronized</B>
	 * 
	 * @param db The {@link SQLiteDatabase} where configuration is located
	 * @return The current configuration from database
	 */
	synchronized Configuration getConfigurationFromDb(
			SQLiteDatabase db) {
		// The caller supplies the open database, which lets the upgrade read the old table from
		// the database it is handed instead of opening the helper again.
		Log.i(TAG, "[getConfigurationFromDb] Reading configuration from DB");
		String[] projection = {COLUMN_KEY, COLUMN_VALUE};
		Cursor cursor = db.query(TABLE_NAME_CONFIGURATION, projection,
				null, null, null, null, null);

		// Fields with no matching row keep whatever a new Configuration holds.
		Configuration config = new Configuration();
		// On an empty table moveToFirst leaves the cursor after the last row, the loop is skipped
		// and a default Configuration is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String key = cursor.getString(0);
			String value = cursor.getString(1);
			// Rows with a null key are skipped, and keys matching no case fall through the switch
			// and are ignored.
			if (key != null) {
				// The try covers one row at a time: if a conversion throws, the error is logged,
				// that field keeps its previous value and the loop moves on to the next row.
				try {
					switch (key) {
						case KEY_USER:
							config.setUser(value);
							break;
						case KEY_PASSWORD:
							config.setPassword(value);
							break;
						case KEY_TOKEN:
							config.setToken(value);
							break;
						case KEY_ID_USER:
							// Integer.valueOf parses decimal text, so "42" gives 42; text such as
							// "abc" or a null value throws NumberFormatException, which the catch
							// handles.
							config.setIdUser(Integer.valueOf(value));
							break;
						case KEY_MINUTES_BEFORE_SESSION:
							config.setMinutesBeforeSession(Integer.valueOf(value));
							break;
						case KEY_MINUTES_AFTER_SESSION:
							config.setMinutesAfterSession(Integer.valueOf(value));
							break;
						case KEY_VENUE:
							config.setVenue(value);
							break;
						case KEY_ACCESS_GATE:
							config.setAccessGate(value);
							break;
						case KEY_SOUND:
							// Boolean.valueOf yields true only for "true" in any letter case; "1",
							// "yes" or null become false without throwing.
							config.setSound(Boolean.valueOf(value));
							break;
						case KEY_EXTRA_INFO:
							config.setExtraInfo(Boolean.valueOf(value));
							break;
						case KEY_EXIT:
							config.setExit(Boolean.valueOf(value));
							break;
						case KEY_URL:
							config.setUrl(value);
							break;
						case KEY_DAYS_KEEP_LOCAL_DATA:
							config.setDaysKeepLocalData(Integer.valueOf(value));
							break;
						case KEY_ONLINE_VALIDATION:
							config.setOnlineValidation(Boolean.valueOf(value));
							break;
						case KEY_DEVELOPMENT:
							config.setDevelopment(Boolean.valueOf(value));
							break;
						case KEY_VALIDATE_TICKETS:
							config.setValidateTickets(Boolean.valueOf(value));
							break;
						case KEY_VALIDATE_VOUCHERS:
							config.setValidateVouchers(Boolean.valueOf(value));
							break;
						case KEY_CAMERA_ACTIVE:
							config.setCameraActive(Boolean.valueOf(value));
							break;
						case KEY_AUTOFOCUS:
							config.setAutofocus(Boolean.valueOf(value));
							break;
						case KEY_FLASH:
							config.setFlash(Boolean.valueOf(value));
							break;
						case KEY_MANUAL_INPUT:
							config.setManualInput(Boolean.valueOf(value));
							break;
						case KEY_WEBSERVICE_ACTIVE:
							config.setWebserviceActive(Boolean.valueOf(value));
							break;
						case KEY_WEBSERVICE_URL:
							// String.valueOf turns a null value into the text "null", whereas the
							// plain string setters above receive null unchanged.
							config.setWebserviceUrl(String.valueOf(value));
							break;
						case KEY_WEBSERVICE_NAME:
							config.setWebserviceName(String.valueOf(value));
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "[getConfigurationFromDb] " +
							"Error loading config parameter: " + key + " / " + value);
				}
			}
			cursor.moveToNext();
		}
		// Setter and parse errors are caught per row, so the loop always reaches this close.
		cursor.close();

		return config;
	}

	/**
	 * Returns configuration from preferences, falling back to the default
	 * values of {@link Configuration}
	 *
	 * @return The current configuration
	 */
	private Configuration getConfigurationFromPreferences() {
		Log.i(TAG, "[getConfigurationFromPreferences] " +
				"Reading configuration from SharedPreferences");
		// A fresh Configuration supplies each default, so any key missing from the file keeps that
		// default.
		Configuration config = new Configuration();
		// The file name is the table name constant and saveConfiguration opens the same name, so
		// both sides meet; MODE_PRIVATE limits it to this app.
		SharedPreferences settings = this.context
				.getSharedPreferences(TABLE_NAME_CONFIGURATION, Context.MODE_PRIVATE);

		config.setUser(settings.getString(KEY_USER, config.getUser()));
		config.setPassword(settings.getString(KEY_PASSWORD, config.getPassword()));
		config.setToken(settings.getString(KEY_TOKEN, config.getToken()));
		// getInt and getBoolean take primitives, so the Integer and Boolean defaults read from
		// config are unboxed here; if a key was stored with another type, SharedPreferences throws
		// ClassCastException.
		config.setIdUser(settings.getInt(KEY_ID_USER, config.getIdUser()));
		config.setMinutesBeforeSession(settings
				.getInt(KEY_MINUTES_BEFORE_SESSION, config
						.getMinutesBeforeSession()));
		config.setMinutesAfterSession(settings.getInt(KEY_MINUTES_AFTER_SESSION,
				config.getMinutesAfterSession()));
		config.setVenue(settings.getString(KEY_VENUE, config.getVenue()));
		config.setAccessGate(settings.getString(KEY_ACCESS_GATE, config
				.getAccessGate()));
		config.setSound(settings.getBoolean(KEY_SOUND, config.hasSound()));
		config.setExtraInfo(settings.getBoolean(KEY_EXTRA_INFO, config
				.hasExtraInfo()));
		config.setExit(settings.getBoolean(KEY_EXIT, config
				.getExit()));
		config.setUrl(settings.getString(KEY_URL, config.getUrl()));
		config.setDaysKeepLocalData(settings.getInt(KEY_DAYS_KEEP_LOCAL_DATA,
				config.getDaysKeepLocalData()));
		config.setOnlineValidation(settings.getBoolean(KEY_ONLINE_VALIDATION,
				config.getOnlineValidation()));
		config.setDevelopment(settings.getBoolean(KEY_DEVELOPMENT,
				config.getDevelopment()));
		config.setValidateTickets(settings.getBoolean(KEY_VALIDATE_TICKETS,
				config.getValidateTickets()));
		config.setValidateVouchers(settings.getBoolean(KEY_VALIDATE_VOUCHERS,
				config.getValidateVouchers()));
		config.setCameraActive(settings.getBoolean(KEY_CAMERA_ACTIVE,
				config.getCameraActive()));
		config.setAutofocus(settings.getBoolean(KEY_AUTOFOCUS,
				config.getAutofocus()));
		config.setFlash(settings.getBoolean(KEY_FLASH,
				config.getFlash()));
		config.setManualInput(settings.getBoolean(KEY_MANUAL_INPUT,
				config.getManualInput()));
		config.setWebserviceActive(settings.getBoolean(KEY_WEBSERVICE_ACTIVE,
				config.getWebserviceActive()));
		config.setWebserviceUrl(settings.getString(KEY_WEBSERVICE_URL, config.getWebserviceUrl()));
		config.setWebserviceName(settings.getString(KEY_WEBSERVICE_NAME, config.getWebserviceName()));

		return config;
	}

	/**
	 * Saves configuration on preferences
	 */
	public void saveConfiguration() {
		// Writes every field, not only those that changed; a null string passed to putString
		// removes that key, so the next load returns the default for it.
		Log.i(TAG, "[saveConfiguration] Saving configuration");
		SharedPreferences settings = this.context
				.getSharedPreferences(TABLE_NAME_CONFIGURATION, Context
						.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Requires the cache to be loaded or set first.
		editor.putString(KEY_USER, this.configuration.getUser());
		editor.putString(KEY_PASSWORD, this.configuration.getPassword());
		editor.putString(KEY_TOKEN, this.configuration.getToken());
		// The Integer getters are unboxed for putInt, so 42 is stored as the int 42 and read back
		// with getInt.
		editor.putInt(KEY_ID_USER, this.configuration.getIdUser());
		editor.putInt(KEY_MINUTES_BEFORE_SESSION, this.configuration
				.getMinutesBeforeSession());
		editor.putInt(KEY_MINUTES_AFTER_SESSION, this.configuration
				.getMinutesAfterSession());
		editor.putString(KEY_VENUE, this.configuration.getVenue());
		editor.putString(KEY_ACCESS_GATE, this.configuration.getAccessGate());
		editor.putBoolean(KEY_SOUND, this.configuration.hasSound());
		editor.putBoolean(KEY_EXTRA_INFO, this.configuration.hasExtraInfo());
		editor.putBoolean(KEY_EXIT, this.configuration.getExit());
		editor.putString(KEY_URL, this.configuration.getUrl());
		editor.putInt(KEY_DAYS_KEEP_LOCAL_DATA, this.configuration
				.getDaysKeepLocalData());
		editor.putBoolean(KEY_ONLINE_VALIDATION, this.configuration
				.getOnlineValidation());
		editor.putBoolean(KEY_DEVELOPMENT, this.configuration
				.getDevelopment());
		editor.putBoolean(KEY_VALIDATE_TICKETS, this.configuration
				.getValidateTickets());
		editor.putBoolean(KEY_VALIDATE_VOUCHERS, this.configuration
				.getValidateVouchers());
		editor.putBoolean(KEY_CAMERA_ACTIVE, this.configuration
				.getCameraActive());
		editor.putBoolean(KEY_AUTOFOCUS, this.configuration
				.getAutofocus());
		editor.putBoolean(KEY_FLASH, this.configuration
				.getFlash());
		editor.putBoolean(KEY_MANUAL_INPUT, this.configuration
				.getManualInput());
		editor.putBoolean(KEY_WEBSERVICE_ACTIVE, this.configuration
				.getWebserviceActive());
		editor.putString(KEY_WEBSERVICE_URL, this.configuration
				.getWebserviceUrl());
		editor.putString(KEY_WEBSERVICE_NAME, this.configuration
				.getWebserviceName());

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later read in the same process sees the new values even before the write finishes.
		editor.apply();
	}

	/**
	 * Saves configuration on database. <br>
	 * This method is <B>synchronized</B>.
	 * 
	 * @deprecated Replaced by SharedPreferences
	 */
	@Deprecated
	public synchronized void saveConfigurationInDb() {
		// Rebuilds the table from the cache: every row is deleted, then one row is inserted for
		// each non-null field, so a field that is null now leaves no row and reads back as its
		// default.
		Log.i(TAG, "[saveConfiguration] Saving configuration");
		// getWritableDatabase on the shared helper can create or upgrade the database the first
		// time it is opened.
		DatabaseManager dbManager = DatabaseManager.getInstance(this.context);

		SQLiteDatabase db = dbManager.getWritableDatabase();
		// The key column is the primary key, so clearing the table first keeps the inserts below
		// from conflicting with existing rows.
		db.execSQL("delete from " + TABLE_NAME_CONFIGURATION);
		if (this.configuration.getUser() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_USER);
			values.put(COLUMN_VALUE, this.configuration.getUser());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getPassword() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_PASSWORD);
			values.put(COLUMN_VALUE, this.configuration.getPassword());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getToken() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_TOKEN);
			values.put(COLUMN_VALUE, this.configuration.getToken());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getIdUser() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_ID_USER);
			// Numbers are stored as decimal text, for example 42 becomes "42", which
			// Integer.valueOf in getConfigurationFromDb turns back into 42.
			values.put(COLUMN_VALUE, configuration.getIdUser().toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getMinutesBeforeSession() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_MINUTES_BEFORE_SESSION);
			values.put(COLUMN_VALUE, configuration.getMinutesBeforeSession()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getMinutesAfterSession() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_MINUTES_AFTER_SESSION);
			values.put(COLUMN_VALUE, configuration.getMinutesAfterSession()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getVenue() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_VENUE);
			values.put(COLUMN_VALUE, this.configuration.getVenue());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getAccessGate() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_ACCESS_GATE);
			values.put(COLUMN_VALUE, this.configuration.getAccessGate());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.hasSound() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_SOUND);
			// Booleans are stored as "true" or "false", the only forms Boolean.valueOf reads back
			// unchanged.
			values.put(COLUMN_VALUE, this.configuration.hasSound().toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.hasExtraInfo() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_EXTRA_INFO);
			values.put(COLUMN_VALUE, this.configuration.hasExtraInfo()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getExit() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_EXIT);
			values.put(COLUMN_VALUE, this.configuration.getExit()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getUrl() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_URL);
			values.put(COLUMN_VALUE, this.configuration.getUrl());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getDaysKeepLocalData() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_DAYS_KEEP_LOCAL_DATA);
			values.put(COLUMN_VALUE, this.configuration.getDaysKeepLocalData
					().toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getOnlineValidation() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_ONLINE_VALIDATION);
			values.put(COLUMN_VALUE, this.configuration.getOnlineValidation()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getDevelopment() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_DEVELOPMENT);
			values.put(COLUMN_VALUE, this.configuration.getDevelopment()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getValidateTickets() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_VALIDATE_TICKETS);
			values.put(COLUMN_VALUE, this.configuration.getValidateTickets()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getValidateVouchers() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_VALIDATE_VOUCHERS);
			values.put(COLUMN_VALUE, this.configuration.getValidateVouchers()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getCameraActive() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_CAMERA_ACTIVE);
			values.put(COLUMN_VALUE, this.configuration.getCameraActive()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getAutofocus() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_AUTOFOCUS);
			values.put(COLUMN_VALUE, this.configuration.getAutofocus()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getFlash() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_FLASH);
			values.put(COLUMN_VALUE, this.configuration.getFlash()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getManualInput() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_MANUAL_INPUT);
			values.put(COLUMN_VALUE, this.configuration.getManualInput()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getWebserviceActive() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_WEBSERVICE_ACTIVE);
			values.put(COLUMN_VALUE, this.configuration.getWebserviceActive()
					.toString());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getWebserviceUrl() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_WEBSERVICE_URL);
			values.put(COLUMN_VALUE, this.configuration.getWebserviceUrl());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		if (this.configuration.getWebserviceName() != null) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_KEY, KEY_WEBSERVICE_NAME);
			values.put(COLUMN_VALUE, this.configuration.getWebserviceName());
			db.insert(TABLE_NAME_CONFIGURATION, null, values);
		}
		Log.i(TAG, "[saveConfiguration] Saving configuration finish");
	}

}
