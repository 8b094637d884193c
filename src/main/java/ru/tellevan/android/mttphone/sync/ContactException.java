package ru.tellevan.android.mttphone.sync;

/** ContactException
 * 
 * This class is used to provide information regarding the problems 
 * that may occur while syncing contacts
 * 
 */
public class ContactException extends Exception {
	private static final long serialVersionUID = 3588180917331890501L;
	/** EMPTY_CURSOR constant
	 * 
	 * Returned when cursor contains no useful data
	 */
	public static final ContactException 	EMPTY_CURSOR = new ContactException("Cursor contains no " +
			"useful data");
	/**
	 * All three instances are built once when the class loads, so their stack traces show class
	 * initialisation, not the throw site.
	 */
	public static final ContactException	NO_NEED_TO_CHANGE = new ContactException("Contact does " +
			"not require any changes");
	public static final ContactException	FRIEND_ADDING_FAILED = new ContactException("Core rejected " +
			"friend adding operation");
	
	/**
	 * Private, so these shared constants are the only instances and can be compared by identity.
	 */
	private ContactException(String error) {
		super(error);
	}	
}
