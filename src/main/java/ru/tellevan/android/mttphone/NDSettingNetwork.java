/*
 * Base for a setting stored on a server. It fetches a value of type A with statusRequestOperation
 * on a SimpleAsyncTask and hands it to setDataToView, and it saves a value of type C built by
 * getData with statusSaveRequestOperation. The mode field drives the flow: request mode starts a
 * fetch and shows the request interface, a fetch result switches to online mode, and offline mode
 * cancels a running fetch and blocks saves. lastSynchronizedData holds either the last fetched A
 * or the last sent C, and subclasses compare it with their views to decide whether to save.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ru.tellevan.android.mttphone.network.NetworkManager;

public abstract class NDSettingNetwork<A, B, C> {
	/**
	 * The mode field starts at 0, which matches no mode code, so the first setMode call applies
	 * its interface whichever mode it is given.
	 */
	public final int REQUEST_MODE = 1;
	public final int OFFLINE_MODE = 2;
	public final int ONLINE_MODE  = 3;
	
	/**
	 * Fixed at construction; when false, the setting stays offline and ignores registration
	 * changes.
	 */
	private boolean isYoumagic;
	
	private ViewGroup root;
	private Activity context;
	
	private Operation<A, B> statusRequestOperation;
	private Operation<Boolean, C> statusSaveRequestOperation;
	
	private SimpleAsyncTask<A, B> statusRequestTask;
	private SimpleAsyncTask<Boolean, C> statusSaveRequestTask;
	
	private B requestData;
	
	/**
	 * Null until the first fetch result or save; it holds the A side after a fetch and the C side
	 * after a save.
	 */
	private Either<A, C> lastSynchronizedData;
	
	private int mode;
	
	private SimpleAsyncTaskCallback<A> statusRequestCallback = new SimpleAsyncTaskCallback<A>() {
		public void onTaskResult(A result) {
			setDataToView(root, result);
			lastSynchronizedData = new Either<A, C>(result, null);
			setMode(ONLINE_MODE);
		}
	};

	private SimpleAsyncTaskCallback<Boolean> statusSaveRequestCallback = new SimpleAsyncTaskCallback<Boolean>() {
		public void onTaskResult(Boolean result) {
			// A save the server did not take is shown, instead of passing for a saved one.
			if (!result) {
				Toast.makeText(context, R.string.json_server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	public NDSettingNetwork(
		ViewGroup root,
		Activity context,
		Operation<A, B> statusRequestOperation,
		Operation<Boolean, C> statusSaveRequestOperation,
		B requestData
	) {
		this.root = root;
		this.context = context;
		this.statusRequestOperation = statusRequestOperation;
		this.statusSaveRequestOperation = statusSaveRequestOperation;
		this.requestData = requestData;
		
		// Subclass hooks run here, and setMode below runs more of them, all before the subclass
		// constructor body, so hooks must use their root parameter rather than subclass fields.
		setupSettingsSavers(root, context);
		
		// Проверить домен учетки на youmagic
		isYoumagic = AccountData.currentAccountIsYoumagicByDomain(context);
		if (isYoumagic) {
			// A fetch starts only with an internet connection and a registered service; otherwise
			// the setting starts offline.
			if (NetworkManager.isInternetConnectionEnabled(context) && MTTPhoneService.getRegistrationState()) {
				setMode(REQUEST_MODE);
			} else {
				setMode(OFFLINE_MODE);
			}
		} else {
			setMode(OFFLINE_MODE);
			// When the domain check fails, the whole setting is hidden as well as left offline.
			root.setVisibility(View.GONE);
		}
	}
	
	public abstract void setupSettingsSavers(ViewGroup root, Activity context);
	public abstract void setDataToView(ViewGroup root, A result);
	public abstract void setInterfaceOfflineMode(ViewGroup root);
	public abstract void setInterfaceOnlineMode(ViewGroup root);
	public abstract void setInterfaceRequestMode(ViewGroup root);
	public abstract C getData(ViewGroup root);
	
	public ViewGroup getRootView() {
		return root;
	}
	
	public Activity getContext() {
		return context;
	}
	
	/**
	 * Registering starts a new fetch, and losing registration goes offline.
	 */
	public void onRegistrationStateChanged(boolean isRegistered) {
		if (isYoumagic) {
			setMode(isRegistered ? REQUEST_MODE : OFFLINE_MODE);
		}
	}
	
	public Either<A, C> getLastSynchronizedData() {
		return lastSynchronizedData;
	}
	
	public void saveSetting() {
		// Saves made while offline are dropped silently, so edits made then are not sent.
		if ( mode != OFFLINE_MODE ) {
			C saveData = getData(root);
			// Recorded before the save runs, so a failed save still counts as synchronized; the
			// callback only shows the failure.
			lastSynchronizedData = new Either<A, C>(null, saveData);
			
			// An earlier save that has not finished is cancelled before the new one starts.
			if (statusSaveRequestTask != null && statusSaveRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
				statusSaveRequestTask.cancel(true);
			}
			statusSaveRequestTask =
				new SimpleAsyncTask<Boolean, C> (statusSaveRequestCallback, statusSaveRequestOperation, saveData);
			statusSaveRequestTask.execute();
		}
	}
	
	public void setMode(int newMode) {
		switch (newMode) {
			case REQUEST_MODE:
				// A fetch that is still running is not restarted, but the request interface is
				// reapplied regardless.
				if (statusRequestTask == null || statusRequestTask.getStatus() == AsyncTask.Status.FINISHED) {
					statusRequestTask =	
						new SimpleAsyncTask<A, B> (statusRequestCallback, statusRequestOperation, requestData);
					statusRequestTask.execute();
				}
				
				setInterfaceRequestMode(root);
				mode = REQUEST_MODE;
			break;
			case OFFLINE_MODE:
				if (mode != OFFLINE_MODE) {
					// Going offline cancels a fetch that is still running.
					if (statusRequestTask != null && statusRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
						statusRequestTask.cancel(true);
					}			
					
					setInterfaceOfflineMode(root);
					mode = OFFLINE_MODE;
				}
			break;
			case ONLINE_MODE:
				if (mode != ONLINE_MODE) {
					setInterfaceOnlineMode(root);
					mode = ONLINE_MODE;
				}
			break;
		}
	}
}
