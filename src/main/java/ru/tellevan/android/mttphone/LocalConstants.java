/*
 * Holds one mutable static switch, which is false until some code sets it.
 */
package ru.tellevan.android.mttphone;

public class LocalConstants {	
	public static  boolean POOLS_UPDATE_REQUEST_ENABLED = false;
}
