/*
 * Plain mutable set of settings: user, password and token, venue and access gate, minutes before
 * and after a session, which barcode kinds to validate, online validation, camera and input
 * options, an optional web service, the number of days local data is kept, and an exit flag. It
 * holds no logic and checks nothing; every default comes from a field initialiser. Fields without
 * one (user, password, token, venue, accessGate, url) start null, and the boxed Boolean getters
 * return null only after a setter was given null.
 */
package es.caldevel.controlacceso.data;

/**
 * This class represents the values of the configuration
 */
public class Configuration {
	private String user;
	private String password;
	/**
	 * Starts at -999999 rather than null, so getIdUser returns that value until setIdUser is
	 * called.
	 */
	private Integer idUser = -999999;
	private String token;
	/**
	 * Both minute fields start at -1, not null.
	 */
	private Integer minutesBeforeSession = -1;
	private Integer minutesAfterSession = -1;
	private String venue;
	private String accessGate;
	/**
	 * Sound starts on and extra info off; both are read through hasSound and hasExtraInfo instead
	 * of get methods.
	 */
	private Boolean sound = true;
	private Boolean extraInfo = false;
	private String url;
	/**
	 * Defaults to 8 days.
	 */
	private Integer daysKeepLocalData = 8; 
	/**
	 * Only tickets are validated by default, not vouchers, and online validation starts off.
	 */
	private Boolean validateVouchers = false;
	private Boolean validateTickets = true;
	private Boolean onlineValidation = false;
	/**
	 * The underscored fields are reached through camel-case accessors such as getCameraActive and
	 * setManualInput; the camera and manual input start on, autofocus and flash off.
	 */
	private Boolean camera_active = true;
	private Boolean autofocus = false;
	private Boolean flash = false;
	private Boolean development = false;
	private Boolean manual_input = true;
	/**
	 * The web service starts off, with an empty URL and name rather than null, so string methods
	 * can be called on them until a setter stores null.
	 */
	private Boolean webservice_active = false;
	private String webservice_url = "";
	private String webservice_name = "";
	/**
	 * Starts false.
	 */
	private Boolean exit = false; 
	
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public Integer getIdUser() {
		return idUser;
	}
	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
	}
	public Integer getMinutesBeforeSession() {
		return minutesBeforeSession;
	}
	public void setMinutesBeforeSession(Integer minutesBeforeSession) {
		this.minutesBeforeSession = minutesBeforeSession;
	}
	public Integer getMinutesAfterSession() {
		return minutesAfterSession;
	}
	public void setMinutesAfterSession(Integer minutesAfterSession) {
		this.minutesAfterSession = minutesAfterSession;
	}
	public String getVenue() {
		return venue;
	}
	public void setVenue(String venue) {
		this.venue = venue;
	}
	public String getAccessGate() {
		return accessGate;
	}
	public void setAccessGate(String accessGate) {
		this.accessGate = accessGate;
	}

	/**
	 * Returns the boxed value; using it in a condition throws NullPointerException if setSound was
	 * given null.
	 */
	public Boolean hasSound() {
		return sound;
	}

	public void setSound(Boolean sound) {
		this.sound = sound;
	}

	public Boolean hasExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(Boolean extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getDaysKeepLocalData() {
		return daysKeepLocalData;
	}

	public void setDaysKeepLocalData(Integer daysKeepLocalData) {
		this.daysKeepLocalData = daysKeepLocalData;
	}

	public Boolean getOnlineValidation() {
		return onlineValidation;
	}

	public void setOnlineValidation(Boolean onlineValidation) {
		this.onlineValidation = onlineValidation;
	}

	public Boolean getDevelopment() {
		return development;
	}

	public void setDevelopment(Boolean development) {
		this.development = development;
	}

	public Boolean getValidateVouchers() {
		return validateVouchers;
	}
	
	public void setValidateVouchers(Boolean validateVouchers) {
		this.validateVouchers = validateVouchers;
	}

	public Boolean getValidateTickets() {
		return validateTickets;
	}

	public void setValidateTickets(Boolean validateTickets) {
		this.validateTickets = validateTickets;
	}
	
	public Boolean getAutofocus() {
		return autofocus;
	}

	public void setAutofocus(Boolean autofocus) {
		this.autofocus = autofocus;
	}

	public Boolean getFlash() {
		return flash;
	}

	public void setFlash(Boolean flash) {
		this.flash = flash;
	}

	public Boolean getCameraActive() {
		return camera_active;
	}

	public void setCameraActive(Boolean camera_active) {
		this.camera_active = camera_active;
	}

	public Boolean getManualInput() {
		return manual_input;
	}

	public void setManualInput(Boolean manual_input) {
		this.manual_input = manual_input;
	}
	
	public Boolean getWebserviceActive() {
		return webservice_active;
	}

	public void setWebserviceActive(Boolean webservice_active) {
		this.webservice_active = webservice_active;
	}
	
	public String getWebserviceUrl() {
		return webservice_url;
	}

	public void setWebserviceUrl(String webservice_url) {
		this.webservice_url = webservice_url;
	}

	public String getWebserviceName() {
		return webservice_name;
	}

	public void setWebserviceName(String webservice_name) {
		this.webservice_name = webservice_name;
	}
	public Boolean getExit() {
		return exit;
	}
	public void setExit(Boolean exit) {
		this.exit = exit;
	}

}
