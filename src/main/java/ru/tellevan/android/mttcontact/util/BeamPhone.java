/*
 * Holds one phone number with its id, type label and a YOUMAGIC flag, and supplies a comparator
 * that puts flagged numbers first.
 */
package ru.tellevan.android.mttcontact.util;

import java.util.Comparator;

public class BeamPhone { 
	private long mPhoneId;
	private String mPhone;
	private String mType;
	private boolean mIsYouMagic;
	
	public BeamPhone(long id, String phone, String type, boolean isYouMagic) {
		mPhoneId = id;
		mPhone = phone;
		mType = type;
		mIsYouMagic = isYouMagic;
	}
	
	public long getPhoneId() {
		return mPhoneId;
	}
	
	public String getPhone() {
		return mPhone;
	}
	
	public String getType() {
		return mType;
	}
	
	public boolean isYouMagic() {
		return mIsYouMagic;
	}
	
	/**
	 * Two phones are equal when their number text and flag match; id and type are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual= false;
	    if (o instanceof BeamPhone) {
	    	BeamPhone other = (BeamPhone)o;
    		isEqual = this.mPhone.equals(other.getPhone()) && this.mIsYouMagic == other.isYouMagic();
	    }
	    return isEqual;
	}
	
	/**
	 * Only the flag is compared and equal flags give 0, so a stable sort keeps the original order
	 * inside each group.
	 */
	public static Comparator<BeamPhone> sortBeamFirst() {
		Comparator<BeamPhone> comp = new Comparator<BeamPhone>() {

			@Override
			public int compare(BeamPhone o1, BeamPhone o2) {
				int result = 0;
				if (o1.isYouMagic() && !o2.isYouMagic()) {
					result = -1;
				} else if(!o1.isYouMagic() && o2.isYouMagic()) {
					result = 1;
				} 
				return result;
			}
		};
		return comp;
	}
}
