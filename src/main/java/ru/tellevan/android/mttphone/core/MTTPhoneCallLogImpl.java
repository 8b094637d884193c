/*
 * Wraps one native call-log record reached through nativePtr, and reads each field on demand by
 * passing that pointer to a private native method. Address pointers are wrapped in
 * MTTPhoneAddressImpl and status integers are mapped through CallStatus.fromInt. Logs compare
 * newest first, and a static helper filters the core's call logs by id.
 */
package ru.tellevan.android.mttphone.core;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.MTTPhoneManager;

public class MTTPhoneCallLogImpl implements MTTPhoneCallLog {
	protected final long nativePtr;
	public MTTPhoneCallLogImpl(long aNativePtr) {
		nativePtr = aNativePtr;
	}
	
	/**
	 * 
	 * @return Call direction.
	 */
	public CallDirection getDirection() {
		return isIncoming(nativePtr) ? CallDirection.Incoming : CallDirection.Outgoing;
	}
	
	/**
	 * 
	 * @return Start Address (From) of the call.
	 */
	public MTTPhoneAddress getFrom() {
		return new MTTPhoneAddressImpl(getFrom(nativePtr));
	}
	
	/**
	 * 
	 * @return To Address (To) of the call.
	 */
	public MTTPhoneAddress getTo() {
		return new MTTPhoneAddressImpl(getTo(nativePtr));
	}
	
	/**
	 * 
	 * @return CallStatus of the call.
	 */
	public CallStatus getStatus() {
		int status = getStatus(nativePtr);
		return CallStatus.fromInt(status);
	}
	
	/**
	 * 
	 * @return Timestamp of the start of the call.
	 */
	public long getStartDate() {
		return getStartDate(nativePtr);
	}
	
	/**
	 * 
	 * @return DTMF tones sent during the call.
	 */
	public String getDtmf() {
		return getDtmf(nativePtr);
	}
	
	/**
	 * 
	 * @return Id of the call log.
	 */
	public int getId() {
		return getId(nativePtr);
	}
	
	
	/**
	 * 
	 * @return Call duration in milliseconds
	 */
	public int getDuration() {
		// The native duration is multiplied by 1000 to give milliseconds, so a native 42 is
		// returned as 42000.
		return getDuration(nativePtr) * 1000;
	}


	@Override
	public int compareTo(MTTPhoneCallLog rhs_model) {
		
		 long lhsDate = getStartDate();
		 long rhsDate = rhs_model.getStartDate();
		
		// The order is reversed so that later calls sort first: a start date of 200 against 100
		// gives -1, which places this log before the other, and equal dates give 0.
		int result = lhsDate < rhsDate ? 1 : (lhsDate > rhsDate ? -1 : 0);
		return result;
	}
	
	/**
	 * Returns the core's logs whose id appears in ids, kept in the core's order. Each log is added
	 * at most once even if its id repeats, and an empty array gives an empty list.
	 */
	public static List<MTTPhoneCallLog> getCallLogsForIds(Integer[] ids) {
	    List<MTTPhoneCallLog> logs = MTTPhoneManager.getLc().getCallLogs();
	    List<MTTPhoneCallLog> result = new ArrayList<MTTPhoneCallLog>();
	    for (int i = 0, l = logs.size(); i < l; i++) { 
	        MTTPhoneCallLog current = logs.get(i);
	        if (idInList(ids, current.getId())) {
	            result.add(current);
	        }
	    }
	    return result; 
	}
	
	/**
	 * Linear scan that stops at the first match, and returns false for an empty array.
	 */
	private static boolean idInList(Integer[] ids, int id) {
	    boolean result = false;
	    for (int i : ids) {
	        if (id == i) {
	            result = true;
	            break;
	        }
	    }
	    return result;
	}

	
	private native long getFrom(long ptr);
	private native long getTo(long ptr);
	private native boolean isIncoming(long ptr);
	private native int getStatus(long ptr);
	private native long getStartDate(long ptr);
	private native String getDtmf(long ptr);
	private native int getId(long ptr);
	private native int getDuration(long ptr);
}
