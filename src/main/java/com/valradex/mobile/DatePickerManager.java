/*
 * Exposes an Android DatePicker to React Native as RCTAndroidDatePicker. The minimum, maximum and
 * initial dates arrive as strings of epoch milliseconds, and changes are reported through an
 * onChange event that carries a timestamp. The manager keeps prop state in its fields: the last
 * date and, when maxDateChange is true, the maximum day and the day before it. setInitDate
 * snapshots those fields into each picker's listener, so maxDateChange and maximumDate must
 * already be applied when date arrives. A picker whose date never parses gets no listener and
 * emits nothing.
 */
package com.valradex.mobile;

import android.util.Log;
import android.view.LayoutInflater;
import android.widget.DatePicker;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class DatePickerManager extends SimpleViewManager<DatePicker> {

    public static final String TAG = "DatePickerManager";
    public static final String EVENT_NAME_DATE_CHANGE = "onChange";

    /**
     * Context of the most recently created picker; every listener emits through it, whichever
     * picker fired.
     */
    private ThemedReactContext mCon;

    /**
     * The last reported day as year, zero-based month and day of month, taken from the date prop
     * and copied into the listener.
     */
    int lastYear ;
    int lastMonthOfYear;
    int lastDayOfMonth ;

    /**
     * When true, picking exactly the maximum day moves the picker to the day before it and emits
     * nothing.
     */
    boolean changeMaxDate = false;
    /**
     * The maximum day and the day before it, recomputed in setInitDate only while changeMaxDate is
     * true.
     */
    int maxLastYear ;
    int maxLastMonthOfYear;
    int maxLastDayOfMonth ;
    int maxNewYear ;
    int maxNewMonthOfYear;
    int maxNewDayOfMonth ;

    @ReactProp(name = "maximumDate")
    public void setMax(DatePicker view, String value) {
        formatDate("maxDate",value);

        try {
            // Resets to a far upper bound first, so a value that fails to parse, including null,
            // leaves this bound in place rather than the previous maximum.
            view.setMaxDate(translateDate("2100-01-01"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            view.setMaxDate(Long.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactProp(name = "maxDateChange")
    public void setChangeMax(DatePicker view, boolean value) {
        changeMaxDate = value;
    }

    /**
     * Only logs the value, as a yyyy-MM-dd date, or raw if it is not an integer.
     */
    private void formatDate(String tag,String time){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Log.d(TAG,"formatDate "+ tag+": "+sdf.format(new Date(Long.parseLong(time))));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"formatDate "+ tag+": "+time);
        }
    }


    @ReactProp(name = "minimumDate")
    public void setMin(DatePicker view, String value) {
        formatDate("minDate",value);
        try {
            // Resets to the start of 1970 in local time first, so an unparseable value leaves that
            // lower bound in place.
            view.setMinDate(translateDate("1970-01-01"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            view.setMinDate(Long.parseLong(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses yyyy-MM-dd or yyyyMMdd in the default time zone into epoch milliseconds and returns 0
     * when parsing fails.
     */
    long translateDate(String date){
        date = date.replace("-", "");
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date parsed;
        long stamp = 0;
        try {
            parsed = format.parse(date);
            stamp = (parsed.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return stamp;
    }

    @ReactProp(name = "date")
    public void setInitDate(DatePicker view, String date) {
        formatDate("initDate",date);

        try {
            // A missing or non-numeric date string leaves the picker's current date.
            Date newDate = new Date(Long.parseLong(date));
            // Date's deprecated getters count years from 1900 and months from 0, so a getYear of
            // 124 becomes 2024, and a month of 0 is the first month.
            lastYear = newDate.getYear() + 1900;
            lastMonthOfYear = newDate.getMonth();
            lastDayOfMonth = newDate.getDate();

            if(changeMaxDate) {
                // Reads the maximum already set on the view, so a maximumDate applied later is not
                // used here.
                Date maxDate = new Date(view.getMaxDate());
                maxLastYear = maxDate.getYear() + 1900;
                maxLastMonthOfYear = maxDate.getMonth();
                maxLastDayOfMonth = maxDate.getDate();

                // Subtracts 24 hours (86,400,000 ms) to get the day before the maximum.
                Date dayBeforeMax = new Date(maxDate.getTime()-1000 * 60 * 60 * 24);
                maxNewYear = dayBeforeMax.getYear() + 1900;
                maxNewMonthOfYear = dayBeforeMax.getMonth();
                maxNewDayOfMonth = dayBeforeMax.getDate();
            }

            Log.d(TAG,"setInitDate: newDate="+lastYear+" month="+lastMonthOfYear+" day"+lastDayOfMonth);
            // init sets the shown date and installs the listener; a later date prop calls it again
            // and replaces the listener with a fresh snapshot.
            view.init(newDate.getYear() + 1900, newDate.getMonth(), newDate.getDate(), new DatePicker.OnDateChangedListener() {
                // This picker's own copies of the manager's fields, which the next picker's props
                // set again.
                int lastYear = DatePickerManager.this.lastYear;
                int lastMonthOfYear = DatePickerManager.this.lastMonthOfYear;
                int lastDayOfMonth = DatePickerManager.this.lastDayOfMonth;
                final boolean changeMaxDate = DatePickerManager.this.changeMaxDate;
                final int maxLastYear = DatePickerManager.this.maxLastYear;
                final int maxLastMonthOfYear = DatePickerManager.this.maxLastMonthOfYear;
                final int maxLastDayOfMonth = DatePickerManager.this.maxLastDayOfMonth;
                final int maxNewYear = DatePickerManager.this.maxNewYear;
                final int maxNewMonthOfYear = DatePickerManager.this.maxNewMonthOfYear;
                final int maxNewDayOfMonth = DatePickerManager.this.maxNewDayOfMonth;

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only a day different from the last one this picker reported emits an event.
                    if (year != lastYear || monthOfYear!=lastMonthOfYear ||dayOfMonth!=lastDayOfMonth) {
                        if(changeMaxDate && year == maxLastYear && monthOfYear==maxLastMonthOfYear &&dayOfMonth==maxLastDayOfMonth){
                            view.updateDate(maxNewYear,maxNewMonthOfYear,maxNewDayOfMonth);
                        }else {
                            Log.d(TAG, String.format("onDateChanged year=%d monthOfYear=%d dayOfMonth=%d", year, monthOfYear, dayOfMonth));
                            lastYear = year;
                            lastMonthOfYear = monthOfYear;
                            lastDayOfMonth = dayOfMonth;
                            WritableMap ret = Arguments.createMap();
                            // The timestamp keeps the current time of day in the default zone, not
                            // midnight of the chosen day.
                            Date date = new Date();
                            // Day 1 first, or today's 29th-31st rolls a shorter month over.
                            date.setDate(1);
                            date.setYear(year - 1900);
                            date.setMonth(monthOfYear);
                            date.setDate(dayOfMonth);
                            ret.putString("timestamp", "" + date.getTime());
                            // Sent as a direct event, registered under onChange below.
                            mCon.getJSModule(RCTEventEmitter.class).receiveEvent(view.getId(), EVENT_NAME_DATE_CHANGE, ret);

                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Maps the native onChange event to the onChange prop in JavaScript.
        return MapBuilder.of(EVENT_NAME_DATE_CHANGE, MapBuilder.of("registrationName", EVENT_NAME_DATE_CHANGE));
    }

    @Override
    protected DatePicker createViewInstance(ThemedReactContext reactContext) {
        // Each new picker overwrites the shared context.
        mCon = reactContext;
        LayoutInflater inflater = LayoutInflater.from(mCon);
        DatePicker sp = (DatePicker) inflater.inflate(R.layout.layout_datepicker, null);
        // Inner fields of the picker cannot take focus.
        sp.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        // 隐藏组件中的日历视图
        sp.setCalendarViewShown(false);
        formatDate("currDate", new Date().getTime()+"");
        return sp;
    }

    @Override
    public String getName() {
        return "RCTAndroidDatePicker";
    }

}
