/*
 * Tests barcode validation with Robolectric. One test drives the main screen (typing, the button
 * and the Enter key) and checks what it shows, plays and stores. The others call
 * BarcodeDAO.validateBarcode directly through the validate helper. They change the shared
 * Configuration between calls to exercise the type, venue, time-window and exit rules. All codes
 * are built by TestSupport.code, so only the venue, session time, sale, sequence and
 * ticket/voucher flag vary.
 */
package es.caldevel.controlacceso;

import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.dao.StatisticsDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.Configuration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static es.caldevel.controlacceso.TestSupport.code;
import static es.caldevel.controlacceso.TestSupport.inMinutes;
import static es.caldevel.controlacceso.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    @After
    public void tearDown() throws Exception {
        // Without this, a test would keep the DAO singletons and the open database of the one
        // before it.
        TestSupport.reset();
    }

    @Test
    public void typedCodeIsValidatedShownStoredAndCounted() {
        MainActivity main = TestSupport.launch().get();
        // A ticket (the last argument is true) for the TEA venue, for a session that starts in 60
        // minutes, with sale 1234 and sequence 1.
        String ticket = code("TEA", inMinutes(60), 1234, 1, true);

        // type waits for the background validation and the main-thread work it posts, so the
        // screen already shows the result here.
        TestSupport.type(main, ticket);

        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
        assertEquals(ticket, text(main, R.id.scan_result_barcode));
        assertEquals(main.getResources().getColor(R.color.result_ok),
                ((ColorDrawable) main.findViewById(R.id.scan_result).getBackground()).getColor());
        ImageView icon = main.findViewById(R.id.scan_result_icon);
        assertEquals(R.drawable.ic_ok2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The sound pool is read by its field name from the activity, then checked through its
        // Robolectric shadow.
        SoundPool sounds = ReflectionHelpers.getField(main, "soundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep));
        assertNotNull(BarcodeDAO.getInstance(main).getBarcode(ticket));
        // The first statistics row counts the one ticket accepted so far.
        assertEquals(1, StatisticsDAO.getInstance(main).getStatistics().get(0).getNumTickets());

        // Enter en el campo: el mismo código ya está usado.
        EditText field = main.findViewById(R.id.barcode);
        field.setText(ticket);
        // IME_NULL stands for a plain Enter key. It must submit the field just like the validate
        // button does.
        field.onEditorAction(EditorInfo.IME_NULL);
        // onEditorAction does not wait for the validation task, unlike type, so the wait is done
        // here.
        TestSupport.waitForTasks();
        assertEquals(main.getString(R.string.result_used), text(main, R.id.scan_result_status));
        assertEquals(R.drawable.ic_error2, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.error));

        // Sin texto no se valida nada.
        TestSupport.type(main, "");
        // The empty submission adds nothing, so the list still holds only the valid and the used
        // attempts.
        assertEquals(2, BarcodeDAO.getInstance(main).getLastBarcodeList().size());
    }

    /**
     * The tests change the object this returns and expect the next validate call to follow the
     * change.
     */
    private static Configuration configuration() {
        return ConfigurationDAO.getInstance(RuntimeEnvironment.getApplication()).getConfiguration();
    }

    /**
     * Validates synchronously, without the screen or AsyncTask: it stamps the current time as the
     * validation date and returns the result code set on the data.
     */
    private static int validate(String code) {
        BarcodeData data = new BarcodeData(code);
        data.setValidationDate(new java.util.Date());
        BarcodeDAO.getInstance(RuntimeEnvironment.getApplication()).validateBarcode(data);
        return data.getValidationResult();
    }

    @Test
    public void repeatIsUsedFromMemoryAndFromTheDatabase() {
        String ticket = code("TEA", inMinutes(60), 1, 1, true);
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(ticket));
        // The second validation of the same code, right after the first, is reported as used.
        assertEquals(BarcodeData.BARCODE_RESULT_USED, validate(ticket));
        // Diez códigos más lo sacan de la memoria: lo encuentra la base de datos.
        for (int i = 2; i <= 11; i++) {
            validate(code("TEA", inMinutes(60), i, 1, true));
        }
        // After ten other sales the first code is still reported as used, now through the stored
        // record.
        assertEquals(BarcodeData.BARCODE_RESULT_USED, validate(ticket));
        assertEquals(1, StatisticsDAO.getInstance(RuntimeEnvironment.getApplication()).getStatistics().size());
        // All twelve codes share one session and give one statistics row. It counts the 11 valid
        // tickets, and the repeated validations add nothing.
        assertEquals(11, StatisticsDAO.getInstance(RuntimeEnvironment.getApplication()).getStatistics().get(0).getNumTickets());
    }

    @Test
    public void ticketVoucherFilterAndVenueGiveWrongType() {
        // With the configuration unchanged, a voucher (flag false) is rejected as the wrong type.
        assertEquals(BarcodeData.BARCODE_RESULT_WRONG_TYPE, validate(code("TEA", inMinutes(60), 1, 1, false)));
        configuration().setValidateTickets(false);
        configuration().setValidateVouchers(true);
        // Once tickets are disabled and vouchers enabled, the filter flips: sale 2 (a ticket) is
        // rejected and sale 3 (a voucher) is accepted.
        assertEquals(BarcodeData.BARCODE_RESULT_WRONG_TYPE, validate(code("TEA", inMinutes(60), 2, 1, true)));
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(code("TEA", inMinutes(60), 3, 1, false)));
        configuration().setVenue("OTR");
        // Once the venue is OTR, a TEA voucher is the wrong type even though vouchers are enabled,
        // while the OTR one passes.
        assertEquals(BarcodeData.BARCODE_RESULT_WRONG_TYPE, validate(code("TEA", inMinutes(60), 4, 1, false)));
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(code("OTR", inMinutes(60), 5, 1, false)));
        // A rejected code is not stored.
        assertNull(BarcodeDAO.getInstance(RuntimeEnvironment.getApplication()).getBarcode(code("TEA", inMinutes(60), 4, 1, false)));
    }

    @Test
    public void sessionTimeWindowGivesInvalidSession() {
        configuration().setMinutesBeforeSession(60);
        // With a 60-minute limit before the session, a session 120 minutes away is too early,
        // while one 30 minutes away passes.
        assertEquals(BarcodeData.BARCODE_RESULT_INVALID_SESSION, validate(code("TEA", inMinutes(120), 1, 1, true)));
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(code("TEA", inMinutes(30), 2, 1, true)));
        configuration().setMinutesAfterSession(30);
        // With a 30-minute limit after the start, a session that began 60 minutes ago is refused,
        // while one that began 10 minutes ago passes.
        assertEquals(BarcodeData.BARCODE_RESULT_INVALID_SESSION, validate(code("TEA", inMinutes(-60), 3, 1, true)));
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(code("TEA", inMinutes(-10), 4, 1, true)));
    }

    @Test
    public void exitModeSkipsTheLocalChecksAndStoresNothing() {
        configuration().setExit(true);
        String voucher = code("TEA", inMinutes(60), 1, 1, false);
        // In exit mode a voucher passes even though the default configuration rejects vouchers,
        // and the same code passes twice, so neither the type check nor the repeat check applies.
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(voucher));
        assertEquals(BarcodeData.BARCODE_RESULT_VALID, validate(voucher));
        // The format check still applies in exit mode: "ABC" is not a well-formed code.
        assertEquals(BarcodeData.BARCODE_RESULT_WRONG_FORMAT, validate("ABC"));
        assertNull(BarcodeDAO.getInstance(RuntimeEnvironment.getApplication()).getBarcode(voucher));
    }
}
