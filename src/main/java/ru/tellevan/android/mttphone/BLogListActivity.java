/*
 * Shows the phone core's log as a list colored by level. refreshLog shows a preloader and starts
 * LoadLogTask. In the background, that task opens the log with initBLogRead, gathers lines into
 * BLogItem messages and closes it with termBLogRead. onPostExecute then swaps in the new list,
 * hides the preloader, reveals the list and scrolls to its last row. The clear button ends any
 * open read, clears the log and reloads it.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneCore;

public class BLogListActivity extends MTTListActivity
{
  
  LayoutInflater mInflater;
  LogItemAdapter la;
  
  /**
   * Static colors are set in onCreate and read by colorForLogLevel; until an onCreate runs they
   * hold 0.
   */
  private static int level1Color;
  private static int level2Color;
  private static int level3Color;

  View preloader;
  View listParent;
  
  /**
   * Replaced as a whole by each finished load; the adapter reads it directly.
   */
  List<BLogItem> logItems;
    
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.b_log_list);
    
    mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    level1Color = MTTThemeResourceManager.getColorByAttributeName(this, R.attr.primary_text_color);
    level2Color = getResources().getColor(R.color.log_level2);
    level3Color = getResources().getColor(R.color.log_level3);

    Button clear = (Button)findViewById(R.id.clearButton);
    clear.setOnClickListener(new View.OnClickListener() {
      
      public void onClick(View arg0) {
        //clear log
        MTTPhoneManager.getLc().termBLogRead();
        // Any open read is ended before the log is cleared.
        MTTPhoneManager.getLc().clearBLog();
        refreshLog();
      }
    });

