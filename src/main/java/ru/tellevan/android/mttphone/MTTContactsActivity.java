/*
 * Shows the device contacts in a searchable list, either to dial one (browse mode, when the
 * launching intent has no action) or to return one to the caller (pick mode). onCreate builds the
 * views and a looping loading animation. Each onResume calls reloadContacts, which replaces the
 * store, adapter and load task, reapplies the current search text and starts the task; onPause
 * cancels that task. showLoading and hideLoading toggle the animation's image view. In pick mode a
 * tap returns a phone-lookup URI for the contact's first number with RESULT_OK, and back finishes
 * with no result.
 */
package ru.tellevan.android.mttphone;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

public class MTTContactsActivity extends MTTListActivity {
    private EditText searchField;
    AnimationDrawable loadingAnimation;
    protected ContactsAdapter adapter;
    protected ContactStore contactStore;
    protected LayoutInflater inflater;
    /**
     * Set once in onCreate to MODE_BROWSE or MODE_PICK, then read by onKeyDown and onListItemClick
     * to choose what back and a tap do.
     */
    int mode;
    String groupName;
    // Opened directly: tapping a contact dials it
    static final int MODE_BROWSE = 1;
    // Opened with an action: tapping a contact returns it to the caller
    static final int MODE_PICK = 2;
    /**
     * Sent back in the pick result as the requestCode extra; MTTFavoritesActivity starts this
     * screen with the same value, 100.
     */
    private static final int REQUEST_PICK_CONTACT = 100;
    /**
     * A new task is made on every reload and cancelled in onPause, so no load is left running
     * across a pause.
     */
    private LoadContactsTask loadTask;
    /**
     * Holds this activity from onCreate or onResume until onPause, and is null while paused.
     */
    MTTListActivity activeInstance = null;

