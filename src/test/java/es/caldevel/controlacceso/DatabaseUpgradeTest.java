/*
 * Writes a version 1 barcode.db by hand, with settings in a configuration table and one stored
 * barcode, then starts the application on it. It then checks the move to version 2. The settings
 * must end up in the configuration shared preferences with their proper types, the barcode must be
 * readable through BarcodeDAO, the statistics list must show its session, and the file must report
 * version 2.
 */
package es.caldevel.controlacceso;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.dao.BarcodeDAO;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static es.caldevel.controlacceso.TestSupport.code;
import static es.caldevel.controlacceso.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void versionOneKeepsItsSettingsAndBarcodes() throws Exception {
        Palco4Application app = (Palco4Application) RuntimeEnvironment.getApplication();
        TestSupport.reset();
        File file = app.getDatabasePath("barcode.db");
        // The file must exist after reset for the delete to succeed. After that, the test writes
        // the database's whole contents itself.
        assertTrue(file.delete());
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE configuration (key TEXT PRIMARY KEY, value TEXT)");
        v1.execSQL("CREATE TABLE barcodes (barcode TEXT PRIMARY KEY, venue TEXT, date_session INTEGER,"
                + " id_venta INTEGER, n_seq INTEGER, es_entrada INTEGER, date_access INTEGER, id_user_access INTEGER,"
                + " access_gate INTEGER, offline INTEGER, flag_uploaded INTEGER, extra_info TEXT)");
        v1.execSQL("INSERT INTO configuration VALUES (?, ?)", new Object[]{"venue", "TEA"});
        v1.execSQL("INSERT INTO configuration VALUES (?, ?)", new Object[]{"days_local_data", "30"});
        v1.execSQL("INSERT INTO configuration VALUES (?, ?)", new Object[]{"validate_vouchers", "true"});
        String ticket = code("TEA", inMinutes(60), 1, 1, true);
        // Columns in order: the code, venue, session time one hour ahead, sale 1, sequence 1,
        // ticket flag 1, access time now, user 5, gate 2 stored as an integer, offline 1, not
        // uploaded, and no extra info.
        v1.execSQL("INSERT INTO barcodes VALUES (?, 'TEA', ?, 1, 1, 1, ?, 5, 2, 1, 0, NULL)",
                new Object[]{ticket, inMinutes(60).getTime(), System.currentTimeMillis()});
        // Stores 1 as the file's SQLite user_version. The final assertion expects this number to
        // have become 2 after the app opens the file.
        v1.setVersion(1);
        v1.close();

        // La app arranca sobre la base de datos de la versión 1.
        app.onCreate();
        MainActivity main = TestSupport.launch().get();

        // The values are read with typed getters, 30 as an int and true as a boolean, although
        // version 1 kept all of them as text.
        assertEquals("TEA", main.getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("venue", null));
        assertEquals(30, main.getSharedPreferences("configuration", Context.MODE_PRIVATE).getInt("days_local_data", 0));
        assertTrue(main.getSharedPreferences("configuration", Context.MODE_PRIVATE).getBoolean("validate_vouchers", false));
        // The gate written as the integer 2 comes back as the string "2".
        assertEquals("2", BarcodeDAO.getInstance(main).getBarcode(ticket).getAccessGate());
        // Exactly one statistics row is expected, for the single stored barcode's session.
        assertEquals(1, ((ListView) main.findViewById(R.id.lv_statistics)).getAdapter().getCount());
        SQLiteDatabase v2 = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, v2.getVersion());
        v2.close();
    }
}
