/*
 * Screen of extra tools: it opens SpecialPreferences, swaps the ranks of the iLBC and gsm codecs,
 * deletes the favorite contacts group, and backs up all data to a timestamped zip in the main
 * directory or restores from a chosen zip. onCreate wires the buttons and resolves mPath, the main
 * directory, which loadFileList scans each time the restore dialog opens. A successful restore
 * restarts MTTPhoneService and sets an alarm to relaunch the main activity's intent one second
 * later. It then closes both this screen and the main activity. Volume keys step the normalized
 * call volume up or down.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.system.DataSaver;

public class AdditionalActivity extends Activity {
  
  /**
   * The restore list keeps any file whose name contains this text anywhere, not only names that
   * end with it.
   */
  private static final String FTYPE = ".zip";
  /**
   * Backups are named ARCH_NAME, then the getSuff() timestamp, then ARCH_EXT, inside the main
   * directory.
   */
  private static final String ARCH_NAME  = "mttphone-arch";
  private static final String ARCH_EXT  = ".zip";
  /**
   * Number of volume steps moved by each key press.
   */
  private static final int VOLUME_D = 1;
  String chosenFile;
  //array of strings to store currently visible files
  private String[] mFileList;
  //a reference to the current directory
  private File mPath = null;
  
  List<String> groupNames = null;
  Hashtable<String, String> groupIds = null;
  List<String> contactIds = null;
  List<String> contactNames = null;
  
  public AdditionalActivity() {
    super();
  }
  
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.additional);
    Button specPref =(Button) findViewById(R.id.specPref);
    specPref.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setClass(AdditionalActivity.this, SpecialPreferences.class);
        startActivity(i);
      }
    });
    
    Button specFriends =(Button) findViewById(R.id.spec_resort);
    specFriends.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        MTTPhoneCore lc = MTTPhoneManager.getLc();
        // Both ranks are read before either is written, so each codec gets the other's old rank;
        // resortAudioCodec then applies the new order.
        int first = lc.getCodecRank("iLBC");
        int second = lc.getCodecRank("gsm");
        lc.setCodecRank("iLBC", second);
        lc.setCodecRank("gsm", first);
        lc.resortAudioCodec();
      }
    });
    
    Button specGroup =(Button) findViewById(R.id.spec_group);
    specGroup.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        String favoriteGroupName = getString(R.string.favorite_group);
        // Only a valid name is looked up, and only the first matching group is deleted, by its
        // _ID.
        if (MTTGroupItem.isValidName(AdditionalActivity.this, favoriteGroupName)) {
          List<MTTGroupItem> ls = MTTGroupItem.getListGroups(AdditionalActivity.this, favoriteGroupName);
          if (ls.size() > 0) {
            String gid = ls.get(0).getId();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI)
            .withSelection(ContactsContract.Groups._ID + "= ?", new String[]{gid})
            .build());
            
            try {
              // Failures are only printed; the user sees no message.
              AdditionalActivity.this.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (RemoteException e) {
              e.printStackTrace();
            } catch (OperationApplicationException e) {
              e.printStackTrace();
            }
            
          }
        }
      }
    });
    
    
    Button store_dat =(Button) findViewById(R.id.store_dat);
    store_dat.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        try {
          String basePath = MTTPhoneManager.getMainDirName();
          String suff = getSuff();
          // The path is the main directory, a separator, mttphone-arch, the timestamp suffix, then
          // .zip.
          String arch =  basePath + File.separator + ARCH_NAME + suff + ARCH_EXT;
          DataSaver.storeAll(AdditionalActivity.this, arch);
          Toast.makeText(AdditionalActivity.this, "Store data to: " + arch, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(AdditionalActivity.this, "Error storing data", Toast.LENGTH_LONG).show();
        }
      }
    });
    
    // mPath is resolved once; if the main directory can't be named it stays null, and loadFileList
    // then gives an empty list.
    try {
      String dirName = MTTPhoneManager.getMainDirName();
      mPath = new File(dirName);
    } catch (IOException e1) {
      e1.printStackTrace();
      mPath = null;
    }
    
    Button restore_dat =(Button) findViewById(R.id.restore_dat);
    restore_dat.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View v) {
        choiceZipDialog();
      }
    });
    
  }
  
  /**
   * Formats the current local time as yyyyMMdd-HH-mm-ss, so backups made at least a second apart
   * get different names.
   */
  public static final String getSuff() {
    String format = "yyyyMMdd-HH-mm-ss";
    Calendar cal = Calendar.getInstance();
    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(format);
    return sdf.format(cal.getTime());
  }
  
  private void loadFileList(){
    // With no directory the picker shows no entries instead of failing.
    if(mPath == null){
      mFileList= new String[0];
      return;
    }
    try{
      // mkdirs runs first so that a directory which did not exist yet is created; if that fails,
      // the exists check below yields an empty list.
      mPath.mkdirs();
    }
    catch(SecurityException e){
      Log.e("loadFileList", "unable to write on the sd card " + e.toString());
    }
    if(mPath.exists()){
      FilenameFilter filter = new FilenameFilter(){
        public boolean accept(File dir, String filename){
          return filename.contains(FTYPE);
        }
      };
      mFileList= mPath.list(filter);
    }
    else{
      mFileList= new String[0];
    }
  }
  
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    Boolean res = false;
    if((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || 
       (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
      // The normalized volume is scaled to whole steps and truncated: 0.5 of a maximum of 15 gives
      // 7.5, then 7.
      double vol = (int) (MTTPhoneManager.getNormalizeVolume() * MTTPhoneManager.getStreamMaxVolume());
      if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        // Continuing the example, up gives 8, which is capped at the maximum of 15.
        vol = vol + VOLUME_D;
        if(vol > MTTPhoneManager.getStreamMaxVolume()) {
          vol = MTTPhoneManager.getStreamMaxVolume();
        }
      } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
        vol = vol - VOLUME_D;
        if(vol < 0) {
          vol = 0;
        }
      }
      // Back to a 0..1 fraction: 8 / 15 is about 0.533.
      vol = vol / MTTPhoneManager.getStreamMaxVolume();
      MTTPhoneManager.setNormalizeVolume(vol);
      res = true;
    } else if(keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      // Returning false after finish lets the default back handling run too; keys other than
      // volume also return false.
      res = false;
    }
    return res;
  }
  
  private void choiceZipDialog(){
    loadFileList();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("Choose your file");
    if(mFileList==null){
      Log.e("loadFileList", "Showing file picker before loading the file list");
    }
    // The clicked index is read straight from mFileList, which loadFileList filled just before the
    // dialog was built.
    builder.setItems(mFileList, new DialogInterface.OnClickListener(){
      public void onClick(DialogInterface dialog, int which){
        String chosenFile = getChosenFile(which);
        try {
          DataSaver.restoreAll(AdditionalActivity.this, mPath + File.separator + chosenFile);
        } catch (IOException e) {
          e.printStackTrace();
          Toast.makeText(AdditionalActivity.this, "Error restoring data", Toast.LENGTH_LONG).show();
          return;
        }
        Toast.makeText(AdditionalActivity.this, "Restore data from: " + chosenFile, Toast.LENGTH_LONG).show();
        Activity activity = MTTPhoneActivity.instance();
        // The service is stopped and started again, so it starts anew after the restore has
        // replaced the data.
        activity.stopService(new Intent(Intent.ACTION_MAIN).setClass(activity, MTTPhoneService.class));
        activity.startService(new Intent(Intent.ACTION_MAIN).setClass(activity, MTTPhoneService.class));
        
        // The alarm fires this copy of the main activity's intent one second from now, after both
        // activities have finished below, and reopens the main screen.
        PendingIntent intent = PendingIntent.getActivity(activity.getBaseContext(), 0, new Intent(activity.getIntent()), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager) AdditionalActivity.this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
        AdditionalActivity.this.finish();
        activity.finish();
      }
    });
    builder.show();
  }
  
  // actual filename
  String getChosenFile(int which){
    // Returns only the bare file name; the caller joins it to mPath.
    return mFileList[which];
  }
  
}
