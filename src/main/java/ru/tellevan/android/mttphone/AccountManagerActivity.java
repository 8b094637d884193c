/*
 * Lists stored accounts with two extra entries added at the end: type 2 adds an account and type 3
 * opens registration; only type 1 entries are real accounts. onResume reloads the list each time
 * and marks the stored current account, or else the first real one. Tapping a real account calls
 * MTTPhoneActivity.prepareAccountSwitch, then stores and applies the account, and onPause calls
 * applyAccountChanges. Adding and long-press editing share one AccountDialog; it is given -2 for a
 * new account or a real id to edit. The edited id survives a configuration change through
 * onRetainNonConfigurationInstance.
 */
package ru.tellevan.android.mttphone;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AccountManagerActivity extends MTTListActivity
{

	LayoutInflater inflater;
	static final int DIALOG_ACCOUNT = 1;
	private ListView listView;
	private int selectedIndex;
	private int selectedAccountId;

	AccountDialog accountDialog;

	List accounts = new ArrayList();

	private void showAddAccountDialog()
	{
		accountDialog.setAccountId(-2);
		showDialog(DIALOG_ACCOUNT);
	}

	/**
	 * Calls setVisibility only when the state actually changes.
	 */
	private static void setVisible
		(View view, Boolean visible)
	{
		if (visible)
		{
			if (view.getVisibility() != View.VISIBLE)
			{
				view.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (view.getVisibility() != View.GONE)
			{
				view.setVisibility(View.GONE);
			}
		}
	}

	final void reloadAccounts()
	{
		accounts.clear();
		// The list is replaced by the stored accounts, and the two extra entries are appended to
		// it, so loadAccounts must return a modifiable list.
		accounts = AccountStorage.loadAccounts(this);

		// Существует еще как минимум два "особых" аккаунта
		AccountEntry addAccount = new AccountEntry(-1, "", (byte) 2);
		// The ids -1 and -2 belong to these extra entries; only their type decides how a tap is
		// handled.
		AccountEntry registerAccount = new AccountEntry(-2, "", (byte) 3);

		accounts.add(addAccount);
		accounts.add(registerAccount);

		// The adapter is rebuilt on each reload so it shows the new list.
		setListAdapter(new AccountListAdapter(this));

		// Пробуем "восстановить" предыдущий аккаунт
		int index = indexOfAccount(AccountStorage.getCurrentAccountId(this));

		// index is -1 only when no real account exists; then nothing is marked.
		if (index >= 0)
		{
			markSelected(index);
		}
	}

	/**
	 * Runs the same steps as tapping a real account, but leaves the list on screen as it is.
	 */
	private void selectAccount(int index)
	{
		MTTPhoneActivity activity = MTTPhoneActivity.getInstance();
		if (null != activity)
		{
			activity.prepareAccountSwitch();
		}
		markSelected(index);

		int accountId = ((AccountEntry) accounts.get(index)).id;

		AccountStorage.setCurrentAccountId(accountId, this);

		AccountStorage.applyAccount(
			AccountStorage.getAccount(accountId, this), this);

	}

	/**
	 * Exactly one entry is left selected; index must be inside the list.
	 */
	private void markSelected(int index)
	{
		int count = accounts.size();

		for (int i = 0; i < count; i++)
		{
			((AccountEntry) accounts.get(i)).selected = false;
		}

		((AccountEntry) accounts.get(index)).selected = true;
	}

	/**
	 * Only type 1 entries can match, so the extra entries are never restored as current.
	 */
	private int indexOfAccount(int accountId)
	{
		int index = -1;

		for (int i = 0; i < accounts.size(); i++)
		{
			AccountEntry account = (AccountEntry) accounts.get(i);
			if ((account.id == accountId) &&
				(account.type == 1))
			{
				index = i;
				break;
			}
		}

		// Not found: fall back to the first regular account
		if (index < 0)
		{
			// For example, if the stored id 5 was deleted and the list is [3, 7, add, register],
			// index 0 is returned and 3 is stored as current.
			for (int i = 0; i < accounts.size(); i++)
			{
				if (((AccountEntry) accounts.get(i)).type == 1)
				{
					index = i;
					AccountStorage.setCurrentAccountId(((AccountEntry) accounts.get(i)).id, this);
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Long-pressing an add or register entry only records the position and does not open the
	 * dialog.
	 */
	protected final void showAccountMenu(int index)
	{
		selectedIndex = index;
		selectedAccountId = ((AccountEntry)accounts.get(index)).id;

		// Если это не особые аккаунты
		if (((AccountEntry) accounts.get(index)).type == 1)
		{
			accountDialog.setAccountId(selectedAccountId);
			showDialog(DIALOG_ACCOUNT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		inflater = (LayoutInflater) getSystemService
			("layout_inflater");

		listView = getListView();

		// Долгое нажатие на элемент списка аккаунтов
		listView.setOnItemLongClickListener(new AccountLongClickListener(this));

		// Диалог управления аккаунтом
		accountDialog = new AccountDialog(this);
		// DialogDismissListener is notified when the account dialog closes.
		accountDialog.setOnDismissListener
			(new DialogDismissListener(this));

		// After a configuration change, the dialog is pointed again at the account that was being
		// edited.
		Object previousInstance = getLastNonConfigurationInstance();
		if (null != previousInstance)
		{
			// The value is the boxed int that onRetainNonConfigurationInstance returned.
			selectedAccountId = (Integer) previousInstance;
			accountDialog.setAccountId(selectedAccountId);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		// Every showDialog call for DIALOG_ACCOUNT reuses the one AccountDialog; other ids get
		// null.
		Dialog dialog = null;
		switch (dialogId)
		{
			case DIALOG_ACCOUNT:
			dialog = accountDialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Menu entries are added by resource id through the shared helper, and build is called
		// last.
		getMenuHelper().addItem(2131689839);
		getMenuHelper().addItem(2131689835);
		getMenuHelper().addItem(2131689836);
		getMenuHelper().addItem(2131689840);
		getMenuHelper().addItem(2131689841);
		getMenuHelper().build();
		return true;
	}

	@Override
	protected void onListItemClick(ListView l,
		View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		switch (((AccountEntry) accounts.get(position)).type)
		{
		case 1:
			// Если это обычный аккаунт, то выбираем его и используем
			MTTPhoneActivity activity = MTTPhoneActivity.getInstance();
			if (null != activity)
			{
				activity.prepareAccountSwitch();
			}
			markSelected(position);

			int accountId = ((AccountEntry) accounts.get(position)).id;

			AccountStorage.setCurrentAccountId(accountId, this);

			AccountStorage.applyAccount(
				AccountStorage.getAccount(accountId, this), this);

			// The entries were changed in place, so the rows are redrawn to show the new selection
			// mark.
			listView.invalidateViews();
			break;
		case 2:
			// Иначе создаем новый аккаунт
			selectedAccountId = -2;
			accountDialog.setAccountId(-2);
			showDialog(DIALOG_ACCOUNT);
			break;
		case 3:
			// Или регистрируем новый аккаунт в сервисе регистраций
			Intent existingIntent = new Intent(this,
				RegistrationActivity.class);
			startActivity(existingIntent);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Pending account changes are pushed to the main activity before this screen leaves the
		// foreground.
		MTTPhoneActivity activity = MTTPhoneActivity.getInstance();
		if (null != activity)
		{
			activity.applyAccountChanges();
		}
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The key comes from a string resource, and 0 is used when nothing was saved.
		selectedIndex = savedInstanceState.getInt
			(getString(R.string.currentListItem), 0);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloading here shows accounts that the dialog or the registration screen added or
		// edited.
		reloadAccounts();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return selectedAccountId;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt(getString(R.string.currentListItem), selectedIndex);
	}
}
