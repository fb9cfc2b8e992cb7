/*
 * Keeps a cached list of per-session barcode counts built from one grouped query over the barcodes
 * table, with rows whose es_entrada is set counted as tickets and the rest as vouchers.
 * getStatistics rebuilds the list when none exists or the last database load is more than five
 * minutes old. updateStatistics adds one new barcode to the cached list in place, unless the
 * getStatistics call inside it has just rebuilt the list. reload forces a rebuild by backdating
 * the load time. A single instance is shared through getInstance, and lastDateStatistics records
 * when the list last changed by either path.
 */
package es.caldevel.controlacceso.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import es.caldevel.controlacceso.data.BarcodeData;
import es.caldevel.controlacceso.data.StatisticsData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StatisticsDAO {
	/**
	 * One row per session date and es_entrada value, newest session first, so the two rows of one
	 * date are always adjacent for the merging loop in getStatistics.
	 */
	private static final String SELECT_STATISTICS = "SELECT date_session, es_entrada, COUNT(*) NUM FROM barcodes GROUP BY date_session, es_entrada ORDER BY date_session DESC, es_entrada";
	/**
	 * Five minutes in milliseconds: 5*60*1000 = 300000.
	 */
	private static final Long TIME_RELOAD_STATISTICS = 5*60*1000L;
	private Context context;
	private List<StatisticsData> statisticsData = null;
	private Date lastDateStatistics = null;
	private Date lastDateLoadStatisticsDb = null;
	private static StatisticsDAO instance = null;
	
	private DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
	@SuppressLint("SimpleDateFormat")
	private DateFormat timeFormatter = new SimpleDateFormat("HH:mm");
	
	private StatisticsDAO(Context context) {
		this.context = context;
	}
	
	public static StatisticsDAO getInstance(Context context) {
		// Each call after the first replaces the stored context with the application context of
		// the one passed in.
		if (instance == null) instance = new StatisticsDAO(context.getApplicationContext());
		else instance.context = context.getApplicationContext();
		return instance;
	}
	
	public List<StatisticsData> getStatistics() {
		// The lock is the shared static constant, so concurrent rebuilds by any caller are
		// serialised.
		synchronized(TIME_RELOAD_STATISTICS) {
			// When statisticsData is null the second test is skipped, so the still-null
			// lastDateLoadStatisticsDb is never read; a list loaded at time t is rebuilt by a call
			// at t+300001 ms.
			if (statisticsData == null || System.currentTimeMillis() - lastDateLoadStatisticsDb.getTime() > TIME_RELOAD_STATISTICS) {
				// A new list replaces the old one, so callers holding the previous list keep the
				// stale copy.
				statisticsData = new ArrayList<StatisticsData>();
				SQLiteDatabase db = DatabaseManager.getInstance(context).getWritableDatabase();
				Cursor c = db.rawQuery(SELECT_STATISTICS, null);
				// On an empty table the cursor is already after the last row, so the loop does not
				// run and the list stays empty.
				c.moveToFirst();
				StatisticsData sData = null;
				while (!c.isAfterLast()) {
					long sessionDate = c.getLong(0);
					// Any nonzero value counts as true.
					boolean esEntrada = c.getInt(1) == 0 ? false : true;
					int num = c.getInt(2);
					
					// A second row for the same date updates the entry made from the first; rows
					// (T,0,4) then (T,1,7) give one entry with 4 vouchers and 7 tickets.
					if (sData != null && sData.getSessionDate() == sessionDate) {
						if (esEntrada) {
							sData.setNumTickets(num);
						} else {
							sData.setNumVouchers(num);
						}
					} else {
						sData = createStatisticsData(sessionDate, esEntrada, num);
						statisticsData.add(sData);
					}
					
					
					c.moveToNext();
				}
				c.close();
				
				// Both fields point at the same Date object, which updateStatistics compares by
				// reference.
				lastDateStatistics = lastDateLoadStatisticsDb = new Date();
			}
		}

		return statisticsData;
	}
	
	void updateStatistics(BarcodeData barcodeData) {
		// getStatistics assigns a new Date only when it rebuilds, so a changed reference means the
		// list was just reloaded from the database.
		Date previousLastDateLoadStatisticsDb = lastDateLoadStatisticsDb;
		getStatistics();
		if (previousLastDateLoadStatisticsDb != lastDateLoadStatisticsDb) {
			//ya se ha cargado en la función anterior, no hacer que no todo está actualizado con el update
		} else {
			boolean found = false;
			long sessionDate = barcodeData.getSessionDate().getTime();
			// The loop does not stop at the first match, so every entry with this session date is
			// incremented.
			for (StatisticsData s : statisticsData) {
				if (s.getSessionDate() == sessionDate) {
					found = true;
					if (barcodeData.getEsEntrada()) {
						s.setNumTickets(s.getNumTickets()+1);
					} else {
						s.setNumVouchers(s.getNumVouchers()+1);
					}
				}
			}
			// A session not yet in the list gets a new entry with a count of 1, appended at the
			// end rather than in date order.
			if (!found) {
				StatisticsData s = createStatisticsData(sessionDate, barcodeData.getEsEntrada(), 1);
				statisticsData.add(s);
			}
			
			lastDateStatistics = new Date();
			
		}
	}


	/**
	 * Formats the session timestamp as a locale short date and as HH:mm, and sets only the counter
	 * chosen by esEntrada, leaving the other at the default StatisticsData gives it.
	 */
	private StatisticsData createStatisticsData(long sessionDate, boolean esEntrada, int num) {
		StatisticsData sData = new StatisticsData();

		sData.setSessionDate(sessionDate);
		Date date = new Date(sessionDate);
		sData.setDate(dateFormatter.format(date));
		sData.setHour(timeFormatter.format(date));
		
		if (esEntrada) {
			sData.setNumTickets(num);
		} else {
			sData.setNumVouchers(num);
		}
		return sData;
	}
	
	public Date getLastDateStatistics() {
		return lastDateStatistics;
	}
	
	void reload() {
		// One millisecond after the epoch is always more than five minutes ago, so the age test in
		// getStatistics forces a rebuild.
		lastDateLoadStatisticsDb = new Date(1);
		getStatistics();
	}
}
