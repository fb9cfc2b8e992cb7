/*
 * Keeps one shared wrapper around a BarcodeClient that is built for the current web-service base
 * URL, and forwards each call to it. Until setUrlBaseWebServices has been given a non-null URL
 * there is no client, so every call returns false or null without contacting anything.
 * updateBarcodes, login and validate catch exceptions and log them instead of throwing
 * (updateBarcodes only runtime ones). checkToken, checkAccess, getToken and getCodeList let
 * exceptions through to the caller, which is why ConnCheckerTask wraps checkAccess itself.
 */
package es.caldevel.controlacceso.util;

import android.content.Context;
import android.util.Log;

import es.caldevel.client.BarcodeClient;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.data.Barcode;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class BarcodeApiClient {
    private static final String LOGTAG="BARCODEAPICLIENT";
    private String urlBaseWebServices;
    private BarcodeClient client;
    private static BarcodeApiClient instance = null;
    private BarcodeApiClient() {
    }
    /**
     * Creates the shared instance lazily on the first call and returns that same object
     * afterwards.
     */
    public static BarcodeApiClient getInstance() {
        if(instance == null) {
            instance = new BarcodeApiClient();
        }
        return instance;
    }

    public String getUrlBaseWebServices() {
        return urlBaseWebServices;
    }

    public void setUrlBaseWebServices(String urlBaseWebServices) {
        // A null URL, or the URL already in use, leaves the current client and its token
        // untouched, so repeated logins against the same server reuse one client.
        if(urlBaseWebServices != null && !urlBaseWebServices.equals(this.urlBaseWebServices)) {
            String token=null;
            if(this.client != null) {
                // The token is read from the old client before it is replaced so the session
                // carries over to the new URL; on the very first set it is null.
                token = this.client.getToken();
            }
            this.urlBaseWebServices = urlBaseWebServices;
            this.client = new BarcodeClient(this.urlBaseWebServices);
            this.client.setToken(token);
        }
    }
    public boolean checkToken(String token) {
        if(client != null) {
            return client.checkToken(token);
        }else {
            return false;
        }
    }
    public boolean checkAccess() {
        if(client != null) {
            return client.checkAccess();
        }
        else {
            return false;
        }
    }
    public String getToken(){
        if(client != null) {
            return client.getToken();
        }
        else {
            return null;
        }
    }
    public Barcode[] updateBarcodes(Barcode[] codeList, Context context) {
        Barcode[] response_list = null;
        if(client != null) {
            try {
                response_list = client.updateCode(codeList);
                // Only the barcodes the server echoes back are marked uploaded locally; any it
                // leaves out stay pending and are picked up again by the next ConnCheckerTask run.
                if(response_list.length>0) {
                    ArrayList<BarcodeData> arrayList = new ArrayList<BarcodeData>();
                    for (Barcode b : response_list) {
                        BarcodeData data = new BarcodeData(b.getBarcode());
                        arrayList.add(data);
                    }
                    BarcodeDAO.getInstance(context).updateBarcodesSetUploaded(arrayList);
                }
            } catch (RuntimeException exception) {
                // If updateCode throws, null is returned and nothing is marked uploaded; if the
                // DAO update throws afterwards, the server's list is still returned.
                Log.e(LOGTAG,"Error code: "+exception.getMessage());
            }
        }
        return response_list;
    }
    public Barcode[] getCodeList(int idSesion, DateTime startDate) {
        if(client != null) {
            return client.getCodeList(idSesion,startDate);
        }
        else {
            return null;
        }
    }
    /**
     * Returns false both when no URL has been set and when login throws; after a true result the
     * session token is available through getToken.
     */
    public boolean login(String mUser, String mPassword) {
        boolean result = false;
        if(client != null) {
            try {
                result = client.login(mUser, mPassword);
            }catch (Exception e) {
                Log.d(LOGTAG, "Error code:"+e.getMessage());
            }
        }
        return result;
    }
    public Barcode validate(Barcode barcode) {
        Barcode b=null;
        if(client != null) {
            try {
                b = client.validate(barcode);
            } catch (Exception e) {
                Log.d(LOGTAG, "Error code:"+e.getMessage());
            }
        }
        return b;
    }
}
