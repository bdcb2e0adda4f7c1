/*
 * Builds a month calendar in code once inflation finishes. The layout is vertical: a control row
 * with a previous button, month spinner, year spinner and next button, then a seven-column weekday
 * header grid, then a pager. The single Calendar field holds the state. Navigation methods change
 * it, tell the CalendarListener and call update, which refills the 42-cell day list and then calls
 * updateControls to sync the spinners, the selected cell and the enabled state of the buttons. Day
 * cells hold trailing days of the previous month, the month itself and leading days of the next,
 * with Sunday in the first column.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * A month grid with month and year spinners and previous/next buttons. Each instance keeps its
 * own calendar.
 */
public class JSACalendarView extends LinearLayout {

	/**
	 * onMonthChanged follows month or year navigation, and onDateSelected follows a day tap.
	 */
	public static interface CalendarListener {
		void onMonthChanged(Date date);

		void onDateSelected(Date date);
	}

	protected static class DaysRowWrapper extends AndroidText1RowWrapper {

		public DaysRowWrapper(View row) {
			super(row);
		}
	}

	protected static class DaysArrayAdapter extends JSACustomArrayAdapter<Integer, DaysRowWrapper> {

		/**
		 * Set to the view's calendar instance, so month checks see its later changes.
		 */
		private Calendar calendar;

		public DaysArrayAdapter(Context context, int[] ids, List<Integer> objects) {
			super(DaysRowWrapper.class, context, ids, objects);
		}

		@Override
		public int getItemViewType(int position) {

			// Day types: 0 for a day of the shown month, 2 for the selected one, 1 for any day
			// outside the month.
			boolean selected = getSelectedPosition() == position;

			// Days outside the shown month never get the selected type
			if (JSACalendarView.isInMonth(calendar, position)) {
				return selected ? 2 : 0;
			}

			return 1;
		}

		/**
		 * Left empty; updateRow sets the day text.
		 */
		@Override
		protected void bindRowItem(DaysRowWrapper row, Integer item) {

		}

		@Override
		protected void updateRow(DaysRowWrapper row, int index) {

			Integer dayNumber = getItem(index);
			row.getDayTextView().setText(dayNumber.toString());
		}
	}

	protected static class YearsRowWrapper extends AndroidText1RowWrapper {

		public YearsRowWrapper(View row) {
			super(row);
		}
	}

	protected static class YearsArrayAdapter extends JSACustomArrayAdapter<Integer, YearsRowWrapper> {

		public YearsArrayAdapter(Context context, int mainResID, Integer[] objects) {
			super(YearsRowWrapper.class, context, mainResID, objects);
		}

		@Override
		protected void bindRowItem(YearsRowWrapper row, Integer item) {
			row.getDayTextView().setText(item.toString());
		}
	}

	protected static class MonthsRowWrapper extends AndroidText1RowWrapper {

		public MonthsRowWrapper(View row) {
			super(row);
		}
	}

	protected static class MonthsArrayAdapter extends JSACustomArrayAdapter<String, MonthsRowWrapper> {

		public MonthsArrayAdapter(Context context, int mainResID, String[] objects) {
			super(MonthsRowWrapper.class, context, mainResID, objects);
		}

		@Override
		protected void bindRowItem(MonthsRowWrapper row, String item) {
			row.getDayTextView().setText(item);
		}
	}

	protected static class WeekdaysRowWrapper extends AndroidText1RowWrapper {

		public WeekdaysRowWrapper(View row) {
			super(row);
		}
	}

	private static class AndroidText1RowWrapper extends JSACustomRowWrapper {

		protected TextView mDayTextView;

		public AndroidText1RowWrapper(View row) {
			super(row);
		}

		public TextView getDayTextView() {

			// Looks up android.R.id.text1 once and caches it.
			if(mDayTextView == null) {
				mDayTextView = (TextView)mRow.findViewById(android.R.id.text1);
			}

			return mDayTextView;
		}
	}

	protected static class WeekdaysArrayAdapter extends JSACustomArrayAdapter<String, WeekdaysRowWrapper> {

		public WeekdaysArrayAdapter(Context context, int mainResID, String[] objects) {
			super(WeekdaysRowWrapper.class, context, mainResID, objects);
		}

