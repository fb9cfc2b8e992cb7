/*
 * Retries, on a Timer, the upload of barcodes that were validated while the device was offline.
 * Each tick starts an AsyncTask that probes the server through the shared BarcodeApiClient and
 * records the result on the application object. Once the server answers, the task turns every
 * not-uploaded BarcodeData into a Barcode carrying its validation date and the configured access
 * gate, then posts the whole batch through updateBarcodes, which marks the accepted ones uploaded.
 * After the first successful probe the timer is cancelled whether or not anything was sent or
 * accepted; while the server stays unreachable the ticks keep firing. BarcodeApiClient needs a URL
 * set beforehand, otherwise checkAccess returns false on every tick.
 */
package es.caldevel.controlacceso.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.Configuration;
import es.caldevel.data.Barcode;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class ConnCheckerTask extends TimerTask {

    private Timer timer;
    private Context context;
    private static final String LOG_TAG = "Connectivity Checker";

    /**
     * The timer passed in is the one scheduling this task; it is kept so the background work can
     * stop it.
     */
    ConnCheckerTask(Context ctx, Timer timer) {
        this.context = ctx;
        this.timer = timer;
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "Created");
        // Each tick only hands off to an AsyncTask, so the network and database work runs in its
        // execute worker rather than in the timer callback.
        new CheckTask().execute(context);

    }

    private class CheckTask extends AsyncTask<Context, Integer, Boolean> {
        private Palco4Application application;
        private Boolean server_access;

        @Override
        protected Boolean doInBackground(Context... params) {

             /*
             check server access
             if !access-> do nothing
             else check database for pending barcodes
             if !pending barcodes-> do nothing
             else send pending barcodes
             stop checking
            */

            if (params.length > 0) {
                // The outer context field is used here; params is only checked for being
                // non-empty.
                application = (Palco4Application)context.getApplicationContext();
                Log.d(LOG_TAG, "Testing connection to... " + BarcodeApiClient.getInstance().getUrlBaseWebServices());
                try {
                    server_access = BarcodeApiClient.getInstance().checkAccess();

                } catch (RuntimeException runtimeException) {
                    // A runtime failure while probing is treated the same as no access, so the
                    // timer keeps retrying.
                    server_access = false;
                }

                application.setServerAccess(server_access);
                if (!server_access) {
                    Log.d(LOG_TAG, "No connection. Waiting");
                } else {
                    Log.d(LOG_TAG, "Re-connected to server");
                    BarcodeDAO barcodeDAO = BarcodeDAO.getInstance(context);
                    ArrayList<BarcodeData> barcodeList = barcodeDAO.getNotUploadedBarcodes();
                    BarcodeData[] barcodeListArray = new BarcodeData[barcodeList.size()];
                    barcodeList.toArray(barcodeListArray);
                    Barcode[] response_barcode=null;
                    if(barcodeListArray.length > 0) {
                        Log.d(LOG_TAG,"Sending barcode list. Size:"+barcodeListArray.length);
                        ConfigurationDAO dao = ConfigurationDAO.getInstance(context);
                        Configuration c = dao.getConfiguration();

                        Barcode[] b = new Barcode[barcodeListArray.length];
                        int i = 0;
                            for (BarcodeData data : barcodeListArray) {
                            data.setOffline(Boolean.FALSE);
                            Barcode code = new Barcode();
                            // The access date sent is when the code was validated locally, not
                            // when it is uploaded.
                            code.setAccessDate(new DateTime(data.getValidationDate()));
                            code.setAccessGate(c.getAccessGate());
                            code.setBarcode(data.getBarcode());
                            Log.d(LOG_TAG,"Barcode:" + data.getBarcode());
                            b[i]=code;
                            i++;
                        }
                        response_barcode = BarcodeApiClient.getInstance().updateBarcodes(b, context);
                        if(response_barcode != null) {
                            for(Barcode bar:response_barcode) {
                                Log.d(LOG_TAG, "Response_barcode:"+bar.getBarcode()+" Status:"+bar.getStatus());
                            }
                        }
                        // Logs -1 when updateBarcodes returned null, for example when no client
                        // exists or updateCode threw.
                        Log.d(LOG_TAG,"Response size:"+((response_barcode!=null)?response_barcode.length:-1));
                    }
                    // Cancelling stops later ticks and purge drops the cancelled task from the
                    // timer's queue; both happen after the first successful probe even if some
                    // barcodes were not accepted.
                    timer.cancel();
                    timer.purge();
                    Log.d(LOG_TAG, "Task finished");
                }
                application.setServerAccess(server_access);
            }
            // Always returns false; no onPostExecute reads the result.
            return false;
        }
    }
}
