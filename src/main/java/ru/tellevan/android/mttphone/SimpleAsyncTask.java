/*
 * Runs an Operation on data in the background through AsyncTask and passes the result to an
 * optional callback on the main thread. A watchdog timer starts in the constructor, not at
 * execute. If the task has not finished within AUTO_DIE_TIME (60000 ms), the watchdog cancels it
 * with interruption. A cancelled task never reaches onPostExecute, so the callback is not called.
 */
package ru.tellevan.android.mttphone;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

public class SimpleAsyncTask<A,B> extends AsyncTask<Void, Void, A> {

	private static final long AUTO_DIE_TIME = 60*1000;
	
	private SimpleAsyncTaskCallback<A> callback;
	private Operation<A,B> operation;
	private B data;
	private Timer noResponseTimer = new Timer();
	private TimerTask noResponseTimerTask;

	public SimpleAsyncTask(final SimpleAsyncTaskCallback<A> callback, final Operation<A,B> operation, final B data) {
		this.callback = callback;
		this.operation = operation;
		this.data = data;
		noResponseTimerTask = new TimerTask() {
			@Override
			public void run() {
				cancelAsyncTask();
			}
		};
		noResponseTimer.schedule(noResponseTimerTask, AUTO_DIE_TIME);
	}

	public B getData() {
		return data;
	}

	@Override
	protected A doInBackground(Void ... args) {
		return operation.calculate(data);
	}

	@Override
	protected void onPostExecute(A result) {
		super.onPostExecute(result);

		if(callback!=null) {
			callback.onTaskResult(result);
		}
		if(noResponseTimerTask!=null) {
			noResponseTimerTask.cancel();
		}
	}
	
	private void cancelAsyncTask() {
		if(this.getStatus() != AsyncTask.Status.FINISHED) {
			this.cancel(true);
		}
	}
}
