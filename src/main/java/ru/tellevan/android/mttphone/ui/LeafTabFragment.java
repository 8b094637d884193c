package ru.tellevan.android.mttphone.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class LeafTabFragment extends Fragment
{
    private static final String TITLE = "title";
    private String mTitle;
    
    /**
     * The title is kept in the field and also in the arguments bundle under "title"; getTitle
     * reads only the field.
     */
    public LeafTabFragment(String title)
    {
        super();
        setTitle(title);
        initArgs(title, this);
    }
    
    /**
     * Replaces any previous arguments bundle, so it must run before the fragment is attached.
     */
    protected static void initArgs(String title, LeafTabFragment f)
    {
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        f.setArguments(args);
    }

    public String getTitle() 
    {
        return mTitle;
    }

    public void setTitle(String title) 
    {
        this.mTitle = title;
    }

    /**
     * Do something when the back key is pressed
     * @return true if you handled the event, and false otherwise.
     */
    public boolean onBackPressed() 
    {
        return false;
    }
}
