/*
 * Prints the main screen's state to the console after launching the app and typing each requested
 * code, so a run is read by eye rather than asserted. Each print gives the scan result texts, the
 * result panel's color and icon by resource name, whether the manual entry, scan button and exit
 * indicator are shown, and one line per statistics row.
 */
package es.caldevel.controlacceso;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.caldevel.controlacceso.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Arranca la app como el launcher, teclea cada código de -Dbarcodes=A,B en el campo de código,
 * pulsa validar e imprime lo que muestra la pantalla principal.
 * Uso: mvn -q test -Dtest=AppLauncher -Dbarcodes=A,B
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() {
        // TestSupport.launch returns the activity controller, and get gives the MainActivity that
        // every typed code goes to.
        MainActivity main = TestSupport.launch().get();
        boolean typed = false;
        // With the property unset, split gives one empty string, and "A,,B" gives an empty middle
        // entry. The isEmpty check skips these, so an unset property types nothing.
        for (String code : System.getProperty("barcodes", "").split(",")) {
            if (!code.isEmpty()) {
                TestSupport.type(main, code);
                System.out.println("> " + code);
                print(main);
                typed = true;
            }
        }
        // When no code was typed, the screen is still printed once, so a run without -Dbarcodes
        // shows the starting state.
        if (!typed) {
            print(main);
        }
    }

    private static void print(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        // The panel background is cast to ColorDrawable. Its color is compared with the three
        // result colors, and the name stays "?" when none matches.
        int color = ((ColorDrawable) main.findViewById(R.id.scan_result).getBackground()).getColor();
        String colorName = "?";
        for (int id : new int[]{R.color.result_ok, R.color.result_ko, R.color.result_disabled}) {
            if (main.getResources().getColor(id) == color) {
                colorName = main.getResources().getResourceEntryName(id);
            }
        }
        ImageView icon = main.findViewById(R.id.scan_result_icon);
        // The Robolectric shadow records the resource a drawable was created from. A missing
        // drawable or an id of 0 prints as "ninguno".
        int iconId = icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
        System.out.println("  Resultado: " + text(screen, R.id.scan_result_status) + " | código: "
                + text(screen, R.id.scan_result_barcode) + " | info: " + text(screen, R.id.scan_result_extra_info));
        System.out.println("  Panel: " + colorName + " | icono: "
                + (iconId == 0 ? "ninguno" : main.getResources().getResourceEntryName(iconId)));
        // Any visibility other than VISIBLE, whether INVISIBLE or GONE, prints as "oculto".
        System.out.println("  Entrada manual: " + shown(main, R.id.row_scan_text) + " | escanear: "
                + shown(main, R.id.btn_scan) + " | salida: " + shown(main, R.id.tv_indicador_salida));
        ListView statistics = main.findViewById(R.id.lv_statistics);
        System.out.println("  Estadísticas: " + statistics.getAdapter().getCount() + " sesiones");
        for (int i = 0; i < statistics.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no recycled view, so the printed
            // text is what the adapter binds for that position.
            View row = statistics.getAdapter().getView(i, null, statistics);
            System.out.println("    " + text(row, R.id.stat_date) + " " + text(row, R.id.stat_hour) + "  "
                    + text(row, R.id.stat_tickets) + "  " + text(row, R.id.stat_vouchers));
        }
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if parent
     * has no view with that id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "oculto";
    }
}
