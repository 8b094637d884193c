/*
 * Fans every IServiceCallback event out to all callbacks registered by name. Each method captures
 * its arguments and posts a Runnable to one Handler, so delivery happens later on that handler's
 * looper thread, after the caller has returned. When the Runnable runs, it enumerates the static
 * Hashtable as it is at that moment. A callback registered between the post and the run therefore
 * receives the event, and delivery order follows Hashtable enumeration, not registration order.
 */
package ru.tellevan.android.mttphone.service;

import android.os.Handler;

import java.util.Enumeration;
import java.util.Hashtable;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;

public class CallbackManager implements IServiceCallback {
	/**
	 * Keyed by name, so registering under an existing name replaces the earlier callback.
	 * Hashtable rejects null names and callbacks with NullPointerException.
	 */
	private static Hashtable<String, IServiceCallback> mCallback = new Hashtable<String, IServiceCallback>();
	/**
	 * Created eagerly at class initialisation, so its Handler binds to the looper of whichever
	 * thread first loads this class.
	 */
	private static CallbackManager instance = new CallbackManager();
	
	/**
	 * new Handler() binds to the current thread's Looper and throws if that thread has none.
	 */
	private Handler mHandler = new Handler();
	
	private CallbackManager() {}

   /*
	* Singleton
	*/
	public static CallbackManager getInstance() {
		return instance;
	}
	
	public static void registerCallback(String name, IServiceCallback cb) {
		mCallback.put(name, cb);
	}
	
	public static void unregisterCallback(String name) {
		// Removing an unknown name does nothing.
		mCallback.remove(name);
	}
	
	public void changeRegistrationState(final boolean isReg) {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					// A callback unregistered between reading its key and calling get() comes back
					// null and is skipped.
					if (cb != null) {
						cb.changeRegistrationState(isReg);
					}
				}
			}
		});
	}
	
	/**
	 * type is one of NetworkManager's TYPE_* codes, as sent by resetNetworkReachable.
	 */
	public void onConnectionTypeReceived(final int type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onConnectionTypeReceived(type);
					}
				}
			}
		});
	}
	
	public void onGlobalStateChanged(final MTTPhoneCore.GlobalState state) {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onGlobalStateChanged(state);
					}
				}
			}
		});
	}
	
	public void onRegistrationStateChanged(final MTTPhoneCore.RegistrationState state, final String message) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onRegistrationStateChanged(state, message);
					}
				}
			}
		});
	}
	
	
	
	public void onCallStateChanged(final MTTPhoneCall call, final MTTPhoneCall.State state, final String message) {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onCallStateChanged(call, state, message);
					}
				}
			}
		});
	}
	
	public void onDisplayStatus(final String message) {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onDisplayStatus(message);
					}
				}
			}
		});
	}
	
	/**
	 * The core, chat room and sender are passed through unchanged to every callback.
	 */
	public void onTextReceived(final MTTPhoneCore lc, final MTTPhoneChatRoom cr, final MTTPhoneAddress from, final String message) {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onTextReceived(lc, cr, from, message);
					}
				}
			}
		});
	}
	
	public void onWrongDestinationAddress() {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onWrongDestinationAddress();
					}
				}
			}
		});
	}
	
	public void onCannotGetCallParameters() {		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onCannotGetCallParameters();
					}
				}
			}
		});
	}
	
	public void onAlreadyInCall() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onAlreadyInCall();
					}
				}
			}
		});
	}
	
	/**
	 * Delivery follows the same posted fan-out as the other events.
	 */
	public void onAudioStateChanged(final AudioState state) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.onAudioStateChanged(state);
					}
				}
			}
		});
	}
	
	public void notifyPresenceReceived(final MTTPhoneCore lc, final MTTPhoneFriend lf) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Enumeration<String> keys = mCallback.keys();
				
				IServiceCallback cb = null;
				
				while(keys.hasMoreElements()) {
					cb = mCallback.get(keys.nextElement());
					if (cb != null) {
						cb.notifyPresenceReceived(lc, lf);
					}
				}
			}
		});
	}
}
