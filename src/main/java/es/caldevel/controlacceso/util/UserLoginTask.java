/*
 * Logs in on a background thread. It loads the stored Configuration and uses the web-service URL
 * when web services are active, otherwise the general URL. It then points the shared
 * BarcodeApiClient at that server and calls login. On success the token, user and password are
 * written into the loaded Configuration object; onPostExecute only logs the outcome.
 */
package es.caldevel.controlacceso.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.Configuration;

public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = "UserLoginTask";
    private final String mUser;
    private final String mPassword;
    private final Activity activity;
    private ConfigurationDAO configurationDAO;
    private Configuration configuration;

    public UserLoginTask(String user, String password, Activity activity) {
        mUser = user;
        mPassword = password;
        this.activity = activity;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        configurationDAO = ConfigurationDAO.getInstance(activity);
        configuration = configurationDAO.getConfiguration();
        String server;
        if(configuration.getWebserviceActive()) {
            // Webservices active
            server = configuration.getWebserviceUrl();
        }
        else {
            // Webservices NOT active
            server = configuration.getUrl();
        }
        Log.d(LOG_TAG, "Loggin into " + server);

        BarcodeApiClient client = BarcodeApiClient.getInstance();
        // Must run before login: a different URL builds a new client that keeps the previous
        // token, and the same URL keeps the current client.
        client.setUrlBaseWebServices(server);
        boolean b = client.login(mUser, mPassword);
        if (b) {
            // The token comes from the same shared client that just performed the login.
            configuration.setToken(client.getToken());
            configuration.setUser(mUser);
            configuration.setPassword(mPassword);
        }
        return b;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            Log.d(LOG_TAG, "Logged in");
        } else {
            Log.d(LOG_TAG, "Login attempt failed");
        }
    }
}
