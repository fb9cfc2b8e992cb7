/*
 * Robolectric tests of the two ways out of the main screen. Choosing the quit menu item shows a
 * confirmation dialog. Its positive button must finish the activity and remove the stored token
 * from the "configuration" shared preferences. A full back key press must also finish the
 * activity. Each test starts from TestSupport.launch, and TestSupport.reset runs after every test.
 */
package es.caldevel.controlacceso;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.dao.ConfigurationDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuitTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void quitClearsTheSavedTokenAndCloses() {
        // The token is saved through the DAO before launch, so the activity starts with a stored
        // token that the quit must then remove.
        ConfigurationDAO dao = ConfigurationDAO.getInstance(RuntimeEnvironment.getApplication());
        dao.getConfiguration().setToken("token-guardado");
        dao.saveConfiguration();
        MainActivity main = TestSupport.launch().get();

        shadowOf(main).clickMenuItem(R.id.action_quit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_quit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click queued on the main thread, so the
        // finishing and preferences checks see its result.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        // Reading "token" with a null default gives null only when no token value is left in the
        // "configuration" file.
        assertNull(main.getSharedPreferences("configuration", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void backKeyClosesTheMainScreen() {
        MainActivity main = TestSupport.launch().get();
        // Both a down and an up event are sent, since a back key press is a down followed by an
        // up.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
    }
}
