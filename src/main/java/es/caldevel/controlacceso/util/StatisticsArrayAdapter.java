/*
 * Binds a list of StatisticsData into statistics_element_layout rows, one per position, showing
 * the date, the hour and labelled ticket and voucher counts. It uses the view-holder pattern: a
 * new row is inflated once and its four TextViews are cached in the view's tag, and a recycled
 * convertView reuses that cached holder. getView reads from the same list reference that was
 * handed to the ArrayAdapter superclass.
 */
package es.caldevel.controlacceso.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import es.caldevel.controlacceso.R;
import es.caldevel.controlacceso.data.StatisticsData;

import java.util.List;

public class StatisticsArrayAdapter extends ArrayAdapter<StatisticsData> {

    private final Activity context;
    private List<StatisticsData> list;

    public StatisticsArrayAdapter(Activity context, List<StatisticsData> list) {
        super(context, R.layout.statistics_element_layout, list);
        this.context = context;
        this.list = list;
    }

    /**
     * Caches the row's TextViews so that findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        protected TextView tDate;
        protected TextView tHour;
        protected TextView tTickets;
        protected TextView tVouchers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.statistics_element_layout, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.tDate = (TextView) view.findViewById(R.id.stat_date);
            viewHolder.tHour = (TextView) view.findViewById(R.id.stat_hour);
            viewHolder.tTickets = (TextView) view.findViewById(R.id.stat_tickets);
            viewHolder.tVouchers = (TextView) view.findViewById(R.id.stat_vouchers);
            view.setTag(viewHolder);
        } else {
            view = convertView;
        }
        // Works for both branches because every row this adapter inflates gets its holder set as
        // tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        StatisticsData element = list.get(position);
        holder.tDate.setText(element.getDate());
        holder.tHour.setText(element.getHour());
        // Shows the label text from resources, then ": " and the count, for example the label
        // followed by ": 12" when getNumTickets returns 12.
        holder.tTickets.setText(context.getString(R.string.statistics_tickets)+": "+Integer.toString(element.getNumTickets()));
        holder.tVouchers.setText(context.getString(R.string.statistics_vouchers)+": "+Integer.toString(element.getNumVouchers()));
        return view;
    }
}
