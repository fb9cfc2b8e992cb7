/*
 * Application subclass that purges old local barcode rows at startup and holds two app-wide flags;
 * BarcodeDAO casts the application context to this class and reads getServerAccess().
 */
package es.caldevel.controlacceso.app;

import android.app.Application;

import es.caldevel.controlacceso.dao.BarcodeDAO;

public class Palco4Application extends Application {
	
	private Boolean connected = false;
	/**
	 * Starts false, so validation stays local until something sets server access.
	 */
	private Boolean server_access = false;

	@Override
	public void onCreate() {
		super.onCreate();
		BarcodeDAO.getInstance(this).cleanOldBarcodes();
	}
	
	public Boolean getConnected() {
		return connected;
	}

	public void setConnected(Boolean connected) {
		this.connected = connected;
	}

	public Boolean getServerAccess() {
		return server_access;
	}

	public void setServerAccess(Boolean server_access) {
		this.server_access = server_access;
	}

}
