package es.caldevel.controlacceso.app;

import android.app.Application;

public class Palco4Application extends Application {
	
	/**
	 * Both flags start as null, and unboxing them before the first set call throws.
	 */
	private Boolean connected;
	private Boolean server_access;
	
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
