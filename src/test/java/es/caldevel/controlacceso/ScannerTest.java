package es.caldevel.controlacceso;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.activities.ScannerActivity;
import es.caldevel.controlacceso.dao.BarcodeDAO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static es.caldevel.controlacceso.TestSupport.code;
import static es.caldevel.controlacceso.TestSupport.inMinutes;
import static es.caldevel.controlacceso.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * El escáner abierto desde el botón de la pantalla principal, con el permiso concedido.
     */
    private static ScannerActivity openScanner(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btn_scan).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
    }

    private static void decode(ScannerActivity scanner, String code) {
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        TestSupport.waitForTasks();
    }

    @Test
    public void validCodeShowsToastAndRejectedCodeReturnsToTheMainScreen() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        ScannerActivity scanner = openScanner(main);
        String ticket = code("TEA", inMinutes(60), 1, 1, true);

        decode(scanner, ticket);
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(ticket, toastText.getText().toString());
        assertFalse(scanner.isFinishing());

        // El mismo código antes de 5 s se ignora.
        decode(scanner, ticket);
        assertEquals(1, BarcodeDAO.getInstance(main).getLastBarcodeList().size());

        decode(scanner, "ABC");
        assertTrue(scanner.isFinishing());
        assertEquals(ScannerActivity.SCANNER_ACTIVITY_RESULT, shadowOf(scanner).getResultCode());
        TestSupport.back(controller, scanner);
        assertEquals(main.getString(R.string.result_wrong_format), text(main, R.id.scan_result_status));
        assertEquals("ABC", text(main, R.id.scan_result_barcode));
    }

    @Test
    public void backKeyShowsTheLastResult() {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        ScannerActivity scanner = openScanner(main);
        String ticket = code("TEA", inMinutes(60), 1, 1, true);
        decode(scanner, ticket);

        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        TestSupport.back(controller, scanner);
        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
        assertEquals(ticket, text(main, R.id.scan_result_barcode));
    }

    @Test
    public void cameraPermissionIsAskedAndItsRefusalShown() {
        MainActivity main = TestSupport.launch().get();
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).clearNextStartedActivities();

        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