		@Override
		protected void bindRowItem(WeekdaysRowWrapper row, String item) {
			row.getDayTextView().setText(item);
		}

		/**
		 * All header cells report disabled, so weekday names cannot be clicked.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}

	/**
	 * private
	 **/

	private static List<Integer> getDayNumbers(Calendar calendar) {

		// Example: a 31-day month starting on a Wednesday (offset 3) after a 30-day month gives
		// 28, 29 and 30, then 1 to 31, then 1 to 8, for 42 numbers in all.
		int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDayOffset = getFirstDayOffset(calendar);
		int trailing = getTrailingDays(calendar);

		Calendar previousMonth = Calendar.getInstance();
		previousMonth.setTime(calendar.getTime());
		// Calendar.add clamps the day, so a 31st stays inside a shorter previous month and that
		// month's length is read correctly.
		previousMonth.add(Calendar.MONTH, -1);

		int previousLast = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

		List<Integer> days = new ArrayList<Integer>();

		for (int i = previousLast - firstDayOffset + 1; i <= previousLast; i++) {
			days.add(i);
		}

		for (int i = 1; i <= last; i++) {
			days.add(i);
		}

		for (int i = 1; i <= trailing; i++) {
			days.add(i);
		}

		return days;
	}

	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the offset is 0 to 6 with Sunday
	 * first, whatever the locale's first weekday.
	 */
	private static int getFirstDayOffset(Calendar calendar) {

		Calendar numberCal = Calendar.getInstance();
		numberCal.setTime(calendar.getTime());

		numberCal.set(Calendar.DAY_OF_MONTH, 1);

		return numberCal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	private static boolean isInMonth(Calendar calendar, int dayIndex) {

		int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDayOffset = getFirstDayOffset(calendar);

		// With offset 3 and 31 days, indexes 3 to 33 are in the month.
		return dayIndex >= firstDayOffset && (dayIndex - firstDayOffset) < last;
	}

	private static int getTrailingDays(Calendar calendar) {

		int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDayOffset = getFirstDayOffset(calendar);

		// Six weeks of seven days; even a 31-day month at offset 6 leaves 5 trailing cells.
		int totalCells = 42;
		int trailing = totalCells - last - firstDayOffset;

		return trailing;
	}

	/**
	 * The view's date. setCalendar replaces it with a copy, and getCalendar returns this live
	 * instance.
	 */
	private Calendar calendar = Calendar.getInstance();

	private DaysArrayAdapter daysAdapter;

	private MonthsArrayAdapter monthsAdapter;

	private WeekdaysArrayAdapter weekdaysAdapter;

	private YearsArrayAdapter yearsAdapter;

	// Layout
	private Context context;

	private GridView daysGrid;

	private GridView weekdaysGrid;

	private JSACyclicViewPager viewPager;

	// Control Layout
	private ImageButton nextButton;

	private ImageButton previousButton;

	private Spinner monthSpinner;

	private Spinner yearSpinner;

	// Attributes
	private int startYear;

	private CalendarListener listener;

	private String[] monthNames;

	private String[] weekdayNames;

	private int weekdaysResId;

	private int dayRowResId;

	private int dayTextResId;
	private int dayTodayResId;

	private int monthResId;
	private int monthDropDownResId;

	private int yearResId;
	private int yearDropDownResId;

	private int nextButtonBackgroundResId;
	private int previousButtonBackgroundResId;

	/***
	 * Constructors
	 **/

	public JSACalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/***
	 * private
	 **/

	private void updateWeekdaysAdapter() {
		weekdaysAdapter = new WeekdaysArrayAdapter(context, weekdaysResId, weekdayNames);
		weekdaysGrid.setAdapter(weekdaysAdapter);
	}

	private void updateMonthsAdapter() {
		monthsAdapter = new MonthsArrayAdapter(context, monthResId, monthNames);
		monthsAdapter.setDropDownViewResource(monthDropDownResId);

		monthSpinner.setAdapter(monthsAdapter);
	}

	private void updateYearsAdapter() {

		// Years run from the calendar's year, not today's, down to startYear, newest first; a
		// startYear two below gives three entries. A startYear more than one past the calendar's
		// year makes the array size negative, and the allocation throws.
		int thisYear = calendar.get(Calendar.YEAR);
		int numYears = thisYear - startYear + 1;

		Integer[] years = new Integer[numYears];

		for (int i = years.length - 1; i >= 0; i--) {
			years[i] = thisYear - i;
		}

		yearsAdapter = new YearsArrayAdapter(context, yearResId, years);
		yearsAdapter.setDropDownViewResource(yearDropDownResId);

		yearSpinner.setAdapter(yearsAdapter);
	}

	private void updateDaysAdapter() {

		Context context = this.context;
		int rowResId = dayRowResId;
		int selectedResId = dayTextResId;
		int todayResId = dayTodayResId;
		List<Integer> items = getDayNumbers(calendar);
		daysAdapter = new DaysArrayAdapter(context, new int[]{rowResId, selectedResId, todayResId}, items);
		// The adapter shares this calendar instance, so getItemViewType follows month changes
		// until setCalendar swaps instances.
		daysAdapter.calendar = calendar;
		daysGrid.setAdapter(daysAdapter);
	}

	/***
	 * protected
	 **/

	protected void initViews() {

		//Make linear layout for control
		LinearLayout control = new LinearLayout(context);
		// These params are shared by the control row and the weekday grid: full width, height to
		// content.
		LinearLayout.LayoutParams controlParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		control.setLayoutParams(controlParams);

		//Prev and next buttons
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		previousButton = new ImageButton(context);
		previousButton.setLayoutParams(buttonParams);
		previousButton.setBackgroundResource(previousButtonBackgroundResId);

		nextButton = new ImageButton(context);
		nextButton.setLayoutParams(buttonParams);
		nextButton.setBackgroundResource(nextButtonBackgroundResId);

		//Spinners
		LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		// Zero width with weight 1 splits the space left by the buttons evenly between the two
		// spinners.
		spinnerParams.weight = 1.0f;
		spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
		monthSpinner = new Spinner(context);
		monthSpinner.setLayoutParams(spinnerParams);

		yearSpinner = new Spinner(context);
		yearSpinner.setLayoutParams(spinnerParams);

		//Control Add Subviews
		control.addView(previousButton);
		control.addView(monthSpinner);
		control.addView(yearSpinner);
		control.addView(nextButton);

		//Weekdays Grid
		weekdaysGrid = new GridView(context);
		weekdaysGrid.setLayoutParams(controlParams);

		//Days Grid
		daysGrid = new GridView(context);

		//Calendar Grid
		LinearLayout.LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		// Zero height with weight 1 lets the pager take the height left below the controls and the
		// header.
		gridParams.weight = 1.0f;
		viewPager = new JSACyclicViewPager(getContext());
		viewPager.setLayoutParams(gridParams);

		//Add all subviews
		addView(control);
		addView(weekdaysGrid);
		addView(viewPager);

		//Calendar layout direction
		setOrientation(LinearLayout.VERTICAL);

		//Initialise data
		setupListeners();
		// Listeners come first and need the views built above. update then creates every adapter,
		// since each is still null, before updateControls reads the years and days adapters.
		update(false);
		updateControls();
	}

	protected void setYear(int year) {

		// Month and day are kept. A lenient Calendar moves a day the new year lacks into the next
		// month, such as day 29 of February becoming the first of March.
		calendar.set(Calendar.YEAR, year);

		if (listener != null) {
			listener.onMonthChanged(calendar.getTime());
		}

		update(false);
	}

	protected void selectDay(int dayIndex, int day) {

		int offset = getFirstDayOffset(calendar);

		if (!isInMonth(calendar, dayIndex)) {

			// Cells outside the month lie before or after it: with offset 3, index 1 moves back a
			// month and index 36 moves forward. The month moves before the day is set, so the
			// tapped number lands in that month.
			int monthOffset = dayIndex > offset ? 1 : -1;

			calendar.add(Calendar.MONTH, monthOffset);
		}

		calendar.set(Calendar.DAY_OF_MONTH, day);

		if (listener != null) {
			listener.onDateSelected(calendar.getTime());
		}

		update(false);
	}

	protected void update(boolean complete) {

		// Passing complete forces a fresh days adapter; the other adapters are only built once.
		if (daysAdapter == null || complete) {
			updateDaysAdapter();
		}

		if (monthsAdapter == null) {
			updateMonthsAdapter();
		}

		if (yearsAdapter == null) {
			updateYearsAdapter();
		}

		if (weekdaysAdapter == null) {
			updateWeekdaysAdapter();
		}

		// The day list is refilled and the selection cleared; updateControls then selects the
		// calendar's day again.
		daysAdapter.clear();
		daysAdapter.clearSelection();
		daysAdapter.addItems(getDayNumbers(calendar));
		updateControls();
	}

	protected void setupListeners() {

		// Seven columns, one per weekday, matching the Sunday-first offsets.
		daysGrid.setNumColumns(7);
		daysGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		weekdaysGrid.setNumColumns(7);
		weekdaysGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

		daysGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The day number alone cannot tell which month a cell belongs to, so the position
				// is passed too.
				selectDay(position, (Integer) adapterView.getItemAtPosition(position));
			}
		});

		previousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				previousMonth();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextMonth();
			}
		});

		monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int selectedMonth, long id) {
				// The spinner position is used as the Calendar.MONTH value, so month names must be
				// in calendar order starting from January.
				setMonth(selectedMonth);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View view, int position, long id) {
				setYear((Integer) arg0.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	protected void setMonth(int month) {

		calendar.set(Calendar.MONTH, month);

		if (listener != null) {
			listener.onMonthChanged(calendar.getTime());
		}

		update(false);
	}

	protected void updateControls() {

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int maxMonth = calendar.getMaximum(Calendar.MONTH);
		int minMonth = calendar.getMinimum(Calendar.MONTH);

		monthSpinner.setSelection(month);

		// Position of the calendar's year in the years list.
		int yearIndex = yearsAdapter.getPosition(year);

		yearSpinner.setSelection(yearIndex);

		// Cell of the current day: day 15 with offset 3 selects position 17.
		daysAdapter.setSelectedPosition(calendar.get(Calendar.DAY_OF_MONTH) + getFirstDayOffset(calendar) - 1);

		// Next stays enabled while the year is before today's year, or while the month is before
		// the calendar's last month.
		nextButton.setEnabled((year < Calendar.getInstance().get(Calendar.YEAR)) || (month < maxMonth));

		// Previous stays enabled while the year is after startYear, or while the month is after
		// the first.
		previousButton.setEnabled((year > startYear) || (month > minMonth));

	}

	protected void nextMonth() {

		// Calendar.add rolls the year over and clamps the day, so a 31st becomes the last day of a
		// shorter following month.
		calendar.add(Calendar.MONTH, 1);

		if (listener != null) {
			listener.onMonthChanged(calendar.getTime());
		}

		update(false);
	}

	protected void previousMonth() {

		calendar.add(Calendar.MONTH, -1);

		if (listener != null) {
			listener.onMonthChanged(calendar.getTime());
		}

		update(false);
	}

	/***
	 * Getters
	 **/

	public Calendar getCalendar() {
		// Changes made through the returned instance are not shown until an update runs.
		return calendar;
	}

	public int getStartYear() {
		return startYear;
	}

	/***
	 * Overrides
	 **/

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Builds the children after inflation, so they follow any children declared in XML.
		initViews();
	}

	/***
	 * Setters
	 **/

	public void setCalendar(Calendar calendar2) {

		// Compares instants only. When the instant differs, this view's calendar is replaced by a
		// copy of the given one.
		if (calendar.getTime().equals(calendar2.getTime())) {
			return;
		}

		calendar = (Calendar) calendar2.clone();

		// Passing true rebuilds the days adapter so it points at the new calendar instance.
		update(true);
	}

	public void setCalendarListener(CalendarListener listener) {
		this.listener = listener;
	}

	public void setStartYear(int startYear) {

		if (this.startYear == startYear) {
			return;
		}

		this.startYear = startYear;

		// Rebuilt here because update only builds the years adapter when it is null.
		updateYearsAdapter();

		update(true);
	}
}
