/*
 * Holds one row of an account list: an account with id, name, login, domain and active and
 * connected flags, or a button row told apart by type. Two constructors parse a preferences string
 * with StringConstructor, using keys from library string resources; the other two take values
 * directly.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;

import ru.tellevan.android.system.StringConstructor;

public class AccountItem 
{
	/**
	 * Codes kept in type; rows parsed from preferences are always TYPE_ACCOUNT.
	 */
	final static byte TYPE_ACCOUNT = 1; 
	final static byte TYPE_ADD_ACCOUNT_BUTTON = 2;
	final static byte TYPE_REGISTER_ACCOUNT_BUTTON = 3;

	
	private int id;
	private byte type;
	private String name;
	private String domain;
	private boolean active;
	private String login;
	/**
	 * False after every constructor; only setConnected and switchConnected change it.
	 */
	private boolean connected = false;
	
	AccountItem(int id, String name, byte type)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		active = false;
	}

	AccountItem (int id, String name, byte type, boolean active)
	{
		this.id = id;
		this.name = name;
		this.type = type;
		this.active = active;
	}
	
	/**
	 * Reads id, name, login and domain, and marks the row active when its id equals activeAccount,
	 * e.g. id 3 with activeAccount 3 gives active true.
	 */
	AccountItem (String preferences, int activeAccount, Context context) 
	{
		id = StringConstructor.getIntFromKey(preferences, "id");
		name = StringConstructor.getStringFromKey(preferences, 
				context.getString(ru.tellevan.android.mttphone.library.R.string.pref_account_name_key));
		login = StringConstructor.getStringFromKey(preferences, 
				context.getString(ru.tellevan.android.mttphone.library.R.string.pref_username_key));
		domain = StringConstructor.getStringFromKey(preferences, 
				context.getString(ru.tellevan.android.mttphone.library.R.string.pref_domain_key));
		type = TYPE_ACCOUNT;
		active = (id == activeAccount);
	}
	
	/**
	 * Reads no domain, so getDomain returns null for rows built here, and active is always false.
	 */
	AccountItem (String preferences, Context context) 
	{
		id = StringConstructor.getIntFromKey(preferences, "id");
		name = StringConstructor.getStringFromKey(preferences, 
				context.getString(ru.tellevan.android.mttphone.library.R.string.pref_account_name_key));
		login = StringConstructor.getStringFromKey(preferences, 
				context.getString(ru.tellevan.android.mttphone.library.R.string.pref_username_key));
		type = TYPE_ACCOUNT;
		active = false;
	}

	
	public String getDomain() {
		return domain;
	}

	public String getLogin() {
		return login;
	}

	public int getId()
	{
		return id;
	}
	
	public byte getType()
	{
		return type;
	}
	
	public String getName()
	{
		return name;
	}

	public boolean isActive() 
	{
		return active;
	}
	
	public void setId(int id) 
	{
		this.id = id;
	}

	public void setType(byte type)
	{
		this.type = type;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public void setActive(boolean active) 
	{
		this.active = active;
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	
	public boolean isConnected() {
		return connected;
	}
	
	
	
	/**
	 * Flips only this row's flag; other rows in a list are not touched.
	 */
	public void changeActiveState()
	{
		active = !active;
	}

	public void switchConnected() 
	{
		connected = !connected;
	}
}
