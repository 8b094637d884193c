/*
 * Describes one audio codec by mimetype: a priority order, an on switch, and parallel arrays that
 * give, for each clock rate, whether it needs a fast CPU and which network mask allows it.
 * isEnabled combines these with whether the phone core knows a payload type for that mimetype and
 * rate. The shared constants act as templates that profiles copy with clone(order).
 */
package ru.tellevan.android.mttphone.core;

import android.os.Parcel;
import android.os.Parcelable;

import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.MTTPhoneService;

public class MTTCodec implements Parcelable, Cloneable {

	/**
	 * Маска типов сети, в которых можно применять кодек: только Wi-Fi
	 */
	public static int WIFI_ONLY = 2;

	/**
	 * Маска типов сети, в которых можно применять кодек: только мобильные сети
	 */
	public static int MOBILE_ONLY = 28;

	/**
	 * Маска типов сети, в которых можно применять кодек: Wi-Fi и мобильные сети
	 */
	public static int WIFI_MOBILE = 30;

	/**
	 * The three arrays are indexed together, one entry per clock rate. Masks are tested with
	 * bitwise and, and WIFI_MOBILE 30 is WIFI_ONLY 2 joined with MOBILE_ONLY 28.
	 */
	public static MTTCodec ILBC_CODEC =
		new MTTCodec("iLBC",0,
		true,
		new int[]{ 8000},
		new boolean[]{false},
		new int[]{ MTTCodec.WIFI_MOBILE}
		);
	
	public static MTTCodec GSM_CODEC =
		new MTTCodec("GSM",1,
		true,
		new int[]{ 8000},
		new boolean[]{false},
		new int[]{ MTTCodec.WIFI_MOBILE}
		);

	public static MTTCodec G722_CODEC =
		new MTTCodec("g722",2,
		true,
		new int[]{ 8000},
		new boolean[]{false},
		new int[]{ MTTCodec.WIFI_MOBILE}
		);

	public static MTTCodec PCMU_CODEC =
		new MTTCodec("PCMU",3,
		true,
		new int[]{ 8000},
		new boolean[]{false},
		new int[]{ MTTCodec.WIFI_MOBILE}
		);

	public static MTTCodec PCMA_CODEC =
		new MTTCodec("PCMA",4,
		true,
		new int[]{ 8000},
		new boolean[]{false},
		new int[]{ MTTCodec.WIFI_MOBILE}
		);	

	public static MTTCodec SILK_CODEC =
		new MTTCodec("SILK",5,
		true,
		new int[]{ 24000, 16000, 12000, 8000},
		new boolean[]{true, true, false, false},
		new int[]{ MTTCodec.WIFI_ONLY, MTTCodec.WIFI_ONLY, MTTCodec.WIFI_ONLY, MTTCodec.WIFI_MOBILE}
		);

	public static MTTCodec AMR_CODEC =
		new MTTCodec("AMR",6,
		true,
		new int[]{ 8000},
		new boolean[]{false},
		new int[]{ MTTCodec.WIFI_MOBILE}
		);
	
	public static MTTCodec SPEEX_CODEC =
		new MTTCodec("speex",7,
		true,
		new int[]{ 32000, 16000, 8000},
		new boolean[]{true, true, false},
		new int[]{ MTTCodec.WIFI_ONLY, MTTCodec.WIFI_ONLY,MTTCodec.WIFI_MOBILE}
		);

	/**
	 * OPUS at 24000 is Wi-Fi only, and 16000 is the only rate that needs a fast CPU.
	 */
	public static MTTCodec OPUS_CODEC =
		new MTTCodec("OPUS",8,
		true,
		new int[]{ 24000, 16000, 12000, 8000},
		new boolean[]{false, true, false, false},
		new int[]{ MTTCodec.WIFI_ONLY, MTTCodec.WIFI_MOBILE, MTTCodec.WIFI_MOBILE, MTTCodec.WIFI_MOBILE}
		);
	
	
	// Mimetype
	private String mMimetype;
	private int mOrder;
	private boolean isOn;
	private int[] mClockRates;
	private boolean[] mFastCPU;
	private int[] mNetworkType;
	
	
	public MTTCodec(String mimetype, int order, boolean on, int[] clockRates, boolean[] fastCPU, int[] networkType){
		setMimetype(mimetype);
		setOrder(order);
		setOn(on);
		setClockRates(clockRates);
		setFastCPU(fastCPU);
		setNetworkType(networkType);
		
	}
	/**
	 * Возвращает, есть ли в ядре хотя бы один кодек с указанным mimetype-ом
	 * */
	public boolean isUse(){
		boolean res = false;
		
		// Returns true as soon as one listed rate is known to the core, and false for an empty
		// rate list.
		for(int i = 0; i < mClockRates.length; i++){
			if(isUse(i)){
				res = true;
				break;
			}
		}
		
		return res;
	}
	/**
	 * Возвращает, есть ли в ядре кодек с указанным mimetype-ом
	 * и частотой с заданным индексом
	 * */
	private boolean isUse(int clockRatesIdx){
		boolean res = false;
		
		// An index out of range counts as unused.
		if(clockRatesIdx >= 0 && clockRatesIdx < mClockRates.length){
			res = isUse(mMimetype, mClockRates[clockRatesIdx]);
		}
		return res;
	}
	
	
	
