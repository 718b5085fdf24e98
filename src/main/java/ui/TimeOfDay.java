/*
 * A named hour and minute that can be turned into today's time in milliseconds, formatted for
 * display, and saved as "label:hour:minute". The string constructor reads that saved form back.
 */
package ui;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeOfDay {
    public String label;
    public int hour;
    public int minute;

    public TimeOfDay(String label, int hour, int  minute) {
        this.label = label;
        this.hour = hour;
        this.minute = minute;
    }

    public long toMillis() {
        // The date stays today's. scheduleTimer adds a day when the result is already past.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        now.set(Calendar.SECOND, 0);
        return now.getTimeInMillis();
    }

    public String formatTime(Context c) {
        // Example: hour 7, minute 5 gives "7:05". It is then parsed again and formatted as "07:05"
        // on a 24-hour device or "7:05 AM" otherwise.
        String time = hour + ":" + ((minute < 10 ? "0" : "") + minute);
        try {
            boolean is24 = DateFormat.is24HourFormat(c);
            Date date = new SimpleDateFormat("H:mm").parse(time);
            time = new SimpleDateFormat(is24 ? "HH:mm" : "h:mm aa").format(date);
        } catch(Exception e) {}
        return time;
    }

    @Override
    public String toString() {
        return label + ":" + hour + ":" + minute;
    }

    public TimeOfDay(String line) {
        // Splits on ':', so the label field is read from before the first colon only.
        String split[] = line.split(":");
        this.label = split[0];
        this.hour = Integer.parseInt(split[1]);
        this.minute = Integer.parseInt(split[2]);
    }
}
