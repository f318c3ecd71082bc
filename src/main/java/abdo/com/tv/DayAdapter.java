/*
 * Supplies day-number cells for a month grid, marking the selected day and also today, but today
 * only when the shown month is the current one. The constructor copies today's date and the shown
 * month and year out of the two calendars; setSelectedDay moves the highlight and triggers a
 * redraw.
 */
package abdo.com.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

public class DayAdapter extends BaseAdapter {

    private Context context;
    private List<Integer> days;
    private int selectedDay;
    private int todayDay, todayMonth, todayYear;
    private int currentMonth, currentYear;

    /**
     * Month and year are copied now, so a later change to calendar is not seen; showing another
     * month needs a new adapter.
     */
    public DayAdapter(Context context, List<Integer> days, int selectedDay, Calendar today, Calendar calendar) {
        this.context = context;
        this.days = days;
        this.selectedDay = selectedDay;
        this.todayDay = today.get(Calendar.DAY_OF_MONTH);
        this.todayMonth = today.get(Calendar.MONTH);
        this.todayYear = today.get(Calendar.YEAR);
        this.currentMonth = calendar.get(Calendar.MONTH);
        this.currentYear = calendar.get(Calendar.YEAR);
    }

    public void setSelectedDay(int day) {
        this.selectedDay = day;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return days.size(); }
    @Override public Object getItem(int pos) { return days.get(pos); }
    /**
     * Ids are list positions, not day values.
     */
    @Override public long getItemId(int pos) { return pos; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_day, parent, false);
        }

        TextView tvDay = convertView.findViewById(R.id.tv_day);
        int day = days.get(position);
        tvDay.setText(String.valueOf(day));

        // The selected state takes priority over today. Matching is by day value, so a list
        // holding the same number twice highlights both cells.
        if (day == selectedDay) {
            tvDay.setBackgroundResource(R.drawable.tab_selected);
        } else if (day == todayDay && currentMonth == todayMonth && currentYear == todayYear) {
            tvDay.setBackgroundResource(R.drawable.tab_server);
        } else {
            tvDay.setBackgroundResource(R.drawable.tab_unselected);
        }

        return convertView;
    }
}
