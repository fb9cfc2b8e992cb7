/*
 * Robolectric tests of the settings screen and what it changes elsewhere. Values set on
 * ConfigurationDAO's Configuration are saved, then checked on the main screen and in
 * ConfigurationActivity. Edits in the form are saved to the "configuration" shared preferences,
 * and the main screen is checked again after TestSupport.back. Other tests cover the save checks
 * and cancel, the clean-local-data button, and removal of old codes when the application's
 * onCreate runs again.
 */
package es.caldevel.controlacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import es.caldevel.controlacceso.activities.ConfigurationActivity;
import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static es.caldevel.controlacceso.TestSupport.code;
import static es.caldevel.controlacceso.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Reads the preferences file directly, so the assertions see what was written rather than the
     * Configuration object ConfigurationDAO holds.
     */
    private static SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("configuration", Context.MODE_PRIVATE);
    }

    /**
     * CompoundButton covers both the switches and the check boxes of the form, so one helper reads
     * either kind by id.
     */
    private static boolean checked(ConfigurationActivity settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    private static void check(ConfigurationActivity settings, int id, boolean on) {
        ((CompoundButton) settings.findViewById(id)).setChecked(on);
    }

    private static void setText(ConfigurationActivity settings, int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    /**
     * Returns View.VISIBLE, INVISIBLE or GONE for a view on the main screen.
     */
    private static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void settingsLoadSaveAndTheMainScreenFollows() {
        // The settings are changed on the DAO's Configuration and saved before launch, so the main
        // screen starts with them.
        Configuration before = ConfigurationDAO.getInstance(RuntimeEnvironment.getApplication()).getConfiguration();
        before.setAccessGate("7");
        before.setSound(false);
        before.setExtraInfo(true);
        before.setExit(true);
        before.setVenue("TEA");
        before.setValidateVouchers(true);
        before.setMinutesBeforeSession(120);
        before.setDaysKeepLocalData(5);
        before.setCameraActive(false);
        before.setFlash(true);
        before.setManualInput(false);
        ConfigurationDAO.getInstance(RuntimeEnvironment.getApplication()).saveConfiguration();
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        // With extra info and exit on and camera and manual input off, the extra info and exit
        // indicator show while the scan button and typed-code row are hidden.
        assertEquals(View.VISIBLE, shown(main, R.id.scan_result_extra_info));
        assertEquals(View.GONE, shown(main, R.id.row_scan_text));
        assertEquals(View.GONE, shown(main, R.id.btn_scan));
        assertEquals(View.VISIBLE, shown(main, R.id.tv_indicador_salida));

        ConfigurationActivity settings = TestSupport.openSettings(controller);
        assertEquals("7", ((TextView) settings.findViewById(R.id.t_access_gate)).getText().toString());
        assertFalse(checked(settings, R.id.sw_sonido));
        assertTrue(checked(settings, R.id.sw_mostrar_zona));
        assertTrue(checked(settings, R.id.sw_salida));
        // The saved venue both ticks ch_venue and fills t_venue.
        assertTrue(checked(settings, R.id.ch_venue));
        assertEquals("TEA", ((TextView) settings.findViewById(R.id.t_venue)).getText().toString());
        // ch_validate_tickets loads checked, though no setter for it was called above.
        assertTrue(checked(settings, R.id.ch_validate_tickets));
        assertTrue(checked(settings, R.id.ch_validate_vouchers));
        // 120 minutes before the session ticks ch_date_before and selects spinner position 6. With
        // no after value set, ch_date_after loads unticked.
        assertTrue(checked(settings, R.id.ch_date_before));
        assertEquals(6, ((Spinner) settings.findViewById(R.id.spinner_date_before)).getSelectedItemPosition());
        assertFalse(checked(settings, R.id.ch_date_after));
        assertEquals("5", ((TextView) settings.findViewById(R.id.t_days_clean_local_db)).getText().toString());
        assertFalse(checked(settings, R.id.sw_camera));
        assertFalse(checked(settings, R.id.ch_autofocus));
        assertTrue(checked(settings, R.id.ch_flash));
        // ch_flash keeps its saved tick but is disabled in this state, where the camera switch is
        // off.
        assertFalse(settings.findViewById(R.id.ch_flash).isEnabled());
        assertFalse(checked(settings, R.id.ch_manual_activation));
        assertFalse(checked(settings, R.id.ch_online_validation));

        setText(settings, R.id.t_access_gate, "9");
        check(settings, R.id.sw_sonido, true);
        check(settings, R.id.sw_mostrar_zona, false);
        check(settings, R.id.sw_salida, false);
        check(settings, R.id.ch_venue, false);
        check(settings, R.id.ch_validate_vouchers, false);
        check(settings, R.id.ch_date_before, false);
        check(settings, R.id.ch_date_after, true);
        ((Spinner) settings.findViewById(R.id.spinner_date_after)).setSelection(5);
        setText(settings, R.id.t_days_clean_local_db, "30");
        check(settings, R.id.sw_camera, true);
        check(settings, R.id.ch_autofocus, true);
        check(settings, R.id.ch_flash, false);
        check(settings, R.id.ch_manual_activation, true);
        // Every check passes with these values, so save finishes the activity and writes the
        // preferences read below.
        settings.findViewById(R.id.btn_save).performClick();

        assertTrue(settings.isFinishing());
        SharedPreferences saved = saved();
        assertEquals("9", saved.getString("access_gate", null));
        assertTrue(saved.getBoolean("sound", false));
        assertFalse(saved.getBoolean("extra_info", true));
        assertFalse(saved.getBoolean("exit", true));
        // With ch_venue off, no venue string is left in the file.
        assertNull(saved.getString("venue", null));
        assertTrue(saved.getBoolean("validate_tickets", false));
        assertFalse(saved.getBoolean("validate_vouchers", true));
        // The default 0 would come back if the key were absent; -1 shows that unticking
        // ch_date_before stores -1 in min_before_session.
        assertEquals(-1, saved.getInt("min_before_session", 0));
        assertEquals(60, saved.getInt("min_after_session", 0));
        assertEquals(30, saved.getInt("days_local_data", 0));
        assertTrue(saved.getBoolean("camera_active", false));
        assertTrue(saved.getBoolean("autofocus", false));
        assertFalse(saved.getBoolean("flash", true));
        assertTrue(saved.getBoolean("manual_input", false));

        // Back on the main screen, each of the four views has flipped to follow the new settings.
        TestSupport.back(controller, settings);
        assertEquals(View.GONE, shown(main, R.id.scan_result_extra_info));
        assertEquals(View.VISIBLE, shown(main, R.id.row_scan_text));
        assertEquals(View.VISIBLE, shown(main, R.id.btn_scan));
        assertEquals(View.GONE, shown(main, R.id.tv_indicador_salida));
    }

    @Test
    public void eachCheckBlocksTheSaveAndCancelSavesNothing() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        ConfigurationActivity settings = TestSupport.openSettings(controller);
        EditText days = settings.findViewById(R.id.t_days_clean_local_db);
        // 0, 100 and an empty field are each refused, setting error_days_clean_db on the field and
        // keeping the activity open; 8 here and 30 in the test above pass.
        for (String wrong : new String[]{"0", "100", ""}) {
            setText(settings, R.id.t_days_clean_local_db, wrong);
            settings.findViewById(R.id.btn_save).performClick();
            assertEquals(settings.getString(R.string.error_days_clean_db), days.getError().toString());
            assertFalse(settings.isFinishing());
        }
        setText(settings, R.id.t_days_clean_local_db, "8");

        // Turning ticket validation off also blocks the save, with error_validate_vouchers set on
        // the ticket check box.
        check(settings, R.id.ch_validate_tickets, false);
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.error_validate_vouchers),
                ((CheckBox) settings.findViewById(R.id.ch_validate_tickets)).getError().toString());
        assertFalse(settings.isFinishing());
        check(settings, R.id.ch_validate_tickets, true);

        // With ch_venue ticked and t_venue as it loads here, the save is refused with
        // error_empty_venue.
        check(settings, R.id.ch_venue, true);
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals(settings.getString(R.string.error_empty_venue),
                ((EditText) settings.findViewById(R.id.t_venue)).getError().toString());
        assertFalse(settings.isFinishing());
        // None of the refused saves wrote anything, and cancel leaves the preferences file empty
        // as well.
        assertTrue(saved().getAll().isEmpty());

        settings.findViewById(R.id.btn_cancel).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(saved().getAll().isEmpty());
    }

    @Test
    public void cleanLocalDataEmptiesBarcodesAndStatistics() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        String ticket = code("TEA", inMinutes(60), 1, 1, true);
        // One code is typed, and a settings round trip with cancel brings the main screen back.
        // After that, its statistics list has one row.
        TestSupport.type(main, ticket);
        ConfigurationActivity settings = TestSupport.openSettings(controller);
        settings.findViewById(R.id.btn_cancel).performClick();
        TestSupport.back(controller, settings);
        ListView statistics = main.findViewById(R.id.lv_statistics);
        assertEquals(1, statistics.getAdapter().getCount());

        settings = TestSupport.openSettings(controller);
        settings.findViewById(R.id.btn_clean_local_db).performClick();
        // The clean button asks for confirmation. The positive button starts the clean-up, and
        // idling the looper runs the queued work before the checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.btn_cancel).performClick();
        TestSupport.back(controller, settings);

        // The ticket is gone from BarcodeDAO, and the same list's adapter now has no rows.
        assertNull(BarcodeDAO.getInstance(main).getBarcode(ticket));
        assertEquals(0, statistics.getAdapter().getCount());
    }

    @Test
    public void oldCodesAreRemovedWhenTheAppStarts() throws Exception {
        MainActivity main = TestSupport.launch().get();
        // inMinutes takes minutes, so -10*24*60 is ten days ago and -6*24*60 six days ago. The two
        // codes fall on either side of the keep period.
        String old = code("TEA", inMinutes(-10 * 24 * 60), 1, 1, true);
        String recent = code("TEA", inMinutes(-6 * 24 * 60), 2, 1, true);
        TestSupport.type(main, old);
        TestSupport.type(main, recent);
        assertNotNull(BarcodeDAO.getInstance(main).getBarcode(old));

        // La app arranca de nuevo: se conservan los 8 días de la configuración.
        TestSupport.reset();
        ((Palco4Application) RuntimeEnvironment.getApplication()).onCreate();

        // Calling the application's onCreate after reset runs its start-up removal, which drops
        // the ten-day-old code and keeps the six-day-old one.
        assertNull(BarcodeDAO.getInstance(main).getBarcode(old));
        assertNotNull(BarcodeDAO.getInstance(main).getBarcode(recent));
    }
}
