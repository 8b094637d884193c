/*
 * Times repeated phases by wall-clock milliseconds, using static state shared by every caller.
 * initialize records a start and terminate records an end. print pairs them by index, then logs
 * each duration and their mean under the name and tag given to setNameAndTag. reset drops all
 * recorded times.
 */
package ru.tellevan.android.system;

import java.util.ArrayList;
import java.util.List;

public class SimpleProfiler {

    private static String name;
    private static String tag;

    /**
     * The i-th end is paired with the i-th start, so calls must alternate for durations to be
     * meaningful.
     */
    private static List<Long> starts = new ArrayList<Long>();
    private static List<Long> ends = new ArrayList<Long>();


    public static void setNameAndTag(String n, String t) {
        name = n;
        tag = t;
    }

    public static void reset() {
        starts = new ArrayList<Long>();
        ends = new ArrayList<Long>();
    }


    public static void initialize() {
        starts.add(System.currentTimeMillis());
    }

    public static void terminate() {
        ends.add(System.currentTimeMillis());
    }

    public static void print() {
        List<Long> phases = getPhases(starts, ends);
        float average = getAverage(phases);
        String n;
        int l = phases.size();

        if (l > 0) {
            android.util.Log.d(tag, name + "/ measurements:");
        } else {
            android.util.Log.d(tag, name + "/ no measurments logged");
        }

        // The phase index is zero-padded to three digits: 7 gives "007", 42 gives "042", 123 stays
        // "123".
        for (int i = 0; i < l; i++) {
            if (i < 10)
                n = "00" + i;
            else if (i < 100)
                n = "0" + i;
            else
                n = "" + i;

            android.util.Log.d(tag, "  " + name + "/ phase#" + n + ": " + Long.toString(phases.get(i)));
        }

        android.util.Log.d(tag, name + "   average: " + Float.toString(average));
    }


    private static List<Long> getPhases(List<Long> starts, List<Long> ends) {
        List<Long> periods = new ArrayList<Long>();
        int l1 = starts.size();
        int l2 = ends.size();
        // Only the shorter list's length is used; with 3 starts and 2 ends, 2 phases are produced
        // and the extra start is ignored.
        int l = l1 < l2 ? l1 : l2;

        for (int i = 0; i < l; i++)
            periods.add(ends.get(i) - starts.get(i));

        return periods;
    }

    private static float getAverage(List<Long> periods) {
        Long sum = 0L;
        int size = periods.size();

        for (Long i : periods)
            sum += i;

        // An empty list gives 0 instead of dividing by zero; phases of 10 and 15 ms give 25 / 2 =
        // 12.5.
        return size == 0 ? 0 : (float) sum / size;
    }
}
