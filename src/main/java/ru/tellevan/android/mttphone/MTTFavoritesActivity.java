/*
 * Shows the favorites group as a contact list, reusing the parent's loading and reload cycle. A
 * tap records the position and opens a popup whose actions open the call history or remove the
 * contact from the group. The menu can open a dialog listing contact groups. It can also pick a
 * contact through MTTContactsActivity in pick mode; the returned lookup URI is queried for a
 * contact id, which is added to the group. The group name comes from a preference, with a default
 * group saved in its place when the stored one is gone. Whether the group dialog is showing
 * survives a configuration change through the retained non-configuration object.
 */
package ru.tellevan.android.mttphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

public class MTTFavoritesActivity extends MTTContactsActivity {
    private AlertDialog contactsDialog;
    Context context = this;
    ContextPopup contextMenu;
    /**
     * Set by onItemTapped and read later by the popup actions and by removeFromFavorites.
     */
    int selectedPosition;
    private String contextMenuShownKey = "context menu is shown";
    /**
     * Saved and restored with the instance state; when true, the phone and contact id are stored
     * with it.
     */
    private Boolean contextMenuShown = false;
    private String savedPhoneKey = "current phone";
    private String savedPhone;
    private String savedContactIdKey = "current contact id";
    private String savedContactId;
    private static final int DIALOG_CONTACTS = 2;
    private static final int DIALOG_SAVED_PHONE = 1;
    private static final int REQUEST_PICK_CONTACT = 100;
    private static final int ACTION_SAVE = 1;
    private static final int ACTION_ADD = 0;

    // Falls back to the default group when the stored one no longer exists
    private String getFavoritesGroup() {
        // A stored name that hasGroup rejects takes the fallback. The default name is written back
        // only when findGroup finds it; otherwise null is returned and callers must allow for it.
        String string = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(2131361912), "");
        if (!ContactRepository.hasGroup(this, string)) {
            string = getString(2131361924);
            if (ContactRepository.findGroup(this, string) != null) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(2131361912), string).commit();
            } else {
                string = null;
            }
        }
        return string;
    }

    private AlertDialog createGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List groups = ContactRepository.getGroups(this);
        // The same group list feeds the adapter and ContactPickListener, so a clicked row index
        // matches its group.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, groups);
        builder.setTitle(getString(2131362140));
        builder.setAdapter(arrayAdapter, new ContactPickListener(this, groups));
        builder.setCancelable(true);
        builder.setNeutralButton(getString(2131362079), new NeutralButtonListener(this));
        return builder.create();
    }

    private void pickContact() {
        // The PICK action puts MTTContactsActivity in pick mode, and its reply comes back to
        // onActivityResult under request 100.
        startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI).setClass(this, MTTContactsActivity.class), REQUEST_PICK_CONTACT);
    }

    private void removeFromFavorites(String contactId) {
        String group = getFavoritesGroup();
        // Nothing happens when no favorites group is available.
        if (group != null && group.length() > 0) {
            ContactItem.removeFromGroup(this, contactId, group);
            // The adapter is updated only while it holds more contacts than selectedPosition. With
            // 3 contacts and position 2 the row is removed; with 2 contacts the list is left for
            // the next reload.
            if (this.adapter.getContacts().size() > this.selectedPosition) {
                this.adapter.removeContact(contactId);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onItemTapped(View view, int i) {
        // The position is stored before the popup opens, because onContextAction reads it once an
        // action is chosen.
        this.selectedPosition = i;
        this.contextMenu.showFor(view);
    }

    @Override
    protected void onPause() {
        // The popup is dismissed on every pause, so it never stays open while the screen is
        // paused.
        this.contextMenu.dismiss();
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Only the group dialog is built here; any other id yields null.
        switch (i) {
            case DIALOG_CONTACTS:
                return createGroupDialog();
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.contextMenu = new ContextPopup(this, 2130903055);
        this.contextMenu.setOnDismissListener(new MenuDismissListener(this));
        setHeaderTitle(getString(2131362153));
        // The retained object is the Boolean from onRetainNonConfigurationInstance. True means the
        // group dialog was open before a configuration change, so it is shown again.
        Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
        if (lastNonConfigurationInstance != null && ((Boolean) lastNonConfigurationInstance).booleanValue()) {
            showGroupDialog();
        }
    }

    @Override
    protected void onResume() {
        // groupName is read before super.onResume, so it already holds the current preference when
        // the parent reloads contacts.
        this.groupName = AccountUtils.getPreference(2131361912, "", this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuBar().addItem(2131689833);
        getMenuBar().addItem(2131689832);
        getMenuBar().refresh();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2131689832:
                pickContact();
                break;
            case 2131689833:
                showGroupDialog();
                break;
            default:
                super.onOptionsItemSelected(menuItem);
                break;
        }
        // Returns false for every item, including the two handled here.
        return false;
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // Only a RESULT_OK (-1) reply to the pick request is used; its data URI is the phone
        // lookup built by MTTContactsActivity.
        if (i2 == -1 && i == REQUEST_PICK_CONTACT) {
            Cursor managedQuery = managedQuery(intent.getData(), null, null, null, null);
            if (managedQuery != null && managedQuery.moveToFirst()) {
                // The first row's _id is the contact added to the favorites group; an empty cursor
                // adds nothing.
                ContactItem.addToGroup(this, managedQuery.getString(managedQuery.getColumnIndexOrThrow("_id")), getFavoritesGroup());
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Boolean bool;
        // False when the dialog was never built; otherwise it reports whether the dialog is
        // showing.
        if (this.contactsDialog == null) {
            bool = false;
        } else {
            bool = Boolean.valueOf(this.contactsDialog.isShowing());
        }
        return bool;
    }

    private void showGroupDialog() {
        // The dialog is built once and reused, so its group list is the one read when it was first
        // created.
        if (this.contactsDialog == null) {
            this.contactsDialog = createGroupDialog();
        }
        this.contactsDialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        // Restores the popup flag. When it was true, the saved phone and contact id are read back
        // and dialog 1 is requested.
        this.contextMenuShown = Boolean.valueOf(bundle.getBoolean(this.contextMenuShownKey, false));
        if (this.contextMenuShown.booleanValue()) {
            this.savedPhone = bundle.getString(this.savedPhoneKey);
            this.savedContactId = bundle.getString(this.savedContactIdKey);
            showDialog(DIALOG_SAVED_PHONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // The phone and id are written only when the flag is true, matching what
        // onRestoreInstanceState reads.
        bundle.putBoolean(this.contextMenuShownKey, this.contextMenuShown.booleanValue());
        if (this.contextMenuShown.booleanValue()) {
            bundle.putString(this.savedPhoneKey, this.savedPhone);
            bundle.putString(this.savedContactIdKey, this.savedContactId);
        }
    }

    protected final void onContextAction(int i, int i2) {
        // i is the action and i2 a list position. ACTION_ADD (0) opens history for the first phone
        // of the contact at selectedPosition. ACTION_SAVE (1) removes the contact at i2 from
        // favorites.
        switch (i) {
            case ACTION_ADD:
                HistoryOpener.open(this, this.contactStore, (String) this.adapter.getContact(this.selectedPosition).getPhones().get(0));
                return;
            case ACTION_SAVE:
                removeFromFavorites(this.adapter.getContact(i2).getId());
                return;
            default:
                return;
        }
    }
}
