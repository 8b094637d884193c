/*
 * Mutable static limits: four follow-me items and one hundred voice2email items.
 */
package ru.tellevan.android.mttphone;

public class Constants {
	
    static public int MAXIMUM_FOLLOW_ME_ITEMS = 4;
    static public int MAXIMUM_VOICE2EMAIL_ITEMS = 100;

}
