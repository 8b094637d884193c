/*
 * Deletes each shortest span from '<' to the next '>' within one line.
 */
package ru.tellevan.android.system;

public class Html {

    public static String clearHTML(String txt) {
        String res = txt;
        res = res.replaceAll("<.*?>", "");
        return res;
    }
}
