/*
 * Mutable holder for one barcode record: the raw string, the parsed fields (venue, session date,
 * sale id, sequence number, entry flag) and the validation details (result, dates, user, gate,
 * offline and upload flags, extra info). All fields are boxed, so any that are never set stay
 * null, except uploaded. Equality is defined only against a Barcode of another package, and the
 * outcomes of validation are named as int constants at the end.
 */
package es.caldevel.controlacceso.data;

import es.caldevel.data.Barcode;

import java.util.Date;

/**
 * This Class represents a database representation of the barcode.
 */
public class BarcodeData {

	private String barcode;
	private String venue;
	private Date sessionDate;
	private Integer idVenta;
	private Integer nSeq;
	private Boolean esEntrada;
	private Integer validationResult;
	
	private Date validationDate;
	private Date previousValidationDate;
	private Integer idUser;
	private String accessGate;
	private Boolean offline;
	
	/**
	 * Only uploaded has a starting value; every other Boolean here starts null, and testing one in
	 * an if, as StatisticsDAO does with getEsEntrada, throws NullPointerException until it is set.
	 */
	private Boolean uploaded = false;
	private String extraInfo;
	
	public BarcodeData() {}
	/**
	 * Constructor with the raw barcode string
	 */
	public BarcodeData(String barcode) {
		this.barcode = barcode;
	}
	/**
	 * Constructor to use with the parsed barcode
	 */
	public BarcodeData(String venue, Date sessionDate, Integer idVenta, Integer nSeq, Boolean esEntrada) {
		this.venue = venue;
		this.sessionDate = sessionDate;
		this.idVenta = idVenta;
		this.nSeq = nSeq;
		this.esEntrada = esEntrada;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public String getVenue() {
		return venue;
	}
	public void setVenue(String venue) {
		this.venue = venue;
	}
	public Date getSessionDate() {
		return sessionDate;
	}
	public void setSessionDate(Date sessionDate) {
		this.sessionDate = sessionDate;
	}
	public Integer getIdVenta() {
		return idVenta;
	}
	public void setIdVenta(Integer idVenta) {
		this.idVenta = idVenta;
	}
	public Integer getnSeq() {
		return nSeq;
	}
	public void setnSeq(Integer nSeq) {
		this.nSeq = nSeq;
	}
	public Boolean getEsEntrada() {
		return esEntrada;
	}
	public void setEsEntrada(Boolean esEntrada) {
		this.esEntrada = esEntrada;
	}
	
	public Integer getValidationResult() {
		return validationResult;
	}
	public void setValidationResult(Integer validationResult) {
		this.validationResult = validationResult;
	}
	public Date getValidationDate() {
		return validationDate;
	}
	public void setValidationDate(Date validationDate) {
		this.validationDate = validationDate;
	}
	public Date getPreviousValidationDate() {
		return previousValidationDate;
	}
	public void setPreviousValidationDate(Date previousValidationDate) {
		this.previousValidationDate = previousValidationDate;
	}
	public Integer getIdUser() {
		return idUser;
	}
	public void setIdUser(Integer idUser) {
		this.idUser = idUser;
	}
	public String getAccessGate() {
		return accessGate;
	}
	public void setAccessGate(String accessGate) {
		this.accessGate = accessGate;
	}
	public Boolean getOffline() {
		return offline;
	}
	public void setOffline(Boolean offline) {
		this.offline = offline;
	}
	
	public Boolean getUploaded() {
		return uploaded;
	}
	public void setUploaded(Boolean uploaded) {
		this.uploaded = uploaded;
	}
	public String getExtraInfo() {
		return extraInfo;
	}
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	/**
	 * Returns true for the same instance or for a Barcode whose barcode, access date converted
	 * with toDate and access gate all equal this object's; another BarcodeData, even with
	 * identical fields, is never equal. Null fields on this side just compare unequal, but any of
	 * b's getters returning null throws.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof Barcode) {
			Barcode b = (Barcode)o;
			if (b.getBarcode().equals(getBarcode()) && b.getAccessDate().toDate().equals(getValidationDate())
					&& b.getAccessGate().equals(getAccessGate())) {
				return true;
			}
		}
		return false;
	}
	
	

	/**
	 * Result codes 0 to 5, one per validation outcome, with 0 for a valid barcode.
	 */
	public static final int BARCODE_RESULT_VALID = 0;
	public static final int BARCODE_RESULT_WRONG_FORMAT = 1;
	public static final int BARCODE_RESULT_INVALID_SESSION = 2;
	public static final int BARCODE_RESULT_USED = 3;
	public static final int BARCODE_RESULT_WRONG_TYPE = 4;
	public static final int BARCODE_RESULT_UNAUTHORIZED = 5;
	
}
