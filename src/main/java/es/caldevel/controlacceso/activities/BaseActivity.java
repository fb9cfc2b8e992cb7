package es.caldevel.controlacceso.activities;

import android.app.Activity;

/**
 * Base de las pantallas de la aplicación.
 */
public class BaseActivity extends Activity {
}
