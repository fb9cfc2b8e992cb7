package es.caldevel.controlacceso.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import es.caldevel.controlacceso.data.BarcodeData;

import java.util.ArrayList;

/**
 *
 * Class that manages the database
 */
public class DatabaseManager extends SQLiteOpenHelper {
		
	private static final String LOG_TAG = "DatabaseManager";
	private static final String DATABASE_NAME = "barcode.db";
	/**
	 * Raising this number triggers onUpgrade for existing installs, which drops and recreates
	 * every table.
	 */
	private static final int DATABASE_VERSION = 2;

	// Database creation sql statement
	private static final String CREATE_TABLE_CONFIGURATION = "CREATE TABLE " +
			ConfigurationDAO.TABLE_NAME_CONFIGURATION + " (" +
			ConfigurationDAO.COLUMN_KEY + " TEXT PRIMARY KEY," +
			ConfigurationDAO.COLUMN_VALUE + " TEXT);";
	private static final String DROP_TABLE_CONFIGURACION = "DROP TABLE IF EXISTS " +
			ConfigurationDAO.TABLE_NAME_CONFIGURATION;
	private static final String CREATE_TABLE_BARCODE = "CREATE TABLE barcodes (" +
			"barcode TEXT PRIMARY KEY," +
			"venue TEXT," +
			"date_session INTEGER," +
			"id_venta INTEGER," +
			"n_seq INTEGER," +
			"es_entrada INTEGER," +
			"date_access INTEGER," +
			"id_user_access INTEGER," +
			"access_gate INTEGER," +
			"offline INTEGER," +
			"flag_uploaded INTEGER," +
			"extra_info TEXT" +
			");";
	private static final String DROP_TABLE_BARCODE = "DROP TABLE IF EXISTS barcodes";

	private static DatabaseManager sInstance;

	private Context sContext;


	/**
	 * Returns an instance of DatabaseManager to create database or
	 * upgrade database from old version
	 * @param context The ApplicationContext
	 * @return The Current instance of DatabaseManager
	 */
	public static DatabaseManager getInstance(Context context) {
		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (null == sInstance) {
			// The application context is stored, so this singleton does not hold on to an
			// Activity.
			sInstance = new DatabaseManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Constructor of the database helper
	 * @param context The ApplicationContext
	 */
	private DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		sContext = context;
        Log.i(LOG_TAG, "Opening database");
	}


	@Override
	public void onCreate(SQLiteDatabase database) {
        Log.i(LOG_TAG, "[onCreate] Creating database");
		database.execSQL(CREATE_TABLE_BARCODE);
		database.execSQL(CREATE_TABLE_CONFIGURATION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// Downgrades skip this branch and the tables are left untouched.
		if (oldVersion < newVersion) {
			Log.i(LOG_TAG, "[onUpgrade] Upgrading database. " +
					"Version: " + oldVersion + "  to version: " + newVersion);

			// Get information from old database
			ConfigurationDAO configDAO = ConfigurationDAO.getInstance(sContext);
			BarcodeDAO barcodeDAO = BarcodeDAO.getInstance(sContext);
			// Both tables must be read before cleanDatabase drops them; afterwards the old rows
			// are gone.
			configDAO.setConfiguration(configDAO.getConfigurationFromDb(database));
			ArrayList<BarcodeData> barcodes = barcodeDAO.getBarcodes(database,
					null, null);

			// Clean database
			cleanDatabase(database);
			// Recreate database
			onCreate(database);

			// Insert information on new database
			configDAO.saveConfiguration();
			// Barcodes go into the freshly created table through the same handle, which is still
			// inside the upgrade transaction.
			barcodeDAO.insertBarcodes(database, barcodes);
		}

	}

	/** 
	 * Deletes database data and its tables in a synchronized way
	 * @param database Database on which cleaning should be performed
	 */
	private synchronized void cleanDatabase(SQLiteDatabase database) {
		Log.i(LOG_TAG, "[cleanDatabase] Cleaning database");
		database.execSQL(DROP_TABLE_BARCODE);
		database.execSQL(DROP_TABLE_CONFIGURACION);
	}

}
