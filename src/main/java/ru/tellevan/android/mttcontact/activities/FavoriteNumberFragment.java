/*
 * Shows the user's favorite phone numbers in a list fed by a cursor loader, with an alert when the
 * list is empty. The list reloads when contacts change in the provider, when an entry is
 * long-pressed and removed, and on resume or on becoming visible if the shared favorites-changed
 * flag is set; the flag is then cleared. Tapping an entry puts that number into the dialer.
 */
package ru.tellevan.android.mttcontact.activities;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import ru.tellevan.android.mttcontact.FavoriteNumberListViewAdapter;
import ru.tellevan.android.mttphone.FavoriteContactNumberClass;
import ru.tellevan.android.mttphone.MTTPhoneActivity;
import ru.tellevan.android.mttphone.R;
import ru.tellevan.android.mttphone.SupportForContactAPIClass;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;
import ru.tellevan.android.mttphone.ui.PreloaderAndAlert;

public class FavoriteNumberFragment extends LeafTabFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Loaders run through the hosting activity's LoaderManager, so this id must not clash with any
	 * other loader of that activity.
	 */
	private static final int FAVORITE_LOADER = 0x02;

	private ListView mFavoriteList;
	private FavoriteNumberListViewAdapter mFavoriteAdapter = null;
	private SupportForContactAPIClass mContact;
	private PreloaderAndAlert preloaderAndAlert;
	
	/**
	 * The observer is built with no Handler, so onChange may arrive off the main thread; the
	 * loader restart is therefore posted to the UI thread.
	 */
	private ContentObserver mObserver = new ContentObserver(null) {

    	@Override
    	public void onChange(final boolean selfChange) {
    		super.onChange(selfChange);
    		if (getActivity() != null && getActivity().getSupportLoaderManager() != null)
    		{
    			getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
			    		getActivity().getSupportLoaderManager().restartLoader(FAVORITE_LOADER, null, FavoriteNumberFragment.this);
					}});

    		}
    	}
    };
	
	private AdapterView.OnItemClickListener mOnFavoriteListItemClickListener = new AdapterView.OnItemClickListener() {
		
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// The row id is a phone id; it is turned into a number and handed to the dialer
				// with no name or extra data.
				final String number = mContact.getNumberFromPhoneId(id);
				MTTPhoneActivity.setAddressAndGoToDialer(number, null, null);				
			}
	};
	
	private AdapterView.OnItemLongClickListener mOnFavoriteItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
		
			// Returning true below consumes the long press, so the item click does not also dial.
			mFavoriteAdapter.removeNumber(id);
        	getActivity().getSupportLoaderManager().restartLoader(FAVORITE_LOADER, null, FavoriteNumberFragment.this);
	        
			return true;
		}
	};
	
	public FavoriteNumberFragment(final String title) 
	{
		super(title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final Context context = new ContextThemeWrapper(getActivity(), R.style.MTTTheme_Light);
		final LayoutInflater styledInflater = inflater.cloneInContext(context);
		final RelativeLayout rootLayout = (RelativeLayout)styledInflater.inflate(R.layout.favorite_list_activity, container, false);
		
		mFavoriteList = (ListView)rootLayout.findViewById(R.id.favoriteList);
		mFavoriteList.setOnItemLongClickListener(mOnFavoriteItemLongClickListener);
		mFavoriteList.setOnItemClickListener(mOnFavoriteListItemClickListener);
		mContact = new SupportForContactAPIClass(getActivity());
    	// Any change under the contacts URI, descendants included, triggers a reload;
    	// onDestroyView unregisters the observer.
    	mContact.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
    		 true, mObserver);
    	
        populateContactList();
        
        preloaderAndAlert = new PreloaderAndAlert(rootLayout, false, context.getString(R.string.alert_empty_favorites), mFavoriteList);
        
		return rootLayout;
	}

    public void populateContactList()
	{
    	// The adapter starts with no cursor and onLoadFinished swaps one in; initLoader reuses an
    	// existing loader with this id rather than restarting it.
    	mFavoriteAdapter = new FavoriteNumberListViewAdapter(getActivity(), R.layout.favorite_entry, null, null, null);
    	mFavoriteList.setAdapter(mFavoriteAdapter);
		getActivity().getSupportLoaderManager().initLoader(FAVORITE_LOADER, null, this);
		
		// On the first call from onCreateView, preloaderAndAlert is still null, so setAlert does
		// nothing and the mode is first set in onLoadFinished.
		setAlert();		
	}
    
    private void setAlert()
    {
    	if (preloaderAndAlert != null)
    	{
    		// An empty adapter shows the empty-favorites alert; any rows switch the view back to
    		// the list.
    		if (mFavoriteAdapter.getCount() == 0)
    			preloaderAndAlert.setMode(PreloaderAndAlert.ALERT_MODE);
    		else
    			preloaderAndAlert.setMode(PreloaderAndAlert.NORMAL_MODE);
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	reloadFavorites();
    }
    
    @Override
    public void onDestroyView() {
    	mContact.getContentResolver().unregisterContentObserver(mObserver);
    	super.onDestroyView();
    }
    
    private void reloadFavorites()
    {
    	// Reloads only when the changed flag is set (ContactInfoActivity sets it after toggling a
    	// favorite), then clears the flag so the next resume does not reload again.
    	if (getActivity() != null && FavoriteContactNumberClass.isFavoritesChanged(getActivity()))
    	{
    		getActivity().getSupportLoaderManager().restartLoader(FAVORITE_LOADER, null, this);
			FavoriteContactNumberClass.favoritesChanged(getActivity(), false);
    	}
    }
    
    @Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
			
		if(id == FAVORITE_LOADER)
			return mContact.getFavoriteContactsFromSPLoader();

		return null;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		if(loader.getId() == FAVORITE_LOADER)
		{
			// The adapter takes the new cursor, and the empty alert is recomputed from the new row
			// count.
			mFavoriteAdapter.swapCursor(data);
			setAlert();
		}
			
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		if(loader.getId() == FAVORITE_LOADER)
			mFavoriteAdapter.swapCursor(null);
	}
	
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	if (isVisibleToUser)
    		reloadFavorites();
    }
}
