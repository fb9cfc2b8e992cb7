/*
 * Smoke test that the three screens open. The main screen inflates its statistics list. The
 * configure menu item starts ConfigurationActivity, which builds with its save button. With the
 * camera permission granted, the scan button starts ScannerActivity, whose setup must complete
 * without throwing, as no assertion follows it.
 */
package es.caldevel.controlacceso;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import es.caldevel.controlacceso.activities.ConfigurationActivity;
import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.activities.ScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void theThreeScreensOpenFromTheApp() {
        MainActivity main = TestSupport.launch().get();
        assertNotNull(main.findViewById(R.id.lv_statistics));

        shadowOf(main).clickMenuItem(R.id.action_configure);
        // The intent queued by the menu click is built into a real ConfigurationActivity, so its
        // layout can be checked and not just the target class.
        Intent configuration = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfigurationActivity.class.getName(), configuration.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(ConfigurationActivity.class, configuration).setup().get();
        assertNotNull(settings.findViewById(R.id.btn_save));

        // The permission is granted first so that the button click starts the scanner rather than
        // asking for the permission.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btn_scan).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        Robolectric.buildActivity(ScannerActivity.class, scanner).setup();
    }
}
