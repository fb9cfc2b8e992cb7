/*
 * Holds one session's statistics row: the session time as a long, its date and hour as separate
 * strings, and the counts of validated tickets and vouchers. The class has only getters and
 * setters with no checks, so unset counts stay 0 and unset strings stay null.
 */
package es.caldevel.controlacceso.data;

/**
 * Estadísticas de una sesión: entradas y bonos validados.
 */
public class StatisticsData {

	private long sessionDate;
	private String date;
	private String hour;
	private int numTickets;
	private int numVouchers;

	public long getSessionDate() {
		return sessionDate;
	}
	public void setSessionDate(long sessionDate) {
		this.sessionDate = sessionDate;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getHour() {
		return hour;
	}
	public void setHour(String hour) {
		this.hour = hour;
	}
	public int getNumTickets() {
		return numTickets;
	}
	public void setNumTickets(int numTickets) {
		this.numTickets = numTickets;
	}
	public int getNumVouchers() {
		return numVouchers;
	}
	public void setNumVouchers(int numVouchers) {
		this.numVouchers = numVouchers;
	}
}
