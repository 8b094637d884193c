/*
 * Fixed set of connection states, each holding an int type; the private constructor limits
 * instances to the three declared here.
 */
package ru.tellevan.android.mttphone;

public class ConnectionData {
	// possible values
	public static final ConnectionData offline = new ConnectionData(0);
	public static final ConnectionData wifi = new ConnectionData(1);
	public static final ConnectionData mobile = new ConnectionData(2);
	
	private final int type;
	
	private ConnectionData(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
}
