/*
 * Keeps codec lists keyed by mimetype, one list per network kind, where each codec carries a
 * priority order, and applies the chosen list to the phone core and to preferences. load reads the
 * Wi-Fi and mobile lists from preferences into the slots that getCodecProfile serves, and uses the
 * built-in defaults when nothing is saved. activateMimesProfile pushes a list's orders into the
 * core as codec ranks, writes per-rate enable flags to preferences, records the active index and
 * asks the manager to reload codecs. Lists are stored as Base64-encoded parcels.
 */
package ru.tellevan.android.mttphone.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Hashtable;
import java.util.Iterator;

import ru.tellevan.android.mttphone.MTTPhoneConfigException;
import ru.tellevan.android.mttphone.MTTPhoneException;
import ru.tellevan.android.mttphone.MTTPhoneManager;
import ru.tellevan.android.mttphone.PhonePreferenceManager;
import ru.tellevan.android.mttphone.network.NetworkManager;
import ru.tellevan.android.system.Base64;
import ru.tellevan.android.system.Log;

/**
 * The table keeps no order of its own, so priority comes from each codec's order field and not
 * from insertion order.
 */
public class CodecsProfile extends Hashtable<String, MTTCodec> implements Parcelable{

	private static final long serialVersionUID = 8741248470291108741L;

	/**
	 * Типы профилей
	 */
	private static final String[] CODEC_LIST_TYPE = { "Wi-Fi", "3G/2G" };

	/**
	 * Номер профиля для Wi-Fi
	 */
	public static final int MIMES_TYPE_WIFI_PROFILE_INDEX = 0;

	/**
	 * Номер профиля для мобильных сетей
	 */
	public static final int MIMES_TYPE_3G2G_PROFILE_INDEX = 1;

	/**
	 * Список сохранненых профилей. Заполняется в {@link #load(Context)}.
	 */
	private static CodecsProfile[] PROF_ARR = { CodecsProfile.WIFI_PROFILE, CodecsProfile.MOBILE_PROFILE };
	
	/**
	 * Тип сети для списка кодеков
	 * */
	private int mNetworkType;
	/**
	 * Имя профиля
	 * */
	private String mName;
	
	
	
	/**
	 * The network type is a single MTTCodec mask such as WIFI_ONLY, and it is tested against each
	 * codec's per-rate masks.
	 */
	public int getNetworkType() {
		return mNetworkType;
	}




