package es.caldevel.controlacceso.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;

import es.caldevel.controlacceso.R;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.Configuration;

import java.util.Date;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Camera scanner that validates each decoded code. Valid codes show a toast and scanning
 * continues. A rejected code returns to MainActivity so it can show the full result.
 */
public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private String lastBarcode = null;
    private long lastBarcodeTime = 0;
    public static final int SCANNER_ACTIVITY_RESULT = 2;
    /**
     * Example: the same text read again 3000 ms after the last accepted read is ignored. At 5000
     * ms or more it is validated again.
     */
    private static final long TIME_AVOID_RELOAD = 5000; //Si el mismo código es leído en menos de 5 segundos, se ignora.
    private BarcodeValidateTask mValidateTask = null;
    private String accessGate = null;
    private String barcode;

    private Configuration configuration;

    //Para generar sonido al aceptar o rechazar tickets.
    private SoundPool soundPool;
    private int soundError;
    private int soundBeep;
    private static final float SOUND_VOLUME = 1.0f;   //1.0 = 100% de volumen.

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Replaced at once by the scanner view. The later findViewById for the toast root searches
        // the scanner view.
        setContentView(R.layout.activity_main);

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view

        //Preparar generador de audio.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 100);
        this.soundError = soundPool.load(this, R.raw.error, 1);
        this.soundBeep = soundPool.load(this, R.raw.beep, 2);

        //Obtener la forma de configuración del dispositivo.
        this.accessGate = ConfigurationDAO.getInstance(getApplicationContext()).getConfiguration().getAccessGate();

        //Obtener configuración.
        ConfigurationDAO configurationDAO = ConfigurationDAO.getInstance(getApplicationContext());
        this.configuration = configurationDAO.getConfiguration();

    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume

        // A null flag or autofocus setting counts as off.
        mScannerView.setFlash(this.configuration.getFlash() != null && this.configuration.getFlash().booleanValue());         //Flash según lo configurado.
        mScannerView.setAutoFocus(this.configuration.getAutofocus() != null && this.configuration.getAutofocus().booleanValue());   //Autofocus según lo configurado.

    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen is hidden. onResume starts it again.
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Liberar el generador de audio creado en onCreate.
        soundPool.release();
    }

    @Override
    public void onBackPressed() {
        // Indicar a MainActivity que debe mostrar el último resultado de validación.
        setResult(SCANNER_ACTIVITY_RESULT);

        // Volver automáticamente a la anterior pantalla.
        finish();
    }

    @Override
    public void handleResult(Result rawResult) {


        //Obtener el contenido del QR.
        this.barcode = rawResult.getText();


        //Comprobar que el mismo QR no ha sido leído hace escasos segundos.
        if (this.lastBarcode != null && this.lastBarcode.equals(this.barcode) && (System.currentTimeMillis() - this.lastBarcodeTime) < TIME_AVOID_RELOAD) {
            //Continuar escaneando ya que puede ser que solo hallan cambiado detalles de la imágen.
            mScannerView.resumeCameraPreview(this);
        } else {
            //Preparar el objeto.
            BarcodeData barcodeData = new BarcodeData(this.barcode);
            barcodeData.setAccessGate(this.accessGate);
            barcodeData.setValidationDate(new Date());

            // A decode that arrives while a validation is running is dropped and not recorded as
            // the last code, so reading it again validates it.
            if (mValidateTask == null) {
                //Guardar este código para detectar lecturas repetidas.
                this.lastBarcode = this.barcode;
                this.lastBarcodeTime = System.currentTimeMillis();

                mValidateTask = new BarcodeValidateTask(barcodeData, this);
                mValidateTask.execute((Void) null);
            }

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
     * AsyncTask que valida un código de barras en segundo plano.
     */
    public class BarcodeValidateTask extends AsyncTask<Void, Void, Boolean> {

        private final BarcodeData barcodeData;
        private final Activity activity;

        BarcodeValidateTask(BarcodeData barcodeData, Activity activity) {
            this.barcodeData = barcodeData;
            this.activity = activity;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Hacemos el proceso de validación y devolvemos si el ticket es válido.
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

            // Sonido (Si está configurado)
            ConfigurationDAO configDAO = ConfigurationDAO.getInstance(this.activity);
            if (configDAO.getConfiguration().hasSound()) {
                playAudio(success);
            }

            if (success) {
                // Mostrar un mensaje sobre el QR validado.
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        (ViewGroup) findViewById(R.id.toast_layout_root));

                TextView text = (TextView) layout.findViewById(R.id.toast_text);
                // Shows this task's code: a new decode may have overwritten the activity's barcode
                // field during validation.
                text.setText(this.barcodeData.getBarcode());

                // Extra info.
                if (ScannerActivity.this.configuration.hasExtraInfo() && this.barcodeData.getExtraInfo() != null && !this.barcodeData.getExtraInfo().isEmpty()) {
                    TextView text_extra_info = (TextView) layout.findViewById(R.id.toast_text_extra_info);
                    text_extra_info.setVisibility(View.VISIBLE);
                    text_extra_info.setText(this.barcodeData.getExtraInfo());
                }

                Toast toast = new Toast(getApplicationContext());
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();

                // Restarts scanning only after a valid code. A rejection ends the activity
                // instead.
                mScannerView.resumeCameraPreview(ScannerActivity.this);
            } else {
                Intent result = new Intent();
                Bundle resultExtras = new Bundle();
                // MainActivity reads the result back from the DAO, so this extra is not needed to
                // draw it.
                resultExtras.putString("barcode", this.barcodeData.getBarcode());
                result.putExtras(resultExtras);

                // Indicar a MainActivity que debe mostrar el resultado de QR.
                this.activity.setResult(SCANNER_ACTIVITY_RESULT, result);

                // Volver automáticamente a la anterior pantalla.
                finish();


            }
        }
    }


}