	/**
	 * Кодек используется, если сервис готов и ядро знает payload type
	 * с указанными mimetype и частотой
	 * */
	public static boolean isUse(String mimetype, int clockRate){
		// The short-circuit keeps the core from being queried while the service is not ready.
		return MTTPhoneService.isReady() && MTTPhoneManager.getLc().findPayloadType(mimetype, clockRate) != null;
	}
	
	/**
	 * Возвращает копию с текущими параметрами и заданным order
	 * */
	public MTTCodec clone(int order){
		// The setters copy the arrays, so the clone holds arrays of its own.
		return new MTTCodec(getMimetype(), order, isOn(), getClockRates(), 
				getFastCPU(), getNetworkType());
	}
	
	@Override
	public MTTCodec clone(){
		return clone(getOrder());
	}
	
	/**
	 * Возвращает index in stored arrays
	 * */
	private int getIndex(int clockRate){
		int res = -1;
		// There is no break, so with a repeated rate the last index wins. The result is -1 when
		// the rate is absent.
		for(int i = 0; i < mClockRates.length; i++){
			if(mClockRates[i] == clockRate){
				res = i;
			}
		}	
		return res;
	}
	
	private boolean useCpu(boolean enables, boolean cpu){
		// Blocks a rate only when it needs a fast CPU and cpu is false.
		return cpu || !enables;
	}
	
	private boolean useType(int enables, int useType){
		// Example: mask 2 tested against 28 gives 0, so a Wi-Fi-only rate fails in a mobile
		// profile.
		return (enables & useType) != 0;
	}
	
	
	
	
	public boolean isEnabled(int clockRate, boolean cpuLoad, int useType){
		boolean res = false;
		
		// An unknown rate gives false. Example: SILK at 16000 is index 1, needs a fast CPU and has
		// mask 2. With cpuLoad true and useType 28, it fails on 2 & 28 = 0. With useType 2, it
		// passes if the core knows SILK at 16000 and the codec is on.
		int ind = getIndex(clockRate);
		if(ind >= 0){
			res = isUse(ind) && 
				useCpu(mFastCPU[ind], cpuLoad) && 
				useType(mNetworkType[ind], useType) &&
				isOn(); 
		}
		
		return res;
	}
	
	
	public String getMimetype() {
		return mMimetype;
	}

	public void setMimetype(String mimetype) {
		this.mMimetype = mimetype;
	}

	public int getOrder() {
		return mOrder;
	}

	public void setOrder(int order) {
		this.mOrder = order;
	}

	public int[] getClockRates() {
		return mClockRates;
	}

	public void setClockRates(int[] clockRates) {
		this.mClockRates = clockRates.clone();
	}

	public boolean[] getFastCPU() {
		return mFastCPU;
	}

	public void setFastCPU(boolean[] fastCPU) {
		this.mFastCPU = fastCPU.clone();
	}

	public int[] getNetworkType() {
		return mNetworkType;
	}

	public void setNetworkType(int[] networkType) {
		this.mNetworkType = networkType.clone();
	}

	
	
	public boolean isOn() {
		return isOn;
	}
	public void setOn(boolean isOn) {
		this.isOn = isOn;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMimetype);
		dest.writeInt(mOrder);
		dest.writeInt((isOn) ? 1 : 0);
		// The length is written once and the reading constructor sizes all three arrays from it,
		// so the fast-CPU and network arrays must be as long as the rate array.
		dest.writeInt(mClockRates.length);
		dest.writeIntArray(mClockRates);
		dest.writeBooleanArray(mFastCPU);
		dest.writeIntArray(mNetworkType);
		
	}
	
    public static final Parcelable.Creator<MTTCodec> CREATOR = new Parcelable.Creator<MTTCodec>() {
        public MTTCodec createFromParcel(Parcel source) {
            return new MTTCodec(source);
        }

        public MTTCodec[] newArray(int size) {
            return new MTTCodec[size];
        }
    };
    
    public MTTCodec(Parcel source) {
    	setMimetype(source.readString());
    	setOrder(source.readInt());
    	// Fields are read in writeToParcel order, and the on flag is stored as 1 or 0.
    	isOn = (source.readInt() == 1);
    	int len = source.readInt();
    	
    	mClockRates = new int[len];
    	source.readIntArray(mClockRates);
    	
    	mFastCPU = new boolean[len];
    	source.readBooleanArray(mFastCPU);
    	
    	mNetworkType = new int[len];
    	source.readIntArray(mNetworkType);
    	
    }
	
	
	
}
