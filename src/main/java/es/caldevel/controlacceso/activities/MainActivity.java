package es.caldevel.controlacceso.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.caldevel.controlacceso.R;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.dao.DatabaseManager;
import es.caldevel.controlacceso.dao.StatisticsDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.Configuration;
import es.caldevel.controlacceso.data.StatisticsData;
import es.caldevel.controlacceso.util.NetworkUtil;
import es.caldevel.controlacceso.util.StatisticsArrayAdapter;
import es.caldevel.controlacceso.util.UserLoginTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main screen of the access-control app. Validates a typed code in the background, shows the last
 * stored validation result, keeps the statistics list current and opens the camera scanner.
 */
public class MainActivity extends BaseActivity {

    private EditText mBarcode;
    private TextView mScanResultBarcode;
    private TextView mScanResultExtraInfo;
    private TextView mScanResultStatus;
    private ImageView imScanIcon;
    private LinearLayout sectionScanResult;
    private LinearLayout sectionScanText;
    private ListView lvStatistics;
    private Configuration configuration;
    private StatisticsArrayAdapter statisticsArrayAdapter;
    private Date lastDateStatistics;

    private TextView tvExit;
    /**
     * Non-null while a validation is running. validateBarcode starts a task only when it is null,
     * so at most one validation runs at a time from this screen.
     */
    private BarcodeValidateMainTask mValidateTask = null;
    private BarcodeData barcodeData;
    /**
     * Read from the configuration in onCreate and again in onActivityResult. Every BarcodeData
     * built here is stamped with it.
     */
    private String accessGate = null;

    private Button mScanButton;

    private static final int PERMISSION_REQUEST_CAMERA = 1;

    //Para generar sonido al aceptar o rechazar tickets.
    private SoundPool soundPool;
    private int soundError;
    private int soundBeep;
    private static final float SOUND_VOLUME = 1.0f;   //1.0 = 100% de volumen.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Obtener configuración.
        ConfigurationDAO configDAO = ConfigurationDAO.getInstance(getApplicationContext());
        this.configuration = configDAO.getConfiguration();

        //Obtener los objetos del Layout.
        this.mScanResultBarcode = (TextView) findViewById(R.id.scan_result_barcode);
        this.mScanResultExtraInfo = (TextView) findViewById(R.id.scan_result_extra_info);
        this.mScanResultStatus = (TextView) findViewById(R.id.scan_result_status);
        this.imScanIcon = (ImageView) findViewById(R.id.scan_result_icon);
        this.sectionScanResult = (LinearLayout) findViewById(R.id.scan_result);
        this.sectionScanText = (LinearLayout) findViewById(R.id.row_scan_text);

