package com.garvonor.tasks;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvonor.tasks.prefs.Preferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/**
 * Miscellaneous utility methods and types that don't necessarily belong in any other class.
 *
 */
public class Utils {

    /**
     * Filled on the first dp() call and reused, so later density changes are not seen.
     */
    private static DisplayMetrics dm;

    /**
     * Given a number of DP units, will return the number of screen pixels for these dp units.
     * @param dp DP units to convert to pixels.
     * @return The number of pixels.
     */
    public static int dp(int dp) {
        if(dm == null) {
            final WindowManager wm = (WindowManager)App.singleton.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            dm = new DisplayMetrics();
            display.getMetrics(dm);
        }

        // Truncates toward zero: 3 dp at density 1.5 gives 4 px (4.5 truncated).
        return (int)(dp * dm.density);
    };

    /**
     * Linearly interpolate between two numbers.
     * @param x The first value.
     * @param y The second value.
     * @param z A value between 0 and 1.
     * @return The interpolated value for z between x and y.
     */
    public static int lerp(int x, int y, float z) {
        // Floors the result: lerp(0, 10, 0.25) is 2. A z outside 0..1 extrapolates instead of
        // clamping.
        return (int)Math.floor(x + (y - x) * z);
    }

    /**
     * Linearly interpolate between two colour values.
     * @param x The first colour value.
     * @param y The second colour value.
     * @param z A value between 0 and 1.
     * @return The interpolated colour value for z between x and y.
     */
    public static int colorLerp(int x, int y, float z) {
        // Each ARGB channel is split out, interpolated and floored on its own, then shifted back.
        // The channels don't overlap, so adding them equals OR-ing them.
        int xa = (0xFF000000 & x) >>> 24,
                xr = (0x00FF0000 & x) >> 16,
                xg = (0x0000FF00 & x) >> 8,
                xb = (0x000000FF & x);

        int ya = (0xFF000000 & y) >>> 24,
                yr = (0x00FF0000 & y) >> 16,
                yg = (0x0000FF00 & y) >> 8,
                yb = (0x000000FF & y);

        int ia = (int)Math.floor(xa + (ya - xa) * z),
                ir = (int)Math.floor(xr + (yr - xr) * z),
                ig = (int)Math.floor(xg + (yg - xg) * z),
                ib = (int)Math.floor(xb + (yb - xb) * z);

        return (ia << 24) + (ir << 16) + (ig << 8) + (ib);
    }

    /**
     * Returns the index of the first array element equal to the given object, or -1 if there is none.
     */
    public static int findInArray(Object o, Object[] array) {
        int i = 0;
        for(Object obj : array) {
            // Null elements never match, so searching for null returns -1. The element's own
            // equals is used.
            if(obj != null && obj.equals(o)) return i;
            i++;
        }
        return -1;
    }

    /**
     * Executes a logcat request and returns the value as a string.
     * @return The result of a logcat request, or null if it failed.
     */
    public static String getLog() {
        Process cmd = null;

        try {
            // logcat -d dumps the current buffer and exits, which lets the read loop below reach
            // end of stream.
            cmd = Runtime.getRuntime().exec("logcat -d");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Probably has permissions problems that will prevent us from getting the log. (?)
        if(cmd == null) return null;

        BufferedReader rd = new BufferedReader(new InputStreamReader(cmd.getInputStream()));

        StringBuilder b = new StringBuilder();
        String nextLine;

        try {
            while ((nextLine = rd.readLine()) != null) {
                b.append(nextLine).append("\n");
            }
        } catch(IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                rd.close();
            } catch(IOException e) {
            }
            cmd.destroy();
        }

        return b.toString();
    }

