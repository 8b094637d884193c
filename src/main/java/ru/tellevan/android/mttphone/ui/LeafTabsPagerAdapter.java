/*
 * Feeds a ViewPager from a fixed array of LeafTabFragment pages and builds the matching tab label
 * for each page. Array order sets both page order and tab order, and a tab click moves the pager
 * to that tab's page.
 */
package ru.tellevan.android.mttphone.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import ru.tellevan.android.mttphone.R;

public class LeafTabsPagerAdapter extends FragmentPagerAdapter implements LeafTabsAdapter
{
    private final Context mContext;
    private LeafTabFragment[] mLeafTabFragments;
    private ViewPager mViewPager;

    public LeafTabsPagerAdapter(Context context, FragmentManager fm, LeafTabFragment[] leafFragments, ViewPager vp)
    {
        super(fm);
        mContext = context;
        mLeafTabFragments = leafFragments;
        mViewPager = vp;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Returns the stored instance rather than a new fragment; a position outside the array
        // throws.
        return mLeafTabFragments[position];
    }

    @Override
    public int getCount()
    {
        return mLeafTabFragments.length;
    }

    @Override
    public TextView getTab(final int position, LeafTabs root)
    {
        // Inflated with attachToRoot false, so the caller decides where to add the label in root.
        TextView view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.leaf_tab_indicator, root, false);
        // The label text comes from the fragment's title at the same index.
        view.setText(mLeafTabFragments[position].getTitle());
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The position is captured as final, so each label jumps to its own page.
                mViewPager.setCurrentItem(position);
            }
        });
        return view;
    }
}
