/*
 * Supplies the tab count and a label view for each tab position.
 */
package ru.tellevan.android.mttphone.ui;

import android.widget.TextView;

public interface LeafTabsAdapter
{
    int getCount();
    TextView getTab(final int position, LeafTabs root);
}