    /**
     * Set the Roboto font as the typeface for the passed view.
     * @param v The View object for which to set the Roboto typeface.
     */
    public static void setRoboto(View v) {
        // ViewGroups are walked recursively, so passing a layout root covers all its descendants.
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            final int count = vg.getChildCount();
            for(int i = 0; i < count; ++i) {
                setRoboto(vg.getChildAt(i));
            }
        }
        else if(v instanceof TextView) {
            ((TextView)v).setTypeface(App.singleton.robotoLightFace);
        }
        else if(v instanceof Button) {
            ((Button)v).setTypeface(App.singleton.robotoLightFace);
        }
        else if(v instanceof CheckBox) {
            ((CheckBox)v).setTypeface(App.singleton.robotoLightFace);
        }
    }

    /**
     * Produces a string that describes the originating time as a 'time ago' in the best available format,
     * based upon the time that has passed between the originating time and the current time.
     * @param originTime The time that should be described in the 'time ago' string.
     * @return "Just now", or a string in the format '[time_value] (minutes|hours|days) ago'.
     */
    public static String timeAgo(long originTime) {
        long time = System.currentTimeMillis();
        // Integer division: 59.9 s elapsed counts as 59 s, "Just now"; 3000 s gives "50 minutes
        // ago"; 172800 s gives "2 days ago". An origin in the future gives a negative count and
        // "Just now".
        long elapsedSeconds = (time - originTime) / 1000;

        String readable = "";
        if(elapsedSeconds < 60) {
            readable = "Just now";
        }
        else if(elapsedSeconds < (60 * 60)) {
            int count = (int)Math.floor(elapsedSeconds / 60);
            readable = count + " minutes ago";
        }
        else if(elapsedSeconds < (60 * 60 * 24)) {
            int count = (int)Math.floor(elapsedSeconds / (60 * 60));
            readable = count + " hours ago";
        }
        else {
            int count = (int)Math.floor(elapsedSeconds / (60 * 60 * 24));
            readable = count + " days ago";
        }

        return readable;
    }

    /**
     * Strips a time component from a Calendar instance. This creates a new instance, and does not
     * modify the argument.
     * @param cal The calendar instance to use.
     * @return A new calendar set to the day passed in, with a time component of 12:00AM.
     */
    public static Calendar stripTime(Calendar cal) {
        // getInstance starts at the current time in cal's zone; every field down to milliseconds
        // is then overwritten, so none of the current time remains.
        Calendar out = Calendar.getInstance(cal.getTimeZone());
        out.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        out.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        out.set(Calendar.DATE, cal.get(Calendar.DATE));
        out.set(Calendar.HOUR_OF_DAY, 0);
        out.set(Calendar.MINUTE, 0);
        out.set(Calendar.SECOND, 0);
        out.set(Calendar.MILLISECOND, 0);

        // Forces the calendar to recompute its fields.
        out.get(Calendar.DATE);

        return out;
    }

    /**
     * Returns an indicator of whether the two argument Calendars hold representations of the same day.
     * @param calA The first Calendar to stack up.
     * @param calB The second competitor Calendar.
     * @return A boolean value indicating whether or not the two Calendars represent the same day.
     */
    public static boolean isDateEqual(Calendar calA, Calendar calB) {
        // Each calendar is read in its own time zone, so calendars for the same instant in
        // different zones can differ here. ERA is not compared.
        return calA.get(Calendar.YEAR) == calB.get(Calendar.YEAR) &&
                calA.get(Calendar.MONTH) == calB.get(Calendar.MONTH) &&
                calA.get(Calendar.DATE) == calB.get(Calendar.DATE);
    }

    /**
     * Deep-copies a Calendar.
     * @param cal The calendar to copy.
     * @return A copy of the Calendar passed to the argument.
     */
    public static Calendar copyDate(Calendar cal) {
        // Copies the zone and the date and time fields only. Other settings, such as first day of
        // week, come from the default locale.
        Calendar out = Calendar.getInstance(cal.getTimeZone());
        out.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        out.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        out.set(Calendar.DATE, cal.get(Calendar.DATE));
        out.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        out.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        out.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        out.set(Calendar.MILLISECOND, cal.get(Calendar.MILLISECOND));

        return out;
    }

    /**
     * Determines whether two objects are equal, handling the case where one or both of the objects are null.
     * @param a The first object to compare.
     * @param b The second object to compare.
     * @return A boolean value indicating whether both objects are null or whether the first object return true for equals(b).
     */
    public static boolean equalsWithNull(Object a, Object b) {
        // && binds tighter than ||, so this reads: both null, or (neither is null alone and
        // a.equals(b)). One null and one non-null gives false.
        return (a == null && b == null) || !((a == null && b != null) || (a != null && b == null)) && a.equals(b);
    }

    /**
     * Repeats the given string value the given number of times and returns the repeated string.
     * @param value The value to repeat.
     * @param repeats The number of repeats to perform.
     * @return The repeated string.
     */
    public static String repeatString(String value, int repeats) {
        String out = "";
        // Zero or negative repeats give "".
        for(int i = 0; i < repeats; ++i) {
            out += value;
        }
        return out;
    }

    /**
     * Makes a CSV string out of a given set of strings.
     * @param strings a list of strings to turn into a CSV string.
     * @return A CSV string containing the strings from the given set.
     */
    public static String makeCsv(List<String> strings) {
        String out = "";
        // Items are joined without quoting. The trailing comma is dropped, so ["a", "b"] gives
        // "a,b" and an empty list gives "".
        for(String str : strings) {
            out += str + ",";
        }
        if(!out.isEmpty()) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Returns the first argument if it is not null, otherwise returns the second argument.
     * @param left The first string to check.
     * @param right The second string to check.
     * @return The first string, if it is not null, otherwise the second string.
     */
    public static String stringOr(String left, String right) {
        return (left == null) ? right : left;
    }

    /**
     * Gets the width of a given string drawn using the given paint.
     * @param text The string to measure.
     * @param paint The paint to use when measuring.
     * @return The width of the string measured using the given paint.
     */
    public static int getTextWidth(String text, Paint paint) {
        Rect bounds = new Rect();
        // getTextBounds gives the tight box of the drawn glyphs, which can be narrower than the
        // advance width from Paint.measureText.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    /**
     * Produces a normalized value, given a lower bound, a value to normalize between its lower
     * bound and upper bound and the upper bound.
     * @param lowerBound The lower bound for the value to normalize.
     * @param value The value to normalize.
     * @param upperBound The upper bound for the value to normalize.
     * @return The normalized value.
     */
    public static float bounded(float lowerBound, float value, float upperBound) {
        // Clamped to 0..1: bounded(10, 15, 20) is 0.5, while 25 gives 1 and 5 gives 0.
        float out = (value - lowerBound) / (upperBound - lowerBound);
        out = Math.max(0.0f, out);
        out = Math.min(1.0f, out);
        return out;
    }

    /**
     * Produces the correct suffix of the given number version (i.e. st, nd, th) that should go
     * directly after the string representing the given number.
     * @param number The number to which to attach the 'th'.
     * @return A suffix that should be attached to the argument in order to represent it properly.
     */
    public static String th(String number) {
        // A second-to-last digit of '1' gives "th" for the teens: "11", "12" and "113" all get
        // "th", while "22" recurses on "2" for "nd". An empty string throws
        // StringIndexOutOfBoundsException.
        int len = number.length();
        if(len == 1) {
            return number.equals("1") ? "st" : number.equals("2") ? "nd" : number.equals("3") ? "rd" : "th";
        }
        else {
            char left = number.charAt(len - 2);
            if(left == '1') {
                return "th";
            }
            else {
                return th(String.valueOf(number.charAt(len - 1)));
            }
        }
    }

    /**
     * Produces the correct suffix of the given number version (i.e. st, nd, th) that should go
     * directly after the string representing the given number.
     * @param number The number to which to attach the 'th'.
     * @return A suffix that should be attached to the argument in order to represent it properly.
     */
    public static String th(int number) {
        return th(String.valueOf(number));
    }

    /**
     * Produces a string including the number, with the correct suffix to follow it (i.e 1st, 2nd, 6th).
     * @param number The number to which to attach the 'th'.
     * @return A string representing the number with the correct 'th' attached.
     */
    public static String numberTh(int number) {
        return number + th(number);
    }

    /**
     * Gets the position of the given view relative to the window it is contained in.
     * @param view The view to locate.
     * @return A Point object housing the coordinates of the view relative to the window it is contained in.
     */
    @SuppressWarnings("ConstantConditions")
    public static Point getViewPosition(View view) {
        final int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1]);
    }

    /**
     * Checks to see if this is the first time that a setting has been accessed, and marks it as accessed.
     * @param prefs    The preferences instance to check for the key.
     * @param settingKey The key to check and mark as accessed.
     * @return Whether or not this is the first time this key has been used.
     */
    public static boolean prefOnce(Preferences prefs, String settingKey) {
        // Returns true only on the first call per key; the stored true makes later calls return
        // false.
        if(!prefs.getBoolean(settingKey, false)) {
            prefs.edit().putBoolean(settingKey, true).apply();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Sort tasks by due date for comparison.
     */
    public static class TaskByDueDatesComparer implements Comparator<TaskData> {

        /**
         * Order: uncompleted before completed, then dated before undated, then by the due date's
         * instant. When completed differs, one of the two inner returns always fires.
         */
        @Override
        public int compare(TaskData lhs, TaskData rhs) {

            // Completed tasks will always be greater than (un-completed) ones.
            if(lhs.completed != rhs.completed) {
                if(rhs.completed) return -1;
                else if(lhs.completed) return 1;
            }

            // If both dates are null, they are equivalent.
            if(lhs.dueDate == null && rhs.dueDate == null) {
                return 0;
            }

            // If the first date is non-null and the second date is null, everything else equal, the first comes first.
            else if(lhs.dueDate != null && rhs.dueDate == null) {
                return -1;
            }

            // If the first date is null and the second date is non-null, everything else equal, the second comes first.
            else if(lhs.dueDate == null && rhs.dueDate != null) {
                return 1;
            }

            // To get to this point, both due dates must be non-null.
            else {
                return lhs.dueDate.compareTo(rhs.dueDate);
            }
        }
    }

    /**
     * Sort tasks by name for comparison (if both are incompleted or both are completed).
     */
    public static class TaskByNamesComparer implements Comparator<TaskData> {

        @Override
        public int compare(TaskData lhs, TaskData rhs) {

            // Completed tasks will always be greater than (un-completed) ones.
            if(lhs.completed != rhs.completed) {
                if(rhs.completed) return -1;
                else if(lhs.completed) return 1;
            }

            // Both titles must be non-null, or compareToIgnoreCase throws.
            return lhs.title.compareToIgnoreCase(rhs.title);
        }
    }
}
