/*
 * Maps dial codes to service actions; exec runs the action stored under the exact code and tells
 * whether one existed. Two codes are preset: one zips app data into the main directory under a
 * timestamped name, the other lists zip files there and restores the picked one. After a restore
 * it restarts the phone service, schedules the main activity to reopen a second later and finishes
 * it.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

import ru.tellevan.android.system.DataSaver;

/**
 * <p>
 * Manages set of additional actions (related to the service) keyed by string containing
 * predefined non-alphanum symbols. exec(String) function allows to access
 * every action using it's symbolic keys in not-exactly the same manner as to
 * key of Map. Function exec(String) gets an action assosiated with given key
 * and executes it.
 * </p>
 * <p>
 * Class extends Hashtable intentionally in order to meet non-standard map access
 * requirements. The only public methods to be used are exec() and the put()
 * (latter one to add/override additional action)
 * </p>
 *
 */
public class AdditionalAction extends Hashtable<String, AbstractAdditionalAction>
{

	private static final long serialVersionUID = 1L;
	
	public AdditionalAction()
	{
		// Keys match only exactly through Hashtable get; put adds or overrides entries.
		put("*##*01*", new SaveDataAction("*##*01*"));
		put("*##*02*", new RestoreDataAction("*##*02*"));
	}
	
	public boolean exec(String name, Context c)
	{
		boolean res = false;
		
		// An unknown code runs nothing and returns false.
		AbstractAdditionalAction acc = get(name);
		if (acc != null)
		{
			res = true;
			acc.exec(c);
		}
		
		return res;
	}
	
	protected class SaveDataAction extends AbstractAdditionalAction
	{
		protected SaveDataAction(String symb)
		{
			super(symb);
		}

		@Override
		public void exec(Context cntx)
		{
			try
			{
				String basePath = MTTPhoneManager.getMainDirName();
				String suff = getSuff();
				// Yields mttphone-arch followed by the yyyyMMdd-HH-mm-ss stamp and .zip, inside
				// the main directory.
				String arch = basePath+File.separator + ARCH_NAME + suff + ARCH_EXT;
				DataSaver.storeAll(cntx, arch);
				Toast.makeText(cntx, "Store data to: "+arch, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(cntx, "Error storing data", Toast.LENGTH_LONG).show();
			}
			
		}
		
		private final String getSuff()
		{
			// The stamp resolves to seconds, so two saves within one second get the same name.
			final String format = "yyyyMMdd-HH-mm-ss";
			
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat(format);

			return sdf.format(cal.getTime());
		}
		
		private static final String ARCH_NAME = "mttphone-arch";
		private static final String ARCH_EXT = ".zip";
	}
	
	protected class RestoreDataAction extends AbstractAdditionalAction
	{
		protected RestoreDataAction(String symb)
		{
			super(symb);
		}

		String chosenFile;
		//list of files
		private static final String FTYPE = ".zip";
		private File mPath;
		private String[] mFileList;


		@Override
		public void exec(final Context cntx)
		{
			// Fills mPath and mFileList before the dialog is built.
			loadFileList();
	    
			AlertDialog.Builder builder = new AlertDialog.Builder(cntx);
			builder.setTitle("Choose your file");
			if(mFileList == null) 
			{
				Log.e("loadFileList", "Showing file picker before loading the file list");
			}
			builder.setItems(mFileList, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) {
						
					// which is the index of the tapped item in mFileList, shown in the same order.
					String chosenFile = getChosenFile(which);
					String arch = mPath + File.separator + chosenFile;
					try {
						// On failure a toast is shown and nothing is restarted.
						DataSaver.restoreAll(cntx, arch);
					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(cntx, "Error restoring data", Toast.LENGTH_LONG).show();
						return;
					}
					
					Toast.makeText(cntx, "Restore data from: "+chosenFile, Toast.LENGTH_LONG).show();
					
			        Activity activity = MTTPhoneActivity.instance();
			        
			        activity.stopService(new Intent(Intent.ACTION_MAIN).setClass(activity, MTTPhoneService.class));
			        // Stopping and then starting the service makes it run again after the data has
			        // changed.
			        activity.startService(new Intent(Intent.ACTION_MAIN).setClass(activity, MTTPhoneService.class));

					// The pending intent repeats the main activity's launch intent; the RTC alarm
					// fires it one second from now, after finish has closed the activity.
					PendingIntent intent = PendingIntent.getActivity(activity.getBaseContext(), 0, new Intent(activity.getIntent()), PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
					activity.finish();

				}
			});
			builder.show();
			
		}
		
		private void loadFileList() 
		{
			// If the main directory name cannot be obtained, mPath is null and mFileList keeps
			// whatever it held before.
			try {
				String dirName = MTTPhoneManager.getMainDirName();
				mPath  = new File(dirName);
			} catch (IOException e) {
				e.printStackTrace();
				mPath = null;
			}
			
			if (mPath != null) 
			{
				try 
				{
					// Creates the directory when missing; a SecurityException is only logged, and
					// the exists check below decides.
					mPath.mkdirs();
				}
				catch(SecurityException e) 
				{
					Log.e("loadFileList", "unable to write on the sd card " + e.toString());
				}
				
				if (mPath.exists()) 
				{
					FilenameFilter filter = new FilenameFilter() 
					{
						public boolean accept(File dir, String filename)
						{
							// Accepts any name containing ".zip", not only names ending with it.
							return filename.contains(FTYPE);
						}
					};
					mFileList = mPath.list(filter);
				}
				else 
				{
					// A missing directory gives an empty list, so the dialog shows no items.
					mFileList = new String[0];
				}
			}
			
		}
		
	    String getChosenFile(int which) 
	    {
	    	return mFileList[which];
	    }

	}
	
}
