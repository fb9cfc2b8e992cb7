/*
 * Robolectric tests of the per-session statistics. The first test turns on voucher validation
 * through the settings screen and types four codes on the main screen. It then checks the list
 * rows after the main screen returns from settings. The second validates codes straight through
 * BarcodeDAO, then, after TestSupport.reset, reads StatisticsDAO and checks the grouping by
 * session date. In both tests, a true last argument to TestSupport.code gives a ticket and false
 * gives a voucher.
 */
package es.caldevel.controlacceso;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import es.caldevel.controlacceso.activities.ConfigurationActivity;
import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.dao.StatisticsDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.StatisticsData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static es.caldevel.controlacceso.TestSupport.code;
import static es.caldevel.controlacceso.TestSupport.inMinutes;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds the row view for a position through the adapter and reads one TextView, so any row
     * can be checked without laying out or scrolling the list.
     */
    private static String row(Activity main, int position, int id) {
        ListView list = main.findViewById(R.id.lv_statistics);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsOneRowPerSessionWhenItComesBack() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        ConfigurationActivity settings = TestSupport.openSettings(controller);
        ((CheckBox) settings.findViewById(R.id.ch_validate_vouchers)).setChecked(true);
        settings.findViewById(R.id.btn_save).performClick();
        TestSupport.back(controller, settings);

        // The sessions are one hour and 24 hours from now, which gives two separate sessions.
        Date today = inMinutes(60);
        Date tomorrow = inMinutes(24 * 60);
        // Codes 1 to 3 share today's session, and code 3 has the flag false, so row 0 counts two
        // tickets and one voucher; code 4 alone makes row 1.
        TestSupport.type(main, code("TEA", today, 1, 1, true));
        TestSupport.type(main, code("TEA", today, 2, 1, true));
        TestSupport.type(main, code("TEA", today, 3, 1, false));
        TestSupport.type(main, code("TEA", tomorrow, 4, 1, true));
        // The rows are checked after this return from settings to the main screen.
        settings = TestSupport.openSettings(controller);
        settings.findViewById(R.id.btn_cancel).performClick();
        TestSupport.back(controller, settings);

        ListView list = main.findViewById(R.id.lv_statistics);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Entradas: 2", row(main, 0, R.id.stat_tickets));
        assertEquals("Bonos: 1", row(main, 0, R.id.stat_vouchers));
        // stat_hour shows the session time as HH:mm, formatted here with the default time zone and
        // locale for comparison.
        assertEquals(new SimpleDateFormat("HH:mm").format(today), row(main, 0, R.id.stat_hour));
        assertEquals("Entradas: 1", row(main, 1, R.id.stat_tickets));
        assertEquals("Bonos: 0", row(main, 1, R.id.stat_vouchers));
    }

    @Test
    public void storedCodesAreGroupedPerSessionDateNewestFirst() throws Exception {
        BarcodeDAO dao = BarcodeDAO.getInstance(RuntimeEnvironment.getApplication());
        // Voucher validation is set on the DAO's Configuration, without saving, before the codes
        // are validated.
        ConfigurationDAO.getInstance(RuntimeEnvironment.getApplication())
                .getConfiguration().setValidateVouchers(true);
        Date first = inMinutes(-120);
        Date second = inMinutes(600);
        // Three codes share the session two hours ago, one as a ticket and two as vouchers; the
        // fourth is a ticket for a session ten hours ahead.
        for (String code : new String[]{code("TEA", first, 1, 1, false), code("TEA", second, 2, 1, true),
                code("TEA", first, 3, 1, true), code("TEA", first, 4, 1, false)}) {
            BarcodeData data = new BarcodeData(code);
            // Each code gets a validation time of now before validateBarcode stores it.
            data.setValidationDate(new Date());
            dao.validateBarcode(data);
        }
        // Un proceso nuevo lee las estadísticas de la base de datos.
        TestSupport.reset();
        List<StatisticsData> stats = StatisticsDAO.getInstance(RuntimeEnvironment.getApplication()).getStatistics();

        // Two groups come back, newest session first. Index 0 is the lone ticket ten hours ahead.
        // Index 1 holds the other three, one ticket and two vouchers, dated by first in the short
        // date format.
        assertEquals(2, stats.size());
        assertEquals(1, stats.get(0).getNumTickets());
        assertEquals(0, stats.get(0).getNumVouchers());
        assertEquals(1, stats.get(1).getNumTickets());
        assertEquals(2, stats.get(1).getNumVouchers());
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(first), stats.get(1).getDate());
    }
}