	public void setNetworkType(int networkType) {
		this.mNetworkType = networkType;
	}




	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the mask, the entry count, then each mimetype followed by its codec. The name is
		// not written, so readers set it afterwards.
		dest.writeInt(mNetworkType);
		dest.writeInt(this.size());
		Iterator<String> iter = this.keySet().iterator();
		while(iter.hasNext()){
			String key = iter.next();
			dest.writeString(key);
			dest.writeParcelable(this.get(key), flags);
		}
	}
	
	/**
	 * Reads fields in the exact order writeToParcel writes them, and adds the entries to whatever
	 * the table already holds.
	 */
	public void readFromParcel(Parcel source) {
		mNetworkType = source.readInt();
		int capacity = source.readInt();
		for (int i = 0; i < capacity; i++) {
			this.put(source.readString(), (MTTCodec)source.readParcelable(MTTCodec.class.getClassLoader()));
		}
		
	}
	
    public static final Parcelable.Creator<CodecsProfile> CREATOR = new Parcelable.Creator<CodecsProfile>() {
        public CodecsProfile createFromParcel(Parcel in) {
            return new CodecsProfile(in);
        }

        public CodecsProfile[] newArray(int size) {
            return new CodecsProfile[size];
        }
    };
    
    public CodecsProfile(Parcel in) {
    	readFromParcel(in);
    }
	

	public String getName() {
		return mName;
	}




	public void setName(String mName) {
		this.mName = mName;
	}




	public CodecsProfile(String name, int networkType){
		super();
		setName(name);
		setNetworkType(networkType);
	}

	// ///////////////////////////////////////
	// PROFILES
	// /////////////////////////////////////////

	/**
	 * Профиль для Wi-Fi.
	 */
	public static CodecsProfile WIFI_PROFILE = new CodecsProfile(CODEC_LIST_TYPE[MIMES_TYPE_WIFI_PROFILE_INDEX], MTTCodec.WIFI_ONLY){
		private static final long serialVersionUID = 8741248470291108741L;

		{
			/**
			 * Кодеки выставляются в порядке их приоритета.
			 */
			put(MTTCodec.OPUS_CODEC.getMimetype(), MTTCodec.OPUS_CODEC.clone(0));
			// clone(n) gives each copy its own priority, so Wi-Fi ranks OPUS at 0 through PCMA at
			// 7 with G722 at 4, while the shared codec constants keep their own orders.
			put(MTTCodec.SILK_CODEC.getMimetype(), MTTCodec.SILK_CODEC.clone(1));
			put(MTTCodec.SPEEX_CODEC.getMimetype(), MTTCodec.SPEEX_CODEC.clone(2));
			put(MTTCodec.ILBC_CODEC.getMimetype(), MTTCodec.ILBC_CODEC.clone(3));
			put(MTTCodec.G722_CODEC.getMimetype(), MTTCodec.G722_CODEC.clone(4));
			put(MTTCodec.GSM_CODEC.getMimetype(), MTTCodec.GSM_CODEC.clone(5));
			put(MTTCodec.PCMU_CODEC.getMimetype(), MTTCodec.PCMU_CODEC.clone(6));
			put(MTTCodec.PCMA_CODEC.getMimetype(), MTTCodec.PCMA_CODEC.clone(7));
		}
	};

	/**
	 * Профиль для мобильного соединения.
	 */
	public static CodecsProfile MOBILE_PROFILE = new CodecsProfile(CODEC_LIST_TYPE[MIMES_TYPE_3G2G_PROFILE_INDEX], MTTCodec.MOBILE_ONLY){
		private static final long serialVersionUID = 8741248470291108741L;
		{
			/**
			 * Кодеки выставляются в порядке их приоритета.
			 */
			put(MTTCodec.OPUS_CODEC.getMimetype(), MTTCodec.OPUS_CODEC.clone(0));
			put(MTTCodec.SILK_CODEC.getMimetype(), MTTCodec.SILK_CODEC.clone(1));
			put(MTTCodec.SPEEX_CODEC.getMimetype(), MTTCodec.SPEEX_CODEC.clone(2));
			put(MTTCodec.ILBC_CODEC.getMimetype(), MTTCodec.ILBC_CODEC.clone(3));
			put(MTTCodec.GSM_CODEC.getMimetype(), MTTCodec.GSM_CODEC.clone(4));
			put(MTTCodec.PCMU_CODEC.getMimetype(), MTTCodec.PCMU_CODEC.clone(5));
			put(MTTCodec.PCMA_CODEC.getMimetype(), MTTCodec.PCMA_CODEC.clone(6));
			// Holds the same codecs as the Wi-Fi list, except that G722 drops to last at rank 7
			// and GSM, PCMU and PCMA each move up one.
			put(MTTCodec.G722_CODEC.getMimetype(), MTTCodec.G722_CODEC.clone(7));
		}
	};

	
	public static CodecsProfile getCodecProfile(int codecListProfile){
		// An index out of range falls back to slot 0, so -1 and 2 both return the Wi-Fi slot.
		if(codecListProfile < 0 || codecListProfile >= PROF_ARR.length)
			codecListProfile = 0;
		return PROF_ARR[codecListProfile];
	}

	/**
	 * Обновляет в преференсах настройки кодеков
	 * */
	static void updateCodecsInPreferences(Context context, CodecsProfile cp){

		int networkType = cp.getNetworkType();
		Iterator<String> iter = cp.keySet().iterator();
		while(iter.hasNext()){
			MTTCodec codec = cp.get(iter.next());
			
			String mime = codec.getMimetype();
			
			boolean isSilk = mime.equalsIgnoreCase("SILK");
			boolean isSpeex = mime.equalsIgnoreCase("speex");
			boolean isOpus = mime.equalsIgnoreCase("OPUS");

			// The CPU is always treated as fast, so the fast-CPU requirement never turns a rate
			// off here.
			boolean fastCpu = true;
			boolean usC8K = codec.isEnabled(8000, fastCpu, networkType);
			// Only SILK, speex and OPUS get a 16 kHz flag, and no codec gets 24 kHz. Example in
			// the mobile list (mask 28): OPUS at 16000 has mask 30, and 30 & 28 is nonzero, so it
			// is on if the core knows it. SILK at 16000 has mask 2, and 2 & 28 is 0, so it is off.
			boolean useC16K = (isSilk || isSpeex || isOpus) ? codec.isEnabled(16000, fastCpu, networkType) : false; 
			boolean useC24K = false;
			
			// Сохраняем настройки в преф.
			PhonePreferenceManager.saveCodecEnabled(context, mime, usC8K, useC16K, useC24K, networkType);
		}
	}
	
	static void updateMimesInDB(CodecsProfile cp) {
		// Each codec's order becomes its rank in the core, and the core re-sorts its audio codecs
		// only after every rank is set. With no core or no list, nothing happens.
		MTTPhoneCore lc = MTTPhoneManager.getLc();
		if (lc != null && cp != null) {
			Iterator<String> iter = cp.keySet().iterator();
			while(iter.hasNext()){
				MTTCodec codec = cp.get(iter.next());
				lc.setCodecRank(codec.getMimetype(), codec.getOrder());
			}
			lc.resortAudioCodec();
		}

	} 
	
	/**
	 * Переприменить влияние профилей кодеков
	 * @param context
	 * @param codecListProfile
	 */
	public static void activateMimesProfile(Context context, int codecListProfile) {
		// The steps run in order: core ranks, preference flags, active index, then a codec reload
		// from that config. A null slot changes nothing.
		CodecsProfile cp = getCodecProfile(codecListProfile);
		if (cp != null) {
			// Обнова в БД
			updateMimesInDB(cp);
			// Обнова в преф.
			updateCodecsInPreferences(context, cp);
			// Обновляем в преф текущий набор кодеков
			PhonePreferenceManager.saveActiveMIMEProfile(context, codecListProfile);
			// Перезагрузка кодеков
			try {
				// возможно, что нет ещё сервиса
				if (MTTPhoneManager.getInstance() != null) {
					MTTPhoneManager.getInstance().initCodecFromConfig();
				}
			} catch (MTTPhoneException e) {
				// Config exceptions are dropped silently and other phone exceptions are only
				// logged, so activation never throws them.
				if(!(e instanceof MTTPhoneConfigException)) {
					Log.e(e, "Cannot update config");
				}
			}
			
		}
		
	}

	/**
	 * Активирует профиль кодеков для текущего типа сети
	 */
	public static void setCorrectCodecsForCurrentConnection(Context context) {
		
		int networkType = NetworkManager.getNetworkType(context);
		
		// A network type of 0 leaves the active profile as it is. Any mobile type selects the
		// 3G/2G list, and every other type selects the Wi-Fi list.
		if(networkType != 0) {
			if(NetworkManager.networkIsMobile(networkType)) {
				activateMimesProfile(context, MIMES_TYPE_3G2G_PROFILE_INDEX);
			} else {
				activateMimesProfile(context, MIMES_TYPE_WIFI_PROFILE_INDEX);
			}

		}

	}

	public static void saveCodecProfile(String name, CodecsProfile codecList, Context context){
		Parcel p = Parcel.obtain();
		// writeParcelable stores the class name ahead of the data, which readParcelable needs in
		// order to find CREATOR. The marshalled bytes are saved as a Base64 string under a key
		// built from the profile name.
		p.writeParcelable(codecList, 0);
		byte[] bytes = p.marshall();
		p.recycle();
		String result = Base64.encodeBytes(bytes);
		
		String key = PhonePreferenceManager.getCodecProfileKey(context, name);
		SharedPreferences settings = PhonePreferenceManager.defaultPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, result);
		editor.commit();
		
	}
	
	public static CodecsProfile loadCodecProfile(String name, CodecsProfile dc, Context context){
		CodecsProfile result;
		String key = PhonePreferenceManager.getCodecProfileKey(context, name);
		SharedPreferences settings = PhonePreferenceManager.defaultPreferences(context);
		String value = settings.getString(key, "");
		Parcel p = Parcel.obtain();
		
		// With no saved string, the default is written into the parcel and read back, so the
		// result is a new object and edits to it leave the static default untouched.
		if(value != null && value.length() > 0){
			byte[] bytes = Base64.decode(value);
			p.unmarshall(bytes, 0, bytes.length);
		} else {
			// Сохраненного профиля нет - берем профиль по умолчанию
			p.writeParcelable(dc, 0);
		}
		// Both branches leave the position at the end of the data, so it is rewound before
		// reading.
		p.setDataPosition(0);
		result = (CodecsProfile) p.readParcelable(CodecsProfile.class.getClassLoader());
		p.recycle();
		
		// The name is not parceled, so it is restored here from the key name.
		result.setName(name);
		
		return result;
	}
	
	
	/**
	 * Replaces both slots that getCodecProfile serves. WIFI_PROFILE and MOBILE_PROFILE themselves
	 * stay unchanged as defaults.
	 */
	public static void load(Context context){
		
		//Читаем два профиля
		PROF_ARR[MIMES_TYPE_WIFI_PROFILE_INDEX] = loadCodecProfile(CODEC_LIST_TYPE[MIMES_TYPE_WIFI_PROFILE_INDEX], WIFI_PROFILE, context);
		PROF_ARR[MIMES_TYPE_3G2G_PROFILE_INDEX] = loadCodecProfile(CODEC_LIST_TYPE[MIMES_TYPE_3G2G_PROFILE_INDEX], MOBILE_PROFILE, context);
	}
	

	
}
