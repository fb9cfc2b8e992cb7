/*
 * Lets the user edit the stored access-control settings and search the local network for a web
 * service to validate against. onCreate reads the single Configuration from ConfigurationDAO into
 * the widgets and wires listeners that enable or disable dependent fields. WebserviceSearcherTask
 * probes either one typed IP or every address of the Wi-Fi subnet, and its result refills the
 * server spinner and the shared availableServers map. If nothing is found, a deeper-search dialog
 * retries with a doubled timeout. On save, validateConfiguration must pass before the widget
 * values are copied back, the API base URL is switched, a login is started and the configuration
 * is persisted.
 */
package es.caldevel.controlacceso.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import es.caldevel.controlacceso.R;
import es.caldevel.controlacceso.app.Constants;
import es.caldevel.controlacceso.app.Palco4Application;
import es.caldevel.controlacceso.dao.BarcodeDAO;
import es.caldevel.controlacceso.dao.ConfigurationDAO;
import es.caldevel.controlacceso.data.Configuration;
import es.caldevel.controlacceso.util.BarcodeApiClient;
import es.caldevel.controlacceso.util.NetworkUtil;
import es.caldevel.controlacceso.util.UserLoginTask;
import es.caldevel.controlacceso.util.hilos.Hilo;
import es.caldevel.controlacceso.util.hilos.IpCheckerThread;
import es.caldevel.controlacceso.util.hilos.PoolHilos;
import es.caldevel.controlacceso.util.hilos.ResultadoHilo;

import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.util.SubnetUtils;

public class ConfigurationActivity extends BaseActivity {

    private EditText tVenue;
    private CheckBox chVenue;
    private Spinner spDateBefore;
    private Spinner spDateAfter;
    private Switch swSound;
    private Switch swExit;
    private Switch swExtraInfo;
    private EditText tAccessGate;
    private CheckBox chValidateTickets;
    private CheckBox chValidateVouchers;
    private CheckBox chValidateOnline;
    private ImageView imgOnlineIndicator;
    private EditText tDaysCleanLocalDb;
    private Switch swCamera;
    private CheckBox chAutofocus;
    private CheckBox chFlash;
    private CheckBox chManualInput;
    private CheckBox chDateBefore;
    private CheckBox chDateAfter;
    private CheckBox chWebserviceActive;
    private Spinner spWebservices;
    private LinearLayout layoutWebserviceIp;
    private EditText etWebserviceIp;

    private Button btnWebserviceIp;
    private Button btnRefreshWebservice;


    /**
     * Ports probed on every candidate address; onCreate sets it to the single default search port,
     * so a search produces one check per address.
     */
    private Integer[] ports;
    /**
     * Per-check timeout handed to the probing threads and to the thread pool; the refresh button
     * and the web service checkbox reset it to the base value, while each deeper search doubles
     * it.
     */
    private Integer wsSearchTimeout;
    /**
     * Reverse lookup table from server URL to display name, used by getWebServiceUrlByName at save
     * time; each finished search replaces the whole map with that search's result.
     */
    private HashMap<String, String> availableServers; //<url, name>

    //Dialog search
    private EditText input_ip;

