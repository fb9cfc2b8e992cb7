/*
 * Holds one barcode, used both as a request to the access service and as its reply. The access
 * date is kept in two forms that stay in sync: a Joda DateTime and its ISO-8601 text. Only the
 * text is serialized. Each setter rebuilds the other form, and each getter rebuilds a missing form
 * on demand.
 */
package es.caldevel.data;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Barcode implements Serializable {

    private static final long serialVersionUID = 6839168314413942088L;

    /**
     * These codes are the values expected in the status field of a reply.
     */
    public static final int NEW = 0;
    public static final int CANCELLED = 1;
    public static final int USED = 2;
    public static final int UNAUTHORIZED = 3;
    public static final int INVALID = 4;
    // Para las llamadas al servicio.
    private String barcode;
    /**
     * Because this field is transient, it is null after deserialization. getAccessDate then
     * rebuilds it from accessDateStr.
     */
    private transient DateTime accessDate;
    private String accessDateStr;
    private String accessGate;
    /**
     * This starts as FALSE, so a request counts as an entry unless the caller sets it otherwise.
     */
    private Boolean exit = Boolean.FALSE;

    // Para las respuestas
    private Integer status;
    private String zone;
    private Integer sessionId;
    private Integer zoneId;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getZoneId() {
        return zoneId;
    }

    public void setZoneId(Integer zoneId) {
        this.zoneId = zoneId;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public DateTime getAccessDate() {
        // This lazily parses the stored text by going through setAccessDateStr, which also writes
        // the same text back.
        if (accessDate == null && accessDateStr != null) {
            setAccessDateStr(accessDateStr);
        }
        return accessDate;
    }

    public void setAccessDate(DateTime accessDate) {
        if (accessDate != null) {
            // The text uses Joda's full ISO date-time format with milliseconds and offset, the
            // same format setAccessDateStr parses.
            accessDateStr = ISODateTimeFormat.dateTime().print(accessDate);
        } else {
            accessDateStr = null;
        }
        this.accessDate = accessDate;
    }

    public String getAccessDateStr() {
        if (accessDateStr == null && accessDate != null) {
            // Rebuilds the text from the DateTime through setAccessDate, so both fields agree
            // afterwards.
            setAccessDate(accessDate);
        }
        return accessDateStr;
    }

    public void setAccessDateStr(String accessDateStr) {
        if (accessDateStr != null) {
            // Joda throws IllegalArgumentException on text not in that format. This happens before
            // either field is assigned, so the old values stay.
            this.accessDate = ISODateTimeFormat.dateTime().parseDateTime(accessDateStr);
        } else {
            this.accessDate = null;
        }
        this.accessDateStr = accessDateStr;
    }

    public String getAccessGate() {
        return accessGate;
    }

    public void setAccessGate(String accessGate) {
        this.accessGate = accessGate;
    }

    /**
     * ONLY FOR RESULTS.
     *
     * @return Integer status.
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * ONLY FOR RESULTS.
     *
     * @param status Integer.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getExit() {
        return exit;
    }

    public void setExit(Boolean exit) {
        this.exit = exit;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // This reads the field directly rather than the getter, so the text shows null when no
        // date is set. Zone and exit are not printed.
        builder.append("Barcode [barcode=").append(barcode).append(", accessDateStr=").append(accessDateStr).append(", accessGate=").append(accessGate).append(", status=").append(status)
                .append(", sessionId=").append(sessionId).append(", zoneId=").append(zoneId).append("]");

        return builder.toString();
    }

}