    private void setupLoadingAnimation() {
        this.loadingAnimation = new AnimationDrawable();
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837849), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837850), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837851), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837852), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837853), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837854), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837855), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837856), 30);
        this.loadingAnimation.setOneShot(false);
        ImageView imageView = (ImageView) findViewById(2131689554);
        int dimensionPixelSize = getResources().getDimensionPixelSize(2131492865);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimensionPixelSize * 2, dimensionPixelSize * 2);
        layoutParams.gravity = 85;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageDrawable(this.loadingAnimation);
    }

    private void setupLongClick() {
        getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
    }

    private void setupSearchField() {
        this.searchField = (EditText) findViewById(2131689555);
        this.searchField.addTextChangedListener(new SearchTextWatcher2(this));
    }

    private void setupAdapter() {
        this.contactStore = new ContactStore(this);
        this.loadTask = new LoadContactsTask(this, (byte) 0);
        this.adapter = new ContactsAdapter(getString(2131362170), ResourceUtils.getDefaultPhoto(this), getResources().getColor(2131230720), this.inflater);
        setListAdapter(this.adapter);
    }

    /**
     * Starting the animation is posted to the image view's queue, so it runs on the UI thread
     * after the view's queued work. The view is made VISIBLE (0) at once.
     */
    public final void showLoading() {
        ImageView imageView = (ImageView) findViewById(2131689554);
        imageView.post(new Runnable() {
            public final void run() {
                MTTContactsActivity.this.loadingAnimation.start();
            }
        });
        imageView.setVisibility(0);
    }

    /**
     * Opens the call history for the first phone of the contact at position i, so that contact
     * must have at least one phone; MTTFavoritesActivity overrides this.
     */
    protected void onItemTapped(View view, int i) {
        HistoryOpener.open(this, this.contactStore, (String) this.adapter.getContact(i).getPhones().get(0));
    }

    /**
     * Mirrors showLoading: the stop is posted to the view, and the view is set to GONE (8) so it
     * takes no space.
     */
    public final void hideLoading() {
        ImageView imageView = (ImageView) findViewById(2131689554);
        imageView.post(new Runnable() {
            public final void run() {
                MTTContactsActivity.this.loadingAnimation.stop();
            }
        });
        imageView.setVisibility(8);
    }

    /**
     * The store, task and adapter are rebuilt rather than refreshed, so the list starts empty and
     * the new task fills it. This runs on every onResume.
     */
    public final void reloadContacts() {
        this.contactStore = new ContactStore(this);
        this.loadTask = new LoadContactsTask(this, (byte) 0);
        this.adapter = new ContactsAdapter(getString(2131362170), ResourceUtils.getDefaultPhoto(this), getResources().getColor(2131230720), this.inflater);
        setListAdapter(this.adapter);
        // Reapplies any text already in the search field so the new adapter keeps the same filter;
        // an empty field leaves the list unfiltered.
        String filter = this.searchField.getText().toString();
        if (filter.length() > 0) {
            this.adapter.setFilter(filter);
        }
        // The task is started last, after the new adapter and its filter are in place.
        this.loadTask.execute(new Void[0]);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.activeInstance = this;
        // The inflater must exist before onResume, because reloadContacts passes it to the
        // adapter.
        this.inflater = (LayoutInflater) getSystemService("layout_inflater");
        setContentView(2130903054);
        getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        setHeaderTitle(getString(2131362152));
        this.searchField = (EditText) findViewById(2131689555);
        this.searchField.addTextChangedListener(new SearchTextWatcher2(this));
        // A plain launch has no action and browses. Any action, such as the PICK intent
        // MTTFavoritesActivity sends, switches to pick mode.
        if (getIntent().getAction() == null) {
            this.mode = MODE_BROWSE;
            this.searchField.clearFocus();
        } else {
            this.mode = MODE_PICK;
        }
        // Eight frames of 30 ms each, looping, give one cycle every 240 ms.
        this.loadingAnimation = new AnimationDrawable();
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837849), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837850), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837851), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837852), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837853), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837854), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837855), 30);
        this.loadingAnimation.addFrame(getResources().getDrawable(2130837856), 30);
        this.loadingAnimation.setOneShot(false);
        ImageView imageView = (ImageView) findViewById(2131689554);
        int dimensionPixelSize = getResources().getDimensionPixelSize(2131492865);
        // The view is a square whose side is twice the dimension resource, placed with gravity 85,
        // which is Gravity.BOTTOM (80) | Gravity.RIGHT (5).
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dimensionPixelSize * 2, dimensionPixelSize * 2);
        layoutParams.gravity = 85;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageDrawable(this.loadingAnimation);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // In pick mode back closes the screen without setting a result, so the caller gets a
        // cancelled result.
        switch (this.mode) {
            case MODE_PICK:
                if (i != KeyEvent.KEYCODE_BACK) {
                    return super.onKeyDown(i, keyEvent);
                }
                finish();
                return true;
            default:
                return super.onKeyDown(i, keyEvent);
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int i, long j) {
        super.onListItemClick(listView, view, i, j);
        switch (this.mode) {
            case MODE_BROWSE:
                // findContact may return null for a position with no contact, and then the tap
                // does nothing.
                ContactItem contact = this.adapter.findContact(i);
                if (contact != null) {
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
                    this.searchField.clearFocus();
                    MTTPhoneActivity.dial((String) contact.getPhones().get(0), null, null);
                    return;
                }
                return;
            case MODE_PICK:
                Intent intent = new Intent();
                // The result is a PhoneLookup filter URI on the first phone, encoded so symbols
                // survive: "+123" becomes "%2B123".
                intent.setData(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode((String) this.adapter.getContact(i).getPhones().get(0))));
                intent.putExtra("requestCode", REQUEST_PICK_CONTACT);
                // -1 is RESULT_OK; MTTFavoritesActivity uses the result only with this code and
                // request 100.
                setResult(-1, intent);
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) may interrupt a load in progress; reloadContacts starts a fresh task on the
        // next resume.
        this.loadTask.cancel(true);
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.searchField.getWindowToken(), 0);
        this.activeInstance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setBusy(false);
        this.activeInstance = this;
        String str = this.groupName;
        // Contacts reload on every resume, so a favorite added in onActivityResult, which runs
        // before onResume, shows up on return.
        reloadContacts();
    }
}
