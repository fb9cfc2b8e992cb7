/*
 * Validates scanned access codes and keeps accepted ones in a local SQLite table, which it also
 * reads, flags as uploaded and purges. One shared instance holds the application context and an
 * in-memory list of the latest results. Validation parses the code and asks the remote service
 * when online validation and server access are both on. Otherwise, outside exit mode, it runs
 * local checks: the recent list, ticket type, venue, session time window and a prior database
 * record. A final valid result outside exit mode is saved and counted in statistics, and every
 * result joins the recent list.
 */
package es.caldevel.controlacceso.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.Configuration;
import es.caldevel.controlacceso.util.BarcodeApiClient;
import es.caldevel.controlacceso.util.BarcodeUtil;
import es.caldevel.controlacceso.util.NetworkUtil;
import es.caldevel.data.Barcode;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public class BarcodeDAO {

    static final String TABLE_NAME_BARCODES = "barcodes";
    static final String COLUMN_BARCODE = "barcode";
    static final String COLUMN_VENUE = "venue";
    static final String COLUMN_DATE_SESSION = "date_session";
    static final String COLUMN_ID_VENTA = "id_venta";
    static final String COLUMN_N_SEQ = "n_seq";
    static final String COLUMN_ES_ENTRADA = "es_entrada";
    static final String COLUMN_DATE_ACCESS = "date_access";
    static final String COLUMN_ID_USER = "id_user_access";
    static final String COLUMN_ACCESS_GATE = "access_gate";
    static final String COLUMN_OFFLINE = "offline";
    static final String COLUMN_UPLOADED = "flag_uploaded";
    static final String COLUMN_EXTRA_INFO = "extra_info";

    private static final String LOG_TAG = "BARCODE_DAO";
    /**
     * Caps lastValidatedBarcodes: when the eleventh result is added the oldest is dropped, so at
     * most ten stay in memory.
     */
    private static final int MAX_BARCODES = 10;
    /**
     * 24*60*60*1000 = 86,400,000; the L suffix makes the product a long, so multiplying by days in
     * cleanOldBarcodes cannot overflow int.
     */
    private static final long MILLISENCONDS_DAY = 24 * 60 * 60 * 1000L;
    private static final long MILLISENCONDS_MINUTE = 60 * 1000L;
    /**
     * Results in scan order, oldest first, shared by validateBarcode, getLastBarcode,
     * getLastBarcodeList and cleanAllBarcodes; it lives only in memory, so it is empty after a
     * restart.
     */
    private LinkedList<BarcodeData> lastValidatedBarcodes = new LinkedList<BarcodeData>();
    private static BarcodeDAO instance = null;

    private Context context;

    /**
     * Private, so instances come only from getInstance.
     */
    private BarcodeDAO(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context of the caller's context, at creation and on later calls.
     */
    public static BarcodeDAO getInstance(Context context) {
        if (instance == null) {
            instance = new BarcodeDAO(context.getApplicationContext());
        } else {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /**
     * Reads the online flag from the current configuration on each call; getOnlineValidation()
     * must be non-null, since booleanValue() on null throws NullPointerException.
     */
    public void validateBarcode(BarcodeData barcodeData) {
        validateBarcode(barcodeData, ConfigurationDAO.getInstance(context).getConfiguration().getOnlineValidation().booleanValue());
    }

    /**
     * Writes the outcome into barcodeData instead of returning it; after parsing, its validation
     * result must be non-null because later steps call equals on it.
     */
    private void validateBarcode(BarcodeData barcodeData, boolean online) {
        BarcodeUtil.parseBarcode(barcodeData);
        Configuration configuration = ConfigurationDAO.getInstance(context).getConfiguration();
        // Throws ClassCastException unless the app's application class is Palco4Application.
        Palco4Application application = (Palco4Application) context.getApplicationContext();
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        // Uploaded doubles as the marker that the server answered: it turns true only on a reply,
        // and the local checks below run only while it is false.
        barcodeData.setUploaded(false);

        // Online validation needs both the online setting and server access.
        if (online && application.getServerAccess()) {
            barcodeData.setOffline(Boolean.FALSE);
            Barcode sendBarcode = new Barcode();
            sendBarcode.setAccessDate(new DateTime(barcodeData.getValidationDate()));
            sendBarcode.setAccessGate(configuration.getAccessGate());
            sendBarcode.setBarcode(barcodeData.getBarcode());
            sendBarcode.setExit(configuration.getExit());
            BarcodeApiClient client = BarcodeApiClient.getInstance();
            // A null reply means no answer; any non-null reply decides the result on its own.
            Barcode returnBarcode = client.validate(sendBarcode);
            if (returnBarcode != null) {
                barcodeData.setUploaded(true);
                // The zone from the reply is kept as extra info and stored with the row if the
                // code ends up valid.
                barcodeData.setExtraInfo(returnBarcode.getZone());
                if (returnBarcode.getStatus() == Barcode.NEW) {
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_VALID);
                } else if (returnBarcode.getStatus() == Barcode.USED) {
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_USED);
                } else if (returnBarcode.getStatus() == Barcode.UNAUTHORIZED) {
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_UNAUTHORIZED);
                } else {
                    barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_INVALID_SESSION); //Error validando en servidor remoto
                }
            } else {
                // With no server reply the parse result stands and uploaded stays false, so the local
                // checks below decide the result instead.
                NetworkUtil.startConnectivityCheckerTask(context);
            }
        }

        //Si no se validado en el servidor, se valida localmente
        if (!barcodeData.getUploaded() && !configuration.getExit()) {
            // Marks the result as decided on the device; it is saved as 1 in the offline column.
            barcodeData.setOffline(Boolean.TRUE);
            // Only codes the parser accepted go through the checks; any other parse result is kept
            // as is.
            if (barcodeData.getValidationResult().equals(BarcodeData.BARCODE_RESULT_VALID)) {
                //Se fija la hora de validación
                barcodeData.setValidationDate(new Date());

                //Se valida que no sea un código que se ha validado antes
                BarcodeData previousBarcode = null;
                // Scans at most ten entries from the oldest and stops at the first match, so if a
                // code appears several times the oldest entry decides.
                for (BarcodeData b : lastValidatedBarcodes) {
                    if (b.getBarcode().equals(barcodeData.getBarcode())) {
                        previousBarcode = b;
                        break;
                    }
                }
                if (previousBarcode != null) {
                    // A repeat of a code accepted earlier becomes used, carrying the first
                    // acceptance time; a repeat of a rejected code copies that rejection without
                    // rerunning the checks.
                    if (previousBarcode.getValidationResult().equals(BarcodeData.BARCODE_RESULT_VALID)) {
                        barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_USED);
                        barcodeData.setPreviousValidationDate(previousBarcode.getValidationDate());
                    } else {
                        barcodeData.setValidationResult(previousBarcode.getValidationResult());
                    }
                } else { //No esta en la memoria de los ultimos códigos validados

                    boolean error = false;
                    //Se valida el tipo
                    if ((barcodeData.getEsEntrada() && !configuration.getValidateTickets()) || (!barcodeData.getEsEntrada() && !configuration.getValidateVouchers())) {
                        barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_WRONG_TYPE);
                        error = true;
                    }

                    //Se valida el recinto
                    if (!error && (configuration.getVenue() != null && !barcodeData.getVenue().equals(configuration.getVenue()))) {
                        // A venue mismatch is also reported as wrong type; a null configured venue
                        // skips this check.
                        barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_WRONG_TYPE);
                        error = true;
                    }

                    //en función del minutos preintroducidos se valida.
                    if (!error && ((configuration.getMinutesAfterSession() != null && configuration.getMinutesAfterSession() != -1) || (configuration.getMinutesBeforeSession() != null && configuration.getMinutesBeforeSession() != -1))) {
                        // Minutes until the session start, positive before it and negative after,
                        // truncated toward zero. Example: session at 20:00 and scan at 19:15 gives
                        // 45, which fails with 30 minutes allowed before; scan at 20:40 gives -40,
                        // and 40 fails with 30 minutes allowed after.
                        int minutesDiffSession = (int) ((barcodeData.getSessionDate().getTime() - System.currentTimeMillis()) / MILLISENCONDS_MINUTE);
                        if ((configuration.getMinutesAfterSession() != null && configuration.getMinutesAfterSession() != -1 && (-minutesDiffSession) > configuration.getMinutesAfterSession()) || (configuration.getMinutesBeforeSession() != null && configuration.getMinutesBeforeSession() != -1 && minutesDiffSession > configuration.getMinutesBeforeSession())) {
                            barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_INVALID_SESSION);
                            error = true;
                        }
                    }
                    if (!error) {
                        //Lo buscamos en la bd local
                        Date validationDate = getValidationDateBarcodeFromDb(db, barcodeData.getBarcode());
                        if (validationDate != null) {
                            barcodeData.setValidationResult(BarcodeData.BARCODE_RESULT_USED);
                            barcodeData.setPreviousValidationDate(validationDate);
                        }
                    }
                }
            }
        }

        // Only a final valid result is stored and counted, and never in exit mode; this covers
        // online results too, saved with uploaded true and offline false.
        if (barcodeData.getValidationResult().equals(BarcodeData.BARCODE_RESULT_VALID)) {
            if (!configuration.getExit()) {
                // The row is stamped with the configured user and gate before saving.
                barcodeData.setIdUser(configuration.getIdUser());
                barcodeData.setAccessGate(configuration.getAccessGate());
                saveBarcode(db, barcodeData);
                // Statistics are updated after the insert, once per stored code.
                StatisticsDAO.getInstance(context).updateStatistics(barcodeData);
            }
        }
        
        // Every outcome joins the list, rejected ones and server results included, so a rescan
        // that goes through the local checks is decided from memory.
        lastValidatedBarcodes.add(barcodeData);
        // Example: with ten entries, the next add makes eleven and the first one is removed,
        // leaving ten.
        if (lastValidatedBarcodes.size() > MAX_BARCODES) {
            lastValidatedBarcodes.removeFirst();
        }
        Log.d(LOG_TAG, "Barcode:" + barcodeData.getBarcode() + " Result:" + barcodeData.getValidationResult());
    }

    public BarcodeData getLastBarcode() {
        // The newest result is last; null when nothing has been validated since start or since the
        // last cleanAllBarcodes.
        return lastValidatedBarcodes.isEmpty() ? null : lastValidatedBarcodes.getLast();
    }

    public List<BarcodeData> getLastBarcodeList() {
        // Returns the live list itself, so changes made by a caller alter the memory used for
        // repeat detection.
        return lastValidatedBarcodes;
    }

    /**
     * Returns the access time, from epoch milliseconds, of a stored row for the code, or null when
     * none exists.
     */
    private Date getValidationDateBarcodeFromDb(SQLiteDatabase db, String barcode) {
        Date validationDate = null;
        String[] projection = {COLUMN_DATE_ACCESS};
        String selection = COLUMN_BARCODE + " = ?";
        String[] selectionArgs = {barcode};

        Cursor cursor = db.query(TABLE_NAME_BARCODES, projection, selection, selectionArgs, null, null, null);
        // With several rows only the first is read, and without ORDER BY which row comes first is
        // not fixed.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            validationDate = new Date(cursor.getLong(0));
        }
        cursor.close();
        return validationDate;
    }

    /**
     * Dates go in as epoch milliseconds and Boolean flags as 1 or 0, with null counted as 0.
     */
    private void saveBarcode(SQLiteDatabase db, BarcodeData barcodeData) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_BARCODE, barcodeData.getBarcode());
        values.put(COLUMN_VENUE, barcodeData.getVenue());
        values.put(COLUMN_DATE_SESSION, barcodeData.getSessionDate().getTime());
        values.put(COLUMN_ID_VENTA, barcodeData.getIdVenta());
        values.put(COLUMN_N_SEQ, barcodeData.getnSeq());
        values.put(COLUMN_ES_ENTRADA, barcodeData.getEsEntrada() != null && barcodeData.getEsEntrada() ? 1 : 0);
        values.put(COLUMN_DATE_ACCESS, barcodeData.getValidationDate().getTime());
        values.put(COLUMN_ID_USER, barcodeData.getIdUser());
        values.put(COLUMN_ACCESS_GATE, barcodeData.getAccessGate());
        values.put(COLUMN_OFFLINE, barcodeData.getOffline() != null && barcodeData.getOffline() ? 1 : 0);
        values.put(COLUMN_UPLOADED, barcodeData.getUploaded() != null && barcodeData.getUploaded() ? 1 : 0);
        values.put(COLUMN_EXTRA_INFO, barcodeData.getExtraInfo());
        db.insert(TABLE_NAME_BARCODES, null, values);
    }

    /**
     * Twelve columns whose order must match the bind positions in insertBarcodes.
     */
    private static final String INSERT_STATEMENT = "INSERT INTO " + TABLE_NAME_BARCODES + " (" + COLUMN_BARCODE + "," + COLUMN_VENUE + "," + COLUMN_DATE_SESSION + "," + COLUMN_ID_VENTA + "," + COLUMN_N_SEQ + "," + COLUMN_ES_ENTRADA + "," + COLUMN_DATE_ACCESS + "," + COLUMN_ID_USER + "," + COLUMN_ACCESS_GATE + "," + COLUMN_OFFLINE + "," + COLUMN_UPLOADED + "," + COLUMN_EXTRA_INFO + ")" + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Bulk insert that compiles the statement once and reruns it per code; every position is
     * rebound for each row, so no value carries into the next one.
     */
    void insertBarcodes(SQLiteDatabase db, ArrayList<BarcodeData> barcodes) {
        SQLiteStatement stmt = db.compileStatement(INSERT_STATEMENT);

        for (BarcodeData code : barcodes) {
            // SQLite parameters start at 1, and p restarts for each row.
            int p = 1;
            // bindString throws IllegalArgumentException on null, so barcode, venue and access
            // gate must be set; only extra info may be null.
            stmt.bindString(p++, code.getBarcode());
            stmt.bindString(p++, code.getVenue());
            stmt.bindLong(p++, code.getSessionDate().getTime());
            stmt.bindLong(p++, code.getIdVenta());
            stmt.bindLong(p++, code.getnSeq());
            stmt.bindLong(p++, code.getEsEntrada() != null && code.getEsEntrada() ? 1 : 0);
            stmt.bindLong(p++, code.getValidationDate().getTime());
            stmt.bindLong(p++, code.getIdUser());
            stmt.bindString(p++, code.getAccessGate());
            stmt.bindLong(p++, code.getOffline() != null && code.getOffline() ? 1 : 0);
            stmt.bindLong(p++, code.getUploaded() != null && code.getUploaded() ? 1 : 0);
            if (code.getExtraInfo() != null) {
                stmt.bindString(p++, code.getExtraInfo());
            } else {
                stmt.bindNull(p++);
            }
            stmt.executeInsert();
        }
        stmt.close();
    }

    /**
     * Deletes every row, then VACUUM shrinks the database file; clearing the in-memory list means
     * no earlier scan counts as a repeat, and statistics are reloaded.
     */
    public void cleanAllBarcodes() {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        db.execSQL("delete from " + TABLE_NAME_BARCODES);
        db.execSQL("vacuum");
        lastValidatedBarcodes.clear();
        StatisticsDAO.getInstance(context).reload();
    }

    public void cleanOldBarcodes() {
        Configuration configuration = ConfigurationDAO.getInstance(context).getConfiguration();
        // Purging is off when there is no configuration or the days to keep is null, zero or
        // negative.
        if (configuration == null || configuration.getDaysKeepLocalData() == null || configuration.getDaysKeepLocalData() <= 0)
            return;

        // Example: keeping 7 days gives now minus 604,800,000 ms; Integer days times a long stays
        // a long.
        long minDate = System.currentTimeMillis() - (configuration.getDaysKeepLocalData() * MILLISENCONDS_DAY);

        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        // Rows are dropped by session date, not access date, so a code for an old session goes
        // even if it was scanned recently; minDate is written into the SQL as digits.
        db.execSQL("delete from " + TABLE_NAME_BARCODES + " WHERE " + COLUMN_DATE_SESSION + " < " + minDate);
        db.execSQL("vacuum");
    }

    public void updateBarcodesSetUploaded(ArrayList<BarcodeData> validatedBarcodes) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        // Marks every row with that barcode, one update per list entry, reusing one compiled
        // statement.
        SQLiteStatement statement = db.compileStatement("UPDATE " + TABLE_NAME_BARCODES + " SET " + COLUMN_UPLOADED + " = 1 WHERE " + COLUMN_BARCODE + " = ?;");

        for (BarcodeData data : validatedBarcodes) {
            statement.bindString(1, data.getBarcode());
            statement.executeUpdateDelete();
        }
        statement.close();
    }

    /**
     * A null where returns every row; whereArgs fill its ? placeholders in order.
     */
    public ArrayList<BarcodeData> getBarcodes(SQLiteDatabase db, String where, String[] whereArgs) {
        ArrayList<BarcodeData> barcodes = new ArrayList<BarcodeData>();
        Cursor cursor = db.query(TABLE_NAME_BARCODES, null, where, whereArgs, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                BarcodeData current = new BarcodeData();
                // Columns are looked up by name, so the result does not depend on the table's
                // column order.
                current.setBarcode(cursor.getString(cursor.getColumnIndex(COLUMN_BARCODE)));
                current.setVenue(cursor.getString(cursor.getColumnIndex(COLUMN_VENUE)));
                current.setSessionDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_SESSION))));
                current.setIdVenta(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_VENTA)));
                current.setnSeq(cursor.getInt(cursor.getColumnIndex(COLUMN_N_SEQ)));
                current.setEsEntrada(cursor.getInt(cursor.getColumnIndex(COLUMN_ES_ENTRADA)) == 1);
                current.setValidationDate(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_ACCESS))));
                current.setIdUser(cursor.getInt(cursor.getColumnIndex(COLUMN_ID_USER)));
                // The gate is read as an integer and turned back into text, so it comes back in
                // numeric form.
                current.setAccessGate(String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_ACCESS_GATE))));
                current.setOffline(cursor.getInt(cursor.getColumnIndex(COLUMN_OFFLINE)) == 1);
                current.setUploaded(cursor.getInt(cursor.getColumnIndex(COLUMN_UPLOADED)) == 1);
                // A NULL extra info stays null.
                current.setExtraInfo(cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_INFO)));
                barcodes.add(current);
                Log.i(LOG_TAG, current.getBarcode());
                cursor.moveToNext();
            }
        }
        cursor.close();

        return barcodes;
    }

    /**
     * Returns the first matching row, or null when the code is not stored.
     */
    public BarcodeData getBarcode(String code) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        String whereClause = COLUMN_BARCODE + " = ?";
        String[] whereArgs = {code};
        ArrayList<BarcodeData> results = getBarcodes(db, whereClause, whereArgs);
        return results != null && results.size() > 0 ? results.get(0) : null;
    }

    /**
     * Rows with flag 0 are those still to upload; updateBarcodesSetUploaded sets the flag to 1.
     */
    public ArrayList<BarcodeData> getNotUploadedBarcodes() {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        String whereClause = COLUMN_UPLOADED + " = 0";
        return getBarcodes(db, whereClause, null);
    }

    public BarcodeData[] getBarcodesBySessionId(int idSession) {
        SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
        String whereClause = "";
        // The empty where clause adds no filter, so every stored row is returned as an array.
        return getBarcodes(db, whereClause, null).toArray(new BarcodeData[0]);
    }

}