    // Mapping all the possible dates for the spinners
    private int[] minutesSpinnerDates = {0, 5, 10, 15, 30, 60, 120, 240, 1440, 2880, 10080, 44640};
    // Defines that positions will be shown by default
    private int posDefaultSpinnerDateBefore = 5;
    /**
     * Positions index minutesSpinnerDates, so the defaults are 60 minutes before and 30 minutes
     * after; the date description string arrays must list entries in the same order and be no
     * longer than this array.
     */
    private int posDefaultSpinnerDateAfter = 4;
    // Stores the information from the spinners
    private int minutesAfter = -1;
    /**
     * Kept current by the spinner listeners and set to -1 when nothing is selected;
     * saveConfiguration reads the spinner positions directly instead of these fields.
     */
    private int minutesBefore = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);

        // Load configuration from DB
        ConfigurationDAO mConfigurationDAO = ConfigurationDAO.getInstance(getApplicationContext());
        // Every widget below is seeded from this one Configuration instance.
        Configuration mConfiguration = mConfigurationDAO.getConfiguration();

        tAccessGate = (EditText) findViewById(R.id.t_access_gate);

        ports = new Integer[]{Constants.DEFAULT_SEARCH_PORT};
        wsSearchTimeout = Constants.WEBSERVICE_REACH_TIMEOUT;

        if (mConfiguration.getAccessGate() != null) tAccessGate.setText(mConfiguration.getAccessGate());

        swSound = (Switch) this.findViewById(R.id.sw_sonido);
        swSound.setChecked(mConfiguration.hasSound());

        swExtraInfo = (Switch) this.findViewById(R.id.sw_mostrar_zona);
        swExtraInfo.setChecked(mConfiguration.hasExtraInfo());

        swExit = (Switch) this.findViewById(R.id.sw_salida);
        swExit.setChecked(mConfiguration.getExit());

        // Venue configuration
        tVenue = (EditText) findViewById(R.id.t_venue);
        chVenue = (CheckBox) findViewById(R.id.ch_venue);

        // A stored non-empty venue means the venue filter is on; otherwise the field starts blank
        // and locked.
        if (mConfiguration.getVenue() != null && !mConfiguration.getVenue().isEmpty()){
            tVenue.setText(mConfiguration.getVenue());
                tVenue.setEnabled(true);
                chVenue.setChecked(true);
        } else {
            tVenue.setText("");
                tVenue.setEnabled(false);
                chVenue.setChecked(false);
        }
        chVenue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tVenue.setEnabled(isChecked);
                // Clears the text both when enabling and disabling, so an unchecked venue always
                // saves as empty and becomes null.
                tVenue.setText("");
            }
        });

        // Initial filter options
        chValidateTickets = (CheckBox) this.findViewById(R.id.ch_validate_tickets);
        chValidateTickets.setChecked(mConfiguration.getValidateTickets());
        chValidateVouchers = (CheckBox) this.findViewById(R.id.ch_validate_vouchers);
        chValidateVouchers.setChecked(mConfiguration.getValidateVouchers());

        // Initialize the spinner with the id spinner_date_before, which contains spinner dates available
        spDateBefore = (Spinner) findViewById(R.id.spinner_date_before);

        // Loading the app resources and get the dates values
        Resources res = getResources();
        String[] descriptionDatesBefore = res.getStringArray(R.array.date_descriptions_before);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, descriptionDatesBefore);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDateBefore.setAdapter(dataAdapter);

        chDateBefore = (CheckBox) findViewById(R.id.ch_date_before);
        // If the configuration was set before, sets the stored value, otherwise sets the default value
        if(mConfiguration.getMinutesBeforeSession() != null && mConfiguration.getMinutesBeforeSession() != -1){
            // Maps the stored minutes back to a position; an unmatched value such as 45 falls back
            // to position 0, which is 0 minutes.
            spDateBefore.setSelection(getPositionSpinnerDate(mConfiguration.getMinutesBeforeSession()));
            spDateBefore.setEnabled(true);
            chDateBefore.setChecked(true);
        }else{
            spDateBefore.setSelection(posDefaultSpinnerDateBefore);
            spDateBefore.setEnabled(false);
            chDateBefore.setChecked(false);
        }

        chDateBefore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spDateBefore.setEnabled(isChecked);
            }
        });

        spDateBefore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 8, for example, gives 1440 minutes.
                minutesBefore = minutesSpinnerDates[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                minutesBefore = -1;
            }
        });

        // Initialize the spinner with the id spinner_date_after, which contains spinner dates available
        spDateAfter = (Spinner) findViewById(R.id.spinner_date_after);

        // Online validation
        chValidateOnline = (CheckBox) this.findViewById(R.id.ch_online_validation);
        chValidateOnline.setChecked(mConfiguration.getOnlineValidation());

        // Loading the app resources and get the dates values
        String[] descriptionDatesAfter = res.getStringArray(R.array.date_descriptions_after);

        dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, descriptionDatesAfter);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDateAfter.setAdapter(dataAdapter);

        chDateAfter = (CheckBox) findViewById(R.id.ch_date_after);
        // If the configuration was set before, sets the stored value, otherwise sets the default value
        if(mConfiguration.getMinutesAfterSession() != null && mConfiguration.getMinutesAfterSession() != -1){
            spDateAfter.setSelection(getPositionSpinnerDate(mConfiguration.getMinutesAfterSession()));
            spDateAfter.setEnabled(true);
            chDateAfter.setChecked(true);
        }else {
            spDateAfter.setSelection(posDefaultSpinnerDateAfter);
            spDateAfter.setEnabled(false);
            chDateAfter.setChecked(false);
        }

        spDateAfter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                minutesAfter = minutesSpinnerDates[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                minutesAfter = -1;
            }
        });

        chDateAfter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spDateAfter.setEnabled(isChecked);
            }
        });

        // Number of previous days to clean local db
        tDaysCleanLocalDb = (EditText)findViewById(R.id.t_days_clean_local_db);
        // The stored value is shown as text and re-parsed and range-checked by
        // validateConfiguration before it is saved.
        tDaysCleanLocalDb.setText(mConfiguration.getDaysKeepLocalData().toString());

        // Camera config
        swCamera = (Switch) this.findViewById(R.id.sw_camera);
        swCamera.setChecked(mConfiguration.getCameraActive());
        swCamera.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                enableCameraOptions(isChecked);
            }
        });
        chAutofocus = (CheckBox) this.findViewById(R.id.ch_autofocus);
        chAutofocus.setChecked(mConfiguration.getAutofocus());
        chFlash = (CheckBox) this.findViewById(R.id.ch_flash);
        chFlash.setChecked(mConfiguration.getFlash());
        chManualInput = (CheckBox) this.findViewById(R.id.ch_manual_activation);
        chManualInput.setChecked(mConfiguration.getManualInput());

        //Web services layout
        spWebservices = (Spinner) findViewById(R.id.sp_webservices);
        btnWebserviceIp= (Button) findViewById(R.id.btn_webservice_ip);
        btnRefreshWebservice = (Button) findViewById(R.id.btn_refresh_webservice);

        imgOnlineIndicator = (ImageView) findViewById(R.id.img_online_indicator);
        Palco4Application app = (Palco4Application) getApplicationContext();
        // The indicator is shown only when online validation is on; its icon reflects the
        // server-access flag kept by the application object.
        if(mConfiguration.getOnlineValidation()){
            imgOnlineIndicator.setVisibility(View.VISIBLE);
            if(app.getServerAccess()){
                // Context.getDrawable(int) exists only from API 21, so older devices go through
                // Resources.getDrawable.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    imgOnlineIndicator.setImageDrawable(getDrawable(android.R.drawable.presence_online));
                else
                    imgOnlineIndicator.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_online));
            }else{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    imgOnlineIndicator.setImageDrawable(getDrawable(android.R.drawable.presence_away));
                else
                    imgOnlineIndicator.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_away));
            }
        }

        // Seeds the spinner and the lookup map with the stored server alone, so saving without a
        // new search still resolves the same URL from its name.
        if (mConfiguration.getWebserviceActive()) {
            availableServers = new HashMap<>();
            availableServers.put(mConfiguration.getWebserviceUrl(), mConfiguration.getWebserviceName());

            // The "add manual" entry is always kept last; the spinner listener and
            // validateConfiguration both identify it by being last and by its text.
            String[] array = {mConfiguration.getWebserviceName(), getString(R.string.add_manual)};
            reloadIpSpinner(array);
        }

        btnWebserviceIp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Probes only the typed address, using the current wsSearchTimeout, which may
                // still be doubled from an earlier deeper search.
                String validate_ip = etWebserviceIp.getText().toString();
                if (NetworkUtil.validateIpAddress(validate_ip)){
                    new WebserviceSearcherTask().execute(validate_ip);
                }else {
                    Toast.makeText(ConfigurationActivity.this, getString(R.string.not_valid_ip), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnRefreshWebservice.setEnabled(mConfiguration.getWebserviceActive());
        btnRefreshWebservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the timeout before a full subnet scan so earlier deeper-search doublings
                // do not carry over.
                wsSearchTimeout = Constants.WEBSERVICE_REACH_TIMEOUT;
                new WebserviceSearcherTask().execute();
            }
        });

        chWebserviceActive = (CheckBox) findViewById(R.id.ch_webservice_active);
        layoutWebserviceIp = (LinearLayout) findViewById(R.id.ip_webservice_form);
        etWebserviceIp = (EditText)findViewById(R.id.et_webservice_ip);

        chWebserviceActive.setChecked(mConfiguration.getWebserviceActive());
        chWebserviceActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking starts a scan; unchecking leaves the spinner and map as they are,
                // and saveConfiguration reads this checkbox to decide whether a server is used.
                if(isChecked) {
                    wsSearchTimeout = Constants.WEBSERVICE_REACH_TIMEOUT;
                    new WebserviceSearcherTask().execute();
                }
            }
        });

        spWebservices.setEnabled(mConfiguration.getWebserviceActive());
        etWebserviceIp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Pressing Done on the keyboard runs the same validation and single-IP search as
                // the button.
                if(id == EditorInfo.IME_ACTION_DONE){
                    btnWebserviceIp.performClick();
                    return true;
                }
                return false;
            }
        });

        // Run after the listeners are attached so the flash and autofocus boxes match the stored
        // camera switch from the start.
        enableCameraOptions(mConfiguration.getCameraActive());

        Button mCleanLocalDataButton = (Button) findViewById(R.id.btn_clean_local_db);
        mCleanLocalDataButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cleanLocalData();
            }
        });

        Button mSaveButton = (Button) findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveConfiguration();
            }
        });

        Button mCancelButton = (Button) findViewById(R.id.btn_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancelConfiguration();
            }
        });
    }

    /**
     * Asks for confirmation before deleting every stored barcode through BarcodeDAO; the days
     * field is not used here, and cancelling does nothing.
     */
    public void cleanLocalData(){
        // Showing dialog for user to answer for what to do
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_delete_local_data)
                .setTitle(R.string.confirm_delete_local_data_title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                BarcodeDAO.getInstance(getApplicationContext()).cleanAllBarcodes();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {}
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks every rule before returning, so all failing fields get their error text at once,
     * while focus goes to the last failing one in check order (days, filters, venue, web service).
     * Returns false if any rule fails.
     */
    public boolean validateConfiguration(){

        boolean result = true;
        boolean error = false;
        View focusView = null;

        // Validate days to clean local db field
        String daysCleanDb = tDaysCleanLocalDb.getText().toString();
        Integer iDaysCleanDb = null;
        try {
            iDaysCleanDb = Integer.valueOf(daysCleanDb);
        }catch (Exception e){
            // Do nothing
        }
        // Empty or non-numeric text leaves the value null; for example "0", "100" or "abc" all
        // fail, while "1" to "99" pass.
        if(iDaysCleanDb == null || (iDaysCleanDb < 1 || iDaysCleanDb > 99)){
            tDaysCleanLocalDb.setError(getString(R.string.error_days_clean_db));
            focusView = tDaysCleanLocalDb;
            error = true;
        }

        // At least one filter should be checked
        if (!chValidateTickets.isChecked() && !chValidateVouchers.isChecked()){
            chValidateTickets.setError(getString(R.string.error_validate_vouchers));
            focusView = chValidateTickets;
            error = true;
        }

        // If venue checkbox is active, then venue can't be empty
        String venue = tVenue.getText().toString();
        if (chVenue.isChecked() && TextUtils.isEmpty(venue)){
            tVenue.setError(getString(R.string.error_empty_venue));
            focusView = tVenue;
            error = true;
        }

        // The adapter is null until the spinner has been filled, which happens only once a server
        // is known or a search has succeeded.
        if(spWebservices.getAdapter() != null) {
            // Blocks saving while the "add manual" placeholder is selected, because it has no URL
            // in availableServers.
            if ((spWebservices.getSelectedItemPosition() + 1) == spWebservices.getAdapter().getCount()
                    && spWebservices.getSelectedItem().equals(getString(R.string.add_manual))) {
                etWebserviceIp.setError(getString(R.string.error_empty_ip));
                focusView = etWebserviceIp;
                error = true;
            }
        }

        if (error) {
            // There was an error; focus the form field with an error.
            focusView.requestFocus();
            result = false;
        }

        return result;
    }

    /**
     * Flash and autofocus only make sense with the camera on, so both follow the camera switch.
     */
    public void enableCameraOptions(Boolean enabled){
        chFlash.setEnabled(enabled);
        chAutofocus.setEnabled(enabled);
    }

    /**
     * Nothing is written unless validation passes; the edits are made on the object returned by
     * getConfiguration, then saveConfiguration is called with no argument and the screen closes.
     */
    public void saveConfiguration(){
        if (validateConfiguration()){
            ConfigurationDAO mConfigurationDAO = ConfigurationDAO.getInstance(getApplicationContext());
            Configuration mConfiguration = mConfigurationDAO.getConfiguration();

            String venue = tVenue.getText().toString();
            // An empty venue is stored as null, which onCreate reads back as the venue filter
            // being off.
            if(!venue.isEmpty())
                mConfiguration.setVenue(venue);
            else
                mConfiguration.setVenue(null);

            mConfiguration.setAccessGate(tAccessGate.getText().toString());

            mConfiguration.setSound(swSound.isChecked());

            mConfiguration.setExtraInfo(swExtraInfo.isChecked());

            mConfiguration.setExit(swExit.isChecked());

            mConfiguration.setValidateTickets(chValidateTickets.isChecked());
            mConfiguration.setValidateVouchers(chValidateVouchers.isChecked());
            
            if (chDateBefore.isChecked()){
                // Translates the spinner position to minutes, e.g. position 6 stores 120;
                // unchecked stores -1.
                int before = minutesSpinnerDates[spDateBefore.getSelectedItemPosition()];
                mConfiguration.setMinutesBeforeSession(before);
            }else {
                mConfiguration.setMinutesBeforeSession(-1);
            }

            if (chDateAfter.isChecked()){
                int after = minutesSpinnerDates[spDateAfter.getSelectedItemPosition()];
                mConfiguration.setMinutesAfterSession(after);
            }else {
                mConfiguration.setMinutesAfterSession(-1);
            }

            // Safe to parse without a try because validateConfiguration already rejected
            // non-numeric text.
            Integer iDaysCleanDb = Integer.valueOf(tDaysCleanLocalDb.getText().toString());
            mConfiguration.setDaysKeepLocalData(iDaysCleanDb);

            mConfiguration.setOnlineValidation(chValidateOnline.isChecked());

            mConfiguration.setCameraActive(swCamera.isChecked());
            mConfiguration.setAutofocus(chAutofocus.isChecked());
            mConfiguration.setFlash(chFlash.isChecked());
            mConfiguration.setManualInput(chManualInput.isChecked());

            mConfiguration.setWebserviceActive(chWebserviceActive.isChecked());

            // Looks the URL up by the selected display name in availableServers; with the web
            // service off both URL and name are cleared.
            String wsUrl = mConfiguration.getWebserviceActive()
                    ? getWebServiceUrlByName(spWebservices.getSelectedItem().toString())
                    : null;
            mConfiguration.setWebserviceUrl(wsUrl);
            mConfiguration.setWebserviceName(mConfiguration.getWebserviceActive()
                                                ? spWebservices.getSelectedItem().toString()
                                                : null);
            // The API client points to the selected web service when one is active, otherwise to
            // the configuration's general URL.
            String urlBaseWs = !mConfiguration.getWebserviceActive() ? mConfiguration.getUrl() : wsUrl;
            BarcodeApiClient.getInstance().setUrlBaseWebServices(urlBaseWs);

            // Logs in again with the stored credentials against the base URL just set, before the
            // configuration is saved and the screen finishes.
            UserLoginTask userLoginTask = new UserLoginTask(mConfiguration.getUser(),
                    mConfiguration.getPassword(),
                    this);
            userLoginTask.execute();

            // Save information in DB
            mConfigurationDAO.saveConfiguration();

            // Close this screen
            finish();
        }
    }

    /**
     * Widget changes live only in the views, so finishing discards them.
     */
    public void cancelConfiguration() {
        // Close this screen without saving
        finish();
    }

    /**
     * Shown when a search found no server; the user may enter a specific IP, and confirming hands
     * it to performDeeperSearch.
     */
    private void createDialogDeeperSearch() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A new EditText is created for each dialog and kept in input_ip so the positive button
        // can read it.
        input_ip = new EditText(this);
        input_ip.setHint(getString(R.string.ip_default_hint));
        builder.setMessage(R.string.deeper_search_dialog)
                .setTitle(R.string.deeper_search_dialog_title);

        builder.setView(input_ip);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                performDeeperSearch(input_ip.getText().toString());
            }
        });

        // Backing out of the deeper search, with its cancel button or the back key, turns the web
        // service off and hides the manual IP form. This keeps the screen from being left waiting
        // for a server.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                chWebserviceActive.setChecked(false);
                layoutWebserviceIp.setVisibility(View.GONE);
                btnRefreshWebservice.setEnabled(false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                chWebserviceActive.setChecked(false);
                layoutWebserviceIp.setVisibility(View.GONE);
                btnRefreshWebservice.setEnabled(false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each call doubles the timeout, so with a base of T the first retry uses 2T and the second 4T
     * until a refresh or re-check resets it. A valid IP is probed alone; any other text, including
     * an empty one, rescans the whole subnet.
     */
    private void performDeeperSearch(final String ip) {
        wsSearchTimeout = 2 * wsSearchTimeout;
        if(NetworkUtil.validateIpAddress(ip))
            new WebserviceSearcherTask().execute(ip);
        else
            new WebserviceSearcherTask().execute();
    }

    /**
     * Linear search of minutesSpinnerDates; returns the first matching index, e.g. 2880 gives 9,
     * and 0 when no entry matches.
     */
    private int getPositionSpinnerDate(int minutes){
        int position = 0;
        for (int i = 0; i < minutesSpinnerDates.length; i++) {
            if (minutesSpinnerDates[i] == minutes){
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Reverse lookup in the URL-to-name map; returns the first URL in HashMap iteration order
     * whose name matches, or null when none does, so two servers with the same name resolve to
     * either one.
     */
    private String getWebServiceUrlByName(String name){
        String url = null;
        for (HashMap.Entry<String, String> pair: availableServers.entrySet()) {
            if(pair.getValue().equals(name)){
                url = pair.getKey();
                break;
            }
        }
        return url;
    }

    /**
     * Replaces the spinner contents and reattaches the listener; callers place the "add manual"
     * text as the last element.
     */
    private void reloadIpSpinner(final String[] contents) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, contents);
        spWebservices.setAdapter(adapter);

        spWebservices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Shows the manual IP form only when the last entry is picked and its text is the
                // "add manual" string; the cast works because the dropdown item layout is a
                // TextView.
                if ((position + 1) == parentView.getCount()) {
                    if (((TextView) selectedItemView).getText()
                            .equals(getString(R.string.add_manual))) {
                        layoutWebserviceIp.setVisibility(View.VISIBLE);
                        // Clears any previous address so a stale IP is not probed by mistake.
                        etWebserviceIp.setText("");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Searches off the UI thread; called with no argument it scans the Wi-Fi subnet, with one IP
     * it checks just that address, and it returns a map from server URL to server name.
     */
    private class WebserviceSearcherTask extends AsyncTask<String, Integer, HashMap<String, String>> {

        private static final String LOG_TAG = "WebserviceSearcherTask";

        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate, non-cancelable progress dialog that stays up until onPostExecute
            // dismisses it; the manual IP form is hidden while searching.
            dialog = ProgressDialog.show(ConfigurationActivity.this, "", getString(R.string.loading), true);
            layoutWebserviceIp.setVisibility(View.GONE);
        }

        @Override
        protected HashMap<String, String> doInBackground(String... specific_ip) {
            // Local map, separate from the activity field, which is only replaced in onPostExecute
            // on the UI thread.
            HashMap<String, String> availableServers = new HashMap<>();

            String checkSubDir = Constants.WEBSERVICE_API_DIRECTORY + Constants.WEBSERVICE_CHECK_DIRECTORY;

            // With no IP given, the candidate list becomes every host address of the current
            // subnet.
            if(specific_ip.length == 0) {
                try {
                    NetworkInterface inetAddress = NetworkInterface.getByInetAddress(Inet4Address.getLocalHost());

                    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
                    // The Wi-Fi connection address and a mask length form a CIDR string that
                    // SubnetUtils expands into its host addresses.
                    String ipAddress = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

                    int netmask = 32 - inetAddress.getInterfaceAddresses().get(1).getNetworkPrefixLength();

                    SubnetUtils subnetUtils = new SubnetUtils(ipAddress + "/" + netmask);
                    SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();

                    specific_ip = subnetInfo.getAllAddresses();
                }catch(Exception e){
                    // Any failure here returns an empty map, which leads onPostExecute to open the
                    // deeper-search dialog.
                    return availableServers;
                }
            }

            // One parameter map per address and port pair, e.g. 254 addresses and one port give
            // 254 checks; directory and timeout are shared through commonParams.
            List<Map<String, Object>> paramList = new ArrayList<>();

            HashMap<String, Object> commonParams = new HashMap<>();
            commonParams.put(IpCheckerThread.IP_CHECK_DIR_PARAMETER, checkSubDir);
            commonParams.put(IpCheckerThread.IP_TIMEOUT_PARAMETER, wsSearchTimeout);

            for(String ipAddress : specific_ip){
                // The same builder is shared by all port entries of this address.
                StringBuilder currIpAddress = new StringBuilder("http://").append(ipAddress);

                for(Integer port: ports){
                    HashMap<String, Object> parameters = new HashMap<>();
                    parameters.put(IpCheckerThread.IP_PARAMETER, currIpAddress);
                    parameters.put(IpCheckerThread.IP_PORT_PARAMETER, port);

                    paramList.add(parameters);
                }
            }

            try {
                // Runs the checks with at most MAX_CONCURRENT_THREADS in parallel, bounded by the
                // same timeout used per check.
                PoolHilos poolHilos = new PoolHilos(IpCheckerThread.class, paramList, commonParams, Constants.MAX_CONCURRENT_THREADS, wsSearchTimeout);
                poolHilos.ejecutarHilos();

                for(Hilo hilo : poolHilos.getHilosEjecutados()){
                    ResultadoHilo resultado = hilo.getResultado();

                    // Only checks that finished OK contribute; a repeated response IP overwrites
                    // the earlier name.
                    if(resultado.getResultado().equals(ResultadoHilo.ResultadoEjecucion.OK)){
                        Map<String, Object> result = hilo.getResultado().getResult();
                        String resultIp = (String) result.get(IpCheckerThread.RESPONSE_IP);
                        String resultName = (String) result.get(IpCheckerThread.RESPONSE_NAME);

                        availableServers.put(resultIp, resultName);
                    }
                }

            }catch(Exception e){
                // A pool failure is only logged; whatever servers were collected so far are still
                // returned.
                Log.d(LOG_TAG, "Thread pool execution failed");
                e.printStackTrace();
            }

            return availableServers;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);

            // The activity's map is replaced even by an empty result, so later name lookups see
            // only this search's servers.
            availableServers = result;

            if(result.size() > 0) {
                spWebservices.setEnabled(true);
                btnRefreshWebservice.setEnabled(true);
                // One slot per server plus one for "add manual"; with two servers the array has
                // three entries and index 2 holds the manual option.
                String[] arraySpinner = new String[result.size() + 1];
                int i = 0;

                for (HashMap.Entry<String, String> pair: result.entrySet()) {
                    arraySpinner[i] = pair.getValue();
                    i++;
                }

                arraySpinner[result.size()] = getString(R.string.add_manual);
                reloadIpSpinner(arraySpinner);

            }else{
                // No server found: the spinner is locked and the user is offered a deeper search
                // or a specific IP.
                spWebservices.setEnabled(false);
                createDialogDeeperSearch();
            }

            // Dismissed in both branches so the progress dialog never stays on screen after a
            // search.
            dialog.dismiss();
        }
    }

}