        //Si el usuario pulsa la acción de envío del teclado, entonces validar la entrada.
        this.mBarcode = (EditText) findViewById(R.id.barcode);
        // This listener is replaced a few lines below, because a view keeps only one editor-action
        // listener. Only the second one takes effect.
        this.mBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    validateBarcode();
                    handled = true;
                }
                return handled;
            }
        });

        //Si el usuario presiona INTRO en el campo de código, entonces validamos la entrada.
        this.mBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The editor's own view id is compared as an action id, so in practice only
                // IME_NULL (the Enter key) triggers validation. Returning true consumes the event.
                if (id == R.id.barcode || id == EditorInfo.IME_NULL) {
                    validateBarcode();
                    return true;
                }
                return false;
            }
        });

        //Obtener los objetos interactivos del Layout.

        //TextView para indicar si esta habilitada la salida.
        this.tvExit = (TextView) findViewById(R.id.tv_indicador_salida);

        //Botón de Escanear.
        this.mScanButton = (Button) findViewById(R.id.btn_scan);
        this.mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanBarcode();
            }
        });

        //Botón de Validar.
        ImageButton mValidateButton = (ImageButton) findViewById(R.id.btn_validate);
        mValidateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateBarcode();
            }
        });

        //Obtener estadísticas.
        StatisticsDAO statsDAO = StatisticsDAO.getInstance(this.getApplicationContext());

        this.lvStatistics = (ListView) findViewById(R.id.lv_statistics);
        List<StatisticsData> statsData = statsDAO.getStatistics();

        //Creamos ArrayAdapter para las estadísticas.
        List<StatisticsData> statsDataAux = new ArrayList<>();
        // The adapter gets a copy of the DAO list. Its later clear() and addAll() calls then never
        // change the list the DAO returned.
        statsDataAux.addAll(statsData);
        this.statisticsArrayAdapter = new StatisticsArrayAdapter(this, statsDataAux);

        //Mostrar estadísticas.
        this.lvStatistics.setAdapter(this.statisticsArrayAdapter);

        //Obtenemos la fecha actualizacion máxima de las estadísticas para controlar cuando han cambiado.
        this.lastDateStatistics = statsDAO.getLastDateStatistics();

        //Preparar generador de audio.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        this.soundError = soundPool.load(this, R.raw.error, 1);
        this.soundBeep = soundPool.load(this, R.raw.beep, 2);

        //Obtener la forma de configuración del dispositivo.
        this.accessGate = this.configuration.getAccessGate();

        //Iniciar sesión en el servidor con el usuario guardado.
        new UserLoginTask(this.configuration.getUser(), this.configuration.getPassword(), this).execute();
    }

    /**
     * Se informa el Menú.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Controlador de pulsación de botones de volumen.
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both volume keys open the scanner instead of changing volume. Every other key, such as
        // the back key, keeps its default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            scanBarcode();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Se tratan las pulsaciones sobre el menú.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean action = false;

        switch (item.getItemId()) {
            case R.id.action_configure:
                changeConfiguration();
                action = true;
                break;
            case R.id.action_quit:
                confirmQuit();
                action = true;
                break;
            default:
                action = super.onOptionsItemSelected(item);
        }

        return action;
    }

    /**
     * Confirmación de salida
     */
    public void confirmQuit() {
        // Asks for confirmation before quit() removes the stored token. The negative button only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_quit)
                .setTitle(R.string.confirm_quit_title);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                quit();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Salir de la app.
     */
    public void quit() {
        //Quitar el token.
        ConfigurationDAO configDAO = ConfigurationDAO.getInstance(this);
        // The token is set to null and saved before finish(). A null configuration skips the save,
        // and the activity closes anyway.
        Configuration config = configDAO.getConfiguration();
        if (config != null) {
            config.setToken(null);
            configDAO.saveConfiguration();
        }

        //Cerrar la actividad.
        finish();
    }

    /**
     * Inicia el proceso de escaneo de códigos.
     * Si se concede el permiso entonces se pondra en marcha el proceso de escaneo.
     * Si no se concede el permiso, entonces saltará una advertencia.
     */
    public void scanBarcode() {
        // Shows the runtime permission prompt the first time. The scanner is then opened from
        // onRequestPermissionsResult, not here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Se debe pedir permiso al usuario.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_REQUEST_CAMERA);
        } else {
            //El permiso ya ha sido autorizado por lo que se inicia el proceso de escaneo.
            Intent scannerActivity = new Intent(this, ScannerActivity.class);
            startActivityForResult(scannerActivity, ScannerActivity.SCANNER_ACTIVITY_RESULT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                // Si la matriz de peticiones está vácia entonces se cancela la petición.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Se han concedido los permisos. Se invoca a QR Scaner.
                    Intent scannerActivity = new Intent(this, ScannerActivity.class);
                    startActivityForResult(scannerActivity, ScannerActivity.SCANNER_ACTIVITY_RESULT);
                } else {
                    //Informar de que no se concedieron los permisos y ya no se podrá escanear con cámara.
                    Toast.makeText(this, getString(R.string.camera_permission), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Releemos la configuración que pueda haber cambiado.
        ConfigurationDAO configDAO = ConfigurationDAO.getInstance(this.getApplicationContext());
        // Every returning activity causes a reload here, including the settings screen started
        // with request code 1. The resultCode is checked against SCANNER_ACTIVITY_RESULT rather
        // than the requestCode.
        this.configuration = configDAO.getConfiguration();

        //Si se vuelve del escáner.
        if (resultCode == ScannerActivity.SCANNER_ACTIVITY_RESULT) {
            //Pintar el último resutado de validación.
            drawLastValidationResult();
        }

        //Actualizamos estadísticas.
        this.checkUpdateStatistics();

        // Must come after the configuration is reloaded above so that later validations use the
        // new gate. onResume does not refresh this value.
        this.accessGate = this.configuration.getAccessGate();   //Ver comentarios de método onResume().

    }

    @Override
    protected void onResume() {
        super.onResume();

        //Consultar los códigos almacenados.
        BarcodeDAO barcodeDAO = BarcodeDAO.getInstance(this);
        DatabaseManager databaseManager = DatabaseManager.getInstance(this);
        SQLiteDatabase database = databaseManager.getWritableDatabase();
        // The returned list is not used.
        barcodeDAO.getBarcodes(database, null,
                null);
        //También habría que actualizar  this.accessGate, pero se realiza en onActivityResult().

        //Actualizar pantalla.
        this.mScanResultExtraInfo.setVisibility(this.configuration.hasExtraInfo() ? View.VISIBLE : View.GONE);
        this.sectionScanText.setVisibility(this.configuration.getManualInput() ? View.VISIBLE : View.GONE);
        this.mScanButton.setVisibility(this.configuration.getCameraActive() ? View.VISIBLE : View.GONE);
        this.tvExit.setVisibility(this.configuration.getExit() ? View.VISIBLE : View.GONE);

        //Hacer pruebas de conectividad.
        if (this.configuration.getOnlineValidation()) {
            NetworkUtil.startConnectivityCheckerTask(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Liberar el generador de audio creado en onCreate.
        soundPool.release();
    }

    /**
     * AsyncTask que valida un código de barras en segundo plano.
     */
    public class BarcodeValidateMainTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The instance built in validateBarcode. The DAO call writes its validationResult and
         * extra info into it.
         */
        private final BarcodeData barcodeData;
        private final Activity activity;

        BarcodeValidateMainTask(BarcodeData barcodeData, Activity activity) {
            this.barcodeData = barcodeData;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Validar ticket.
            BarcodeDAO dao = BarcodeDAO.getInstance(this.activity.getApplicationContext());
            dao.validateBarcode(this.barcodeData);

            boolean result = false;
            if (this.barcodeData != null && this.barcodeData.getValidationResult().equals(BarcodeData.BARCODE_RESULT_VALID)) {
                //Indicar que el ticket fué validado.
                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            //Permitir realizar nuevas validaciones.
            mValidateTask = null;

            //Leer datos del ticket y mostrarlo por pantalla.
            drawLastValidationResult();

            //Actualizamos estadísticas.
            checkUpdateStatistics();

            //Ocultar el teclado virtual para poder manejar la interfaz sin problemas.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard after a manual entry so the result panel is not covered.
            imm.hideSoftInputFromWindow(mBarcode.getWindowToken(), 0);
        }
    }

    /**
     * Validamos directamente el código introducido en el campo de código a escanear.
     */
    private void validateBarcode() {
        //Captura el valor del ticket.
        String ticketData = mBarcode.getText().toString();

        // Empty input is ignored. If a task is already running, the input stays in the field and
        // barcodeData still holds the new, unvalidated object.
        if (!ticketData.isEmpty()) {
            this.barcodeData = new BarcodeData(ticketData);
            this.barcodeData.setAccessGate(this.accessGate);
            this.barcodeData.setValidationDate(new Date());

            if (mValidateTask == null) {
                mValidateTask = new BarcodeValidateMainTask(this.barcodeData, this);
                mValidateTask.execute((Void) null);
                mBarcode.setText("");
            }

        }
    }

    /**
     * Pinta en pantalla el resultado del códgio validado en segundo plano.
     */
    private void drawLastValidationResult() {
        int resultText;     //Texto para el resultado de la validación.
        // Defaults to the rejection look, and only case 0 switches it to the accepted look. Every
        // non-zero code therefore shows red with the error icon.
        int resultColor = R.color.result_ko;    //Color de fondo para el resultado de la validación.
        int resultIcon = R.drawable.ic_error2;  //Icono que se refleja según valor de resultColor.
        boolean resultStatus = false;   //Estado del ticket.

        //Obtener el último código de barras validado para reflejar el resultado.
        BarcodeDAO barcodeDAO = BarcodeDAO.getInstance(this.getApplicationContext());
        // Reads back what the DAO stored last instead of using the task's object, so results from
        // the scanner screen are shown the same way.
        this.barcodeData = barcodeDAO.getLastBarcode();
        if (this.barcodeData != null) {

            // BARCODE_RESULT_WRONG_TYPE and any other unlisted value fall to the system-error text.
            switch (this.barcodeData.getValidationResult()) {
                case BarcodeData.BARCODE_RESULT_VALID:
                    resultText = R.string.result_valid;
                    resultColor = R.color.result_ok;
                    resultIcon = R.drawable.ic_ok2;
                    resultStatus = true;
                    break;
                case BarcodeData.BARCODE_RESULT_WRONG_FORMAT:
                    resultText = R.string.result_wrong_format;
                    break;
                case BarcodeData.BARCODE_RESULT_INVALID_SESSION:
                    resultText = R.string.result_invalid_session;
                    break;
                case BarcodeData.BARCODE_RESULT_USED:
                    resultText = R.string.result_used;
                    break;
                case BarcodeData.BARCODE_RESULT_UNAUTHORIZED:
                    resultText = R.string.result_unauthorized;
                    break;
                default:
                    resultText = R.string.system_error;
                    break;
            }

            //Aplicar color de fondo al previo del resultado de la validación.
            int color_id = getResources().getColor(resultColor);
            this.sectionScanResult.setBackgroundColor(color_id);
            this.mScanResultBarcode.setText(this.barcodeData.getBarcode());

            //Extra info si procede.
            if (this.configuration.hasExtraInfo() && this.barcodeData.getExtraInfo() != null && !this.barcodeData.getExtraInfo().isEmpty()) {
                this.mScanResultExtraInfo.setText(this.barcodeData.getExtraInfo());
            } else {
                this.mScanResultExtraInfo.setText("");
            }

            //Mensaje.
            String strResultMessage = getString(resultText);
            this.mScanResultStatus.setText(strResultMessage);

            //Cargar icon.
            this.imScanIcon.setImageResource(resultIcon);

            //Emitir sonido de resultado.
            if (this.configuration.hasSound()) {
                playAudio(resultStatus);
            }

        } else {
            //Deshabilitar elementos para indicar inicio correcto.
            int color_id = getResources().getColor(R.color.result_disabled);
            this.sectionScanResult.setBackgroundColor(color_id);
            this.mScanResultBarcode.setText("");
            this.mScanResultExtraInfo.setText("");
            this.mScanResultStatus.setText("");
            this.imScanIcon.setImageDrawable(null);
        }
    }

    /**
     * Genera el audio del resultado de validación del ticket.
     *
     * @param success
     */
    private void playAudio(Boolean success) {

        if (success) {
            soundPool.play(soundBeep, SOUND_VOLUME, SOUND_VOLUME, 1, 0, 1f);
        } else {
            soundPool.play(soundError, SOUND_VOLUME, SOUND_VOLUME, 1, 0, 1f);
        }
    }

    /**
     * Permite llamar a la actividad de setting.
     */
    private void changeConfiguration() {
        Intent settingsActivity = new Intent(this, ConfigurationActivity.class);
        // Request code 1 is the same number as PERMISSION_REQUEST_CAMERA, but the two are
        // delivered to different callbacks.
        startActivityForResult(settingsActivity, 1);
    }

    /**
     * Permite gestionar la actualización de las estadísticas si han cambiado.
     */
    private void checkUpdateStatistics() {
        //Actualizamos estadísticas.
        StatisticsDAO statsDAO = StatisticsDAO.getInstance(this.getApplicationContext());

        //Comprobamos si ha habido cambios en las estadísticas.
        Date newLastDateStatistics = statsDAO.getLastDateStatistics();

        // Compares references, not values. Any new Date object from the DAO, even one with the
        // same time, triggers a reload, while null followed by null does not.
        if (newLastDateStatistics != this.lastDateStatistics) {
            List<StatisticsData> values = statsDAO.getStatistics();

            // clear, then addAll, then notify keeps the adapter's list equal to the DAO's current
            // statistics.
            this.statisticsArrayAdapter.clear();
            this.statisticsArrayAdapter.addAll(values);
            this.statisticsArrayAdapter.notifyDataSetChanged();

            //Guardamos la fecha de las nuevas estadísticas.
            this.lastDateStatistics = newLastDateStatistics;

        }
    }
}