Button refresh = (Button)findViewById(R.id.refreshButton);
refresh.setOnClickListener(new View.OnClickListener() {
  
  public void onClick(View arg0) {
    refreshLog();
  }
});        
 preloader = findViewById(R.id.preloader);
 listParent = findViewById(R.id.listParent);
 // The list stays hidden until the first load finishes.
 listParent.setVisibility(View.GONE);
}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuManager().offMenuItem(R.id.menu_settings);
    getMenuManager().offMenuItem(R.id.menu_exit);
    getMenuManager().setHelpTag(null);
    return true;
  }
    
  public void onResume()
  {
    super.onResume();
    // The load starts before the adapter is created, and onPostExecute only notifies the adapter
    // when la is already set.
    refreshLog();
    la = new LogItemAdapter(this);
    setListAdapter(la);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Ends any log read still open when the screen goes away.
    MTTPhoneManager.getLc().termBLogRead();
  }
  
  public void refreshLog()
  {
    MTTPhoneCore mc = MTTPhoneManager.getLc();
    preloader.setVisibility(View.VISIBLE);
    new LoadLogTask().execute(mc);
  }

  private ArrayList<BLogItem> openFileAndloadBlog(MTTPhoneCore mc) {
    ArrayList<BLogItem> logItems = new ArrayList<BLogItem>();
            // A non-zero result means the log could not be opened, and an empty list is returned
            // without calling termBLogRead.
            int everythingOk = mc.initBLogRead();
            if(everythingOk == 0) {
                logItems = loadBlog(mc);
                mc.termBLogRead();
            }
            final int sz = logItems.size();
            final int status = everythingOk;
            BLogListActivity.this.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            if (sz == 0) {
                                if (status == 0) {
                                }
                            } else {
                            }
                        }
                    }
            );
            return logItems;
  }  
  
  /**
   * Reads lines until getNextBlogMessage returns null and joins them into messages, each started
   * by a line that begins with '$'.
   */
  private static ArrayList<BLogItem> loadBlog(MTTPhoneCore mc) {
    ArrayList<BLogItem> logItems = new ArrayList<BLogItem>();
    // three states: start, middle, and end    
    String gotMessage = "";
    String wholeMessage = "";
    while (gotMessage != null) {
      gotMessage = mc.getNextBlogMessage();
      // A line that does not begin with '$' continues the message being gathered.
      if (gotMessage != null && gotMessage.charAt(0) != '$') {
        wholeMessage += gotMessage;
      } else {
        // this is end of message
        if (wholeMessage.length() > 3 && wholeMessage.trim().length() >= 3) { // sanity check
          BLogItem bLogItem = new BLogItem(wholeMessage.charAt(1) - '0', wholeMessage.trim().substring(3));
          logItems.add(bLogItem);
        }
        if (gotMessage != null) {
          // The header line starts the next message; at the end nothing is left to start.
          wholeMessage = gotMessage;
        }
      }
    }
    return logItems;
  }
  
  /**
   * Parses a log line: the first character is the level digit, the text
   * starts at the third character and trailing blanks are dropped.
   */
  public static BLogItem blogItemFromString(String str) {
    // Example: "3 abc \n" has length 7 and 2 trailing blanks, so the text is substring(2, 5),
    // "abc", and the level is 3.
    int l = str.length();
    String prsd = str.substring(2, l-countUnprintable(str, l));
    return new BLogItem(str.charAt(0) - '0', prsd);
  }

  public static int countUnprintable(String str, int l) {
    int rv = 0;
    // Walks back from index l-1 while the character is a space or a newline.
    while(unprintable(str.charAt(l-1-rv))) {
      rv++;
    }
    return rv;
  }
  
  public static Boolean unprintable(char ch) {
    Boolean res = ((ch == ' ') || (ch == '\n'));
    return res;
  } 
  
  class LogItemAdapter extends BaseAdapter
  {
    LogItemAdapter(Context aContext)
    {
    }
    
  
    public int getCount()
    {
      if( logItems != null)
          return logItems.size();
        return 0;
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    public Object getItem(int position)
    {
      // Returns the position rather than the item; getView reads logItems itself.
      return position;
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    public long getItemId(int position)
    {
      return position;
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View lView;
      if (convertView != null)
        lView = convertView;
      else
        lView = mInflater.inflate(R.layout.b_log_cell, parent, false);

      BLogItem logItem = logItems.get(position);
      
      TextView blText = (TextView)lView.findViewById(R.id.bLogText);
      blText.setText(logItem.getText());
     
      int color = colorForLogLevel(logItem.getLevel());
      // The color is set only when it differs from the row's current default color, which matters
      // for recycled rows.
      if (getTextColor(blText) != color) {
        blText.setTextColor(colorForLogLevel(logItem.getLevel()));
      }
      
      return lView;
    }
  }
    
  public static int colorForLogLevel(int level) {
    int color;
    // Levels below 5 use the theme's primary text color, 5 uses log_level2 and anything above 5
    // uses log_level3.
    if (level < 5) {
      color = BLogListActivity.level1Color;
    } else if (level == 5) {
      color = BLogListActivity.level2Color;
    } else if (level > 5) {
      color = BLogListActivity.level3Color;
    } else {
      color = Color.WHITE;
    }
    return color;
  }
  
  public static int getTextColor(TextView tv) {
    ColorStateList colors = tv.getTextColors();
    // Compares against the default color of the state list only.
    return colors.getDefaultColor();
  }
    
  /**
   * One log message: its level digit and its text.
   */
  public static class BLogItem
  {
    private final int level;
    private final String text;

    public BLogItem(int level, String text)
    {
      this.level = level;
      this.text = text;
    }

    public int getLevel()
    {
      return level;
    }

    public CharSequence getText()
    {
      return text;
    }
  }

  private class LoadLogTask extends AsyncTask<MTTPhoneCore, Void, List<BLogItem>> {

    @Override
    protected List<BLogItem> doInBackground(MTTPhoneCore... mc) {
        // Only the first core passed in is used.
        return openFileAndloadBlog(mc[0]);
    }

    @Override
    protected void onPostExecute(List<BLogItem> result) {
        if (result != null) {
            logItems = result;
            BLogListActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    preloader.setVisibility(View.GONE);
                    if (listParent.getVisibility() == View.GONE) {
                        listParent.setVisibility(View.VISIBLE);
                    }

                }
            });
            if (la != null) {
                la.notifyDataSetChanged();
                // Scrolls to the newest entry, the last one read.
                getListView().setSelection(la.getCount() - 1);
            }
        }

    }
}
    
}
