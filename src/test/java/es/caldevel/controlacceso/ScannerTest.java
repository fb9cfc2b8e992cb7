/*
 * Robolectric tests of reading codes with the camera. openScanner registers a back camera, grants
 * the permission, clicks the scan button and builds ScannerActivity from the intent started for a
 * result. scannerField reads private fields of the scanner view by reflection. decode draws a QR
 * code into an NV21 frame and feeds it to the preview callback. The tests check toasts and stored
 * codes after each read, the return to the main screen with SCANNER_ACTIVITY_RESULT, and the
 * camera permission request.
 */
package es.caldevel.controlacceso;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import es.caldevel.controlacceso.activities.MainActivity;
import es.caldevel.controlacceso.activities.ScannerActivity;
import es.caldevel.controlacceso.dao.BarcodeDAO;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraPreview;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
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
     * El escáner abierto desde el botón de la pantalla principal, con el permiso concedido y una
     * cámara trasera, con la vista previa en marcha como la pone el dispositivo.
     */
    private static ScannerActivity openScanner(MainActivity main) {
        // The camera info is registered with the shadow so the scanner finds a back-facing camera
        // with id 0 to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The permission is granted before the click so the main screen can start the scanner; the
        // last test covers the path where it is missing.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.btn_scan).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, intent).setup().get();
        // mPreview may not be set as soon as setup returns, so the test waits, with the limit of
        // 10 passed to TestSupport.waitUntil, until the field is non-null.
        TestSupport.waitUntil(10, () -> scannerField(scanner, "mPreview") != null);
        ((CameraPreview) scannerField(scanner, "mPreview")).showCameraPreview();
        return scanner;
    }

    /**
     * Reads a private field of the BarcodeScannerView kept in ScannerActivity's private
     * mScannerView. getDeclaredField only finds fields declared on BarcodeScannerView itself, so
     * name must be one of those. Reflection failures become AssertionError, so callers need not
     * declare checked exceptions.
     */
    private static Object scannerField(ScannerActivity scanner, String name) {
        try {
            Field view = ScannerActivity.class.getDeclaredField("mScannerView");
            view.setAccessible(true);
            Field field = BarcodeScannerView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(view.get(scanner));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * La cámara entrega un fotograma (NV21) con el código en QR en el centro; espera la validación.
     */
    private static void decode(ScannerActivity scanner, String code) throws Exception {
        Camera camera = (Camera) scannerField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luminance plane followed by an interleaved chroma plane of half
        // that size, so the buffer is width*height*3/2 bytes; a 640x480 preview, for example,
        // needs 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte, chroma included, is set to 235, the top of the video-range luma scale,
        // giving a light background for the dark modules.
        Arrays.fill(frame, (byte) 235);
        // The QR side is half the shorter preview side, for example 240 pixels for 640x480, so the
        // code fits with a margin.
        int side = Math.min(size.width, size.height) / 2;
        BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (qr.get(x, y)) {
                    // Only the luminance plane is written, with 16 as dark luma. The offsets
                    // (height - side)/2 and (width - side)/2 centre the code: for 640x480 with
                    // side 240, module (0,0) lands at row 120, column 200, index 120*640+200 =
                    // 77000.
                    frame[((size.height - side) / 2 + y) * size.width + (size.width - side) / 2 + x] = 16;
                }
            }
        }
        // The frame goes to the preview callback the scanner registered. Idling the main looper
        // and TestSupport.waitForTasks then let its decoding and validation finish before the
        // caller asserts.
        shadowOf(camera).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitForTasks();
    }

    @Test
    public void scanningGoesOnAfterValidAndRepeatedCodesAndARejectedCodeReturnsToTheMainScreen() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        ScannerActivity scanner = openScanner(main);
        // The two codes differ only in the fourth argument of TestSupport.code, so they are
        // distinct codes for the same session time.
        String first = code("TEA", inMinutes(60), 1, 1, true);
        String second = code("TEA", inMinutes(60), 1, 2, true);

        decode(scanner, first);
        // The toast uses a custom view, and its toast_text holds the code just read.
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(first, toastText.getText().toString());
        decode(scanner, second);
        toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(second, toastText.getText().toString());
        assertFalse(scanner.isFinishing());

        // El mismo código antes de 5 s se ignora, y se sigue leyendo.
        decode(scanner, second);
        // The stored list still has two entries, so the repeated read added nothing.
        assertEquals(2, BarcodeDAO.getInstance(main).getLastBarcodeList().size());
        assertFalse(scanner.isFinishing());

        // "ABC" does not have the code format, so the scanner finishes. The main screen, brought
        // back by TestSupport.back, then shows result_wrong_format with the raw text.
        decode(scanner, "ABC");
        assertTrue(scanner.isFinishing());
        assertEquals(ScannerActivity.SCANNER_ACTIVITY_RESULT, shadowOf(scanner).getResultCode());
        TestSupport.back(controller, scanner);
        assertEquals(main.getString(R.string.result_wrong_format), text(main, R.id.scan_result_status));
        assertEquals("ABC", text(main, R.id.scan_result_barcode));
    }

    @Test
    public void backKeyShowsTheLastResult() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.launch();
        MainActivity main = controller.get();
        ScannerActivity scanner = openScanner(main);
        String ticket = code("TEA", inMinutes(60), 1, 1, true);
        decode(scanner, ticket);

        // Pressing back after a valid read also finishes the scanner, and the main screen then
        // shows that last result as valid.
        scanner.onBackPressed();
        assertTrue(scanner.isFinishing());
        TestSupport.back(controller, scanner);
        assertEquals(main.getString(R.string.result_valid), text(main, R.id.scan_result_status));
        assertEquals(ticket, text(main, R.id.scan_result_barcode));
    }

    @Test
    public void cameraPermissionIsAskedAndItsRefusalShown() {
        MainActivity main = TestSupport.launch().get();
        // A volume-down key press, with no camera permission granted, leads to a permission
        // request whose first entry is CAMERA.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Earlier started activities are cleared, so the null check after the refusal only sees
        // what that callback starts.
        shadowOf(main).clearNextStartedActivities();

        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.camera_permission), ShadowToast.getTextOfLatestToast());
        // A refusal shows the camera_permission toast and starts nothing. The same request code
        // answered with GRANTED then starts ScannerActivity.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(ScannerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
