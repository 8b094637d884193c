/*
 * Shows the stored accounts whose domain equals the default VoIP domain, lets the user switch the
 * current account by tapping a row and remove or edit one from a long-press menu, and marks each
 * row as active and connected or disconnected. onCreateView must run first, since it sets
 * youmagicDomain, listView, noAccountsView and the status labels. onResume then builds the adapter
 * from the database, registers this fragment for service callbacks and refreshes the list; onPause
 * unregisters it. The active and connected flags live on the adapter's items and are changed
 * through Filter and ItemTransformer pairs passed to modifyItems, and a static reference lets
 * setActiveAccount reach the latest instance.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.tellevan.android.mttphone.core.MTTPhoneAddress;
import ru.tellevan.android.mttphone.core.MTTPhoneCall;
import ru.tellevan.android.mttphone.core.MTTPhoneChatRoom;
import ru.tellevan.android.mttphone.core.MTTPhoneCore;
import ru.tellevan.android.mttphone.core.MTTPhoneCoreException;
import ru.tellevan.android.mttphone.core.MTTPhoneFriend;
import ru.tellevan.android.mttphone.core.MTTPhoneProxyConfig;
import ru.tellevan.android.mttphone.service.AudioState;
import ru.tellevan.android.mttphone.service.CallbackManager;
import ru.tellevan.android.mttphone.service.IServiceCallback;
import ru.tellevan.android.mttphone.ui.LeafTabFragment;

public class NDAccountsYoumagic extends LeafTabFragment implements IServiceCallback {

	public static final String DEFAULT_LOGIN = "883140*********";

	public static final int DISCONNECTED_STATUS = 0;

	public static final int CONNECTING_STATUS = 1;

	public static final int CONNECTED_STATUS = 2;

	private static final String INACTIVE_TAG = "inactive";

	private static final String ACTIVE_TAG = "active";

	private static NDAccountsYoumagic thiz = null;

	/**
	 * Returns the last entry of the stored account list in the order the database query gives it,
	 * so callers need at least one stored account.
	 */
	public static AccountItem getLastAccount(Context ctx) {
		List<AccountItem> lst = AccountData.getAccountDatasFromBD(ctx);
		return lst.get(lst.size() - 1);

	}

	/**
	 * Status labels from R.array.account_statuses, loaded in onCreateView and indexed by the
	 * *_STATUS constants; for example, index 2 is used for a connected account.
	 */
	private String[] statuses;
	private NDAdvancedAdapter<AccountItem> adapter;
	private ListView listView;

	private ContextMenu<AccountItem> contextMenu;

	private ViewGroup noAccountsView;
	/**
	 * Key under which this fragment registers with CallbackManager; it is taken from
	 * getCallbackKey during construction, so a subclass can supply its own key.
	 */
	private final String CALLBACK_KEY = getCallbackKey();
	/**
	 * Built during construction, but its test reads youmagicDomain only when it is called, so
	 * onCreateView must set the domain before the adapter applies this filter.
	 */
	private Filter<AccountItem> filter = getFilter();

	public String youmagicDomain;

	public NDAccountsYoumagic(String title) {
		super(title);
	}

	public Filter<AccountItem> getFilter() {
		return new Filter<AccountItem>() {
			
			@Override
			public boolean isOk(AccountItem item) {
				return youmagicDomain.equals(item.getDomain());
			}
		};
	}

	public static LeafTabFragment newInstance(String title) {
		LeafTabFragment f = new NDAccountsYoumagic(title);

		initArgs(title, f);

		return f;
	}

	public int getLayout() {
		return R.layout.nd_accounts_ym;
	}

	/**
	 * Binds one row: the name with the domain in parentheses, the login (left empty when it equals
	 * DEFAULT_LOGIN), the status label and the checkbox state. It reads statuses, so rows can only
	 * be bound after onCreateView.
	 */
	private final AdapterFormat<AccountItem> accountAdapterFormat = new AdapterFormat<AccountItem>() {
		@Override
		public void setData(AccountItem data, View view) {
			((TextView) view.findViewById(R.id.accountNameText)).setText(data
					.getName() + " ( " + data.getDomain() + " )");
			String login = data.getLogin();
			((TextView) view.findViewById(R.id.accountNumberText))
					.setText(login.equals(DEFAULT_LOGIN) ? "" : login);
			((TextView) view.findViewById(R.id.accountStatusText))
					.setText(statuses[data.isConnected() ? CONNECTED_STATUS
							: DISCONNECTED_STATUS]);
			((ImageView) view.findViewById(R.id.check_box)).setSelected(data
					.isActive());
		}
	};

	/**
	 * A subclass returning false keeps the registration button out of the list footer; this class
	 * always adds it.
	 */
	public boolean needRegistrationFooter() {
		return true;
	}

	public String getCallbackKey() {
		return "@";
	}

	private void openRegistration() {
		Activity activity = getActivity();
		Intent registrationIntent = new Intent(activity, NDRegistration.class);
		activity.startActivity(registrationIntent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Create new inflater and merge inflaters
		Context context = new ContextThemeWrapper(getActivity(),
				R.style.MTTTheme_Light);

		// Clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(context);

		RelativeLayout root = (RelativeLayout) localInflater.inflate(getLayout(),
				container, false);
				
				
		// Read from the themed context before any adapter exists, because the domain filter and
		// the IsYoumagic flag compare against it.
		youmagicDomain = context.getString(R.string.default_voip_domain);

		// Handle view for the tab
		listView = (ListView) root.findViewById(R.id.listview);

		noAccountsView = (ViewGroup) root.findViewById(R.id.no_accounts);
		// Must follow the lookup above, since setupNoAccountsView works on the noAccountsView
		// field rather than on its root argument.
		setupNoAccountsView(root);

		// Pre load statuses

		statuses = getActivity().getResources().getStringArray(
				R.array.account_statuses);

		if (needRegistrationFooter()) {

			// Inflated with the original inflater, not the themed clone, and with no parent.
			View footerView = inflater.inflate(R.layout.nd_registration_button,
					null);

			Button registration = (Button) footerView
					.findViewById(R.id.registration);
			registration.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openRegistration();
				}
			});
			
			listView.addFooterView(footerView);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long id) {

						Context context = getActivity();

						AccountItem item = adapter.getItem(position);

						// Unregister the current account before switching
						MTTPhoneCore core = MTTPhoneManager.getLc();
						MTTPhoneProxyConfig cfg = core
								.getDefaultProxyConfig();
						cfg.edit();
						cfg.setExpires(0);
						try {
							cfg.enableRegister(true);
						} catch (MTTPhoneCoreException e) {
							e.printStackTrace();
						}
						cfg.done();

						int id2 = item.getId();

						int activeId = AccountData.getCurrentAccountId(context);
						// Tapping the account already in use skips the switch but still runs both
						// proxy edits, the expire-0 one and the expire-1800 one, on it.
						if (activeId != id2) {
							// The outgoing account's live settings are saved under its own id
							// before the current id changes; loading and initialising the chosen
							// account afterwards would otherwise overwrite them.
							AccountData.saveAccountData(activeId,AccountData.getCurrentAccountData(context),context);
							AccountData.setCurrentAccountId(id2, context);
							AccountData.setAccountDataToPreferencesAndInit(AccountData.loadAccountData(id2, context),context);
							ScreenOrientation.setProperScreenOrientation(getActivity());

							// Stores whether the chosen account's domain matches youmagicDomain.
							PhonePreferenceManager.putBoolean("IsYoumagic",youmagicDomain.equals(item.getDomain()),context);

							
							// set "active" to true
							setActive(id2);
						}
						// Read again instead of reusing cfg, so the 1800-second registration
						// applies to whichever proxy config is the default after the account load
						// above.
						cfg = core.getDefaultProxyConfig();
						cfg.edit();
						cfg.setExpires(1800);
						try {
							cfg.enableRegister(true);
						} catch (MTTPhoneCoreException e) {
							e.printStackTrace();
						}
						cfg.done();

					}
				});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					int position, long id) {
				contextMenu.show(view, adapter.getItem(position));

				// Returning true consumes the long click.
				return true;
			}
		});

		// Created after the long-click listener is set; the listener only reads contextMenu when a
		// long press happens, so this order works.
		contextMenu = new ContextMenu<AccountItem>(inflater, container,
				R.layout.context_menu_accounts);

		contextMenu.setOnSelectionMadeListener(new ContextMenu.OnSelectionMadeListener<AccountItem>() {
			@Override
			public void onSelectionMade(int selected, final AccountItem item) {
				String text;
				final Context context = getActivity();
				final int id=item.getId();
				final String name=item.getName();
				
				switch (selected) {
				case 0: // Удалить аккаунт
					// Removal and editing are both refused for protected accounts and for the
					// account currently in use; those get an information dialog instead.
					if ((!AccountData.idIsProtectedYoumagic(id, context))
							&& (id != AccountData.getCurrentAccountId(context))) {
						text = context.getString(R.string.remove_account_dialog_text);
						// Puts the account name in place of %s in the dialog text.
						text = text.replaceAll("%s", name);

						new AlertDialog.Builder(context)
								.setTitle(context.getString(R.string.context_menu_remove))
								.setMessage(text)
								.setPositiveButton(context.getString(R.string.remove_account_dialog_yes),
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which){


												// Deletes by id, then reloads the list so the row
												// disappears and the empty panel shows once no
												// accounts remain.
												AccountData.deleteAccountDataFromBD(id);
												update();

											}
										})
								.setNegativeButton(context.getString(R.string.remove_account_dialog_no),
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog, int which) {
											}
										})
								.show();

					} else {
						text = context.getString(R.string.remove_account_dialog_not_allowed);

						new AlertDialog.Builder(context)
								.setTitle(context.getString(R.string.context_menu_remove))
								.setMessage(text)
								.setPositiveButton(context.getString(R.string.rename_account_already_have_dialog_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
											}
										})
								.show();


					}
					break;
					case 1: // Редактировать аккаунт
						if ((!AccountData.idIsProtectedYoumagic(id, context))
								&& (id != AccountData.getCurrentAccountId(context))) {

							ActivityManager.startAccountEditor(getActivity(),
									id);
						} else {

							text = context.getString(R.string.account_context_menu_message);
							new AlertDialog.Builder(context)
									.setTitle(context.getString(R.string.contact_context_menu_edit))
									.setMessage(text)
									.setPositiveButton(context.getString(R.string.edit_account_dialog_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
												}
											})
									.show();

						}
						break;
					default:
						break;


				}

			}

		});
		contextMenu.setShadowShift(getResources().getDimensionPixelSize(
				R.dimen.context_menu_shadow_shift));

		// Lets the static setActiveAccount reach the most recently created view of this fragment.
		thiz = this;

		return root;
	}

	/**
	 * Makes the account with the given id the only active one. The filter picks items whose flag
	 * is wrong: the matching id if it is inactive, and any other id if it is active. The
	 * transformer toggles them. Example with accounts 1 (active), 2 and 3 and id 2: item 1 gives
	 * false == false, so it is toggled off; item 2 gives true == true, so it is toggled on; item 3
	 * gives false == true and is left alone.
	 */
	public void setActive(final int id) {


		Filter<AccountItem> filter = new Filter<AccountItem>() {
			@Override
			public boolean isOk(AccountItem item) {
				return ((item.getId() == id) == !item.isActive());
			}

		};

		ItemTransformer<AccountItem> transformer = new ItemTransformer<AccountItem>() {
			@Override
			public void modifyItem(List<AccountItem> items,
					AccountItem item) {
				item.changeActiveState();
			}

		};

		adapter.modifyItems(filter, transformer);


	}

	/**
	 * Same selection and toggle as setActive, applied to the latest instance's adapter; it does
	 * nothing while no view has been created.
	 */
	public static void setActiveAccount(final int id) {

		Filter<AccountItem> filter = new Filter<AccountItem>() {
			@Override
			public boolean isOk(AccountItem item) {
				return ((item.getId() == id) == !item.isActive());
			}

		};

		ItemTransformer<AccountItem> transformer = new ItemTransformer<AccountItem>() {
			@Override
			public void modifyItem(List<AccountItem> items,
					AccountItem item) {
				item.changeActiveState();
			}

		};

		if (thiz != null)
			thiz.adapter.modifyItems(filter, transformer);

	}

	/**
	 * Gives the active account the given connected value and clears the flag on every other
	 * account. Example with connected false: an active connected account and an inactive connected
	 * one both pass the filter and switchConnected turns both off, while an inactive disconnected
	 * one is skipped.
	 */
	public void setConnected(final boolean connected) {

		Filter<AccountItem> filter = new Filter<AccountItem>() {
			@Override
			public boolean isOk(AccountItem item) {
				final boolean needToSwitch, activeItem = item.isActive(), connectedItem = item.isConnected();
				if (activeItem)
					needToSwitch = connectedItem != connected;
				else
					needToSwitch = connectedItem;
				return needToSwitch;
			}

		};

		ItemTransformer<AccountItem> transformer = new ItemTransformer<AccountItem>() {
			@Override
			public void modifyItem(List<AccountItem> items,
					AccountItem item) {
				item.switchConnected();

				if (item.isActive()) {
				}

			}

		};

		adapter.modifyItems(filter, transformer);

	}

	public void setupNoAccountsView(ViewGroup root) {
		Button invite = (Button) noAccountsView.findViewById(R.id.invite_friend);
		invite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.sendInvite(ActivityManager.INVITE, getActivity());
			}
		});

		Button createYouTT = (Button) noAccountsView.findViewById(R.id.registration);
		createYouTT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityManager.showRegistrationActivity(getActivity());
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// A new adapter is built on each resume from the database, with the domain filter and no
		// comparator.
		adapter = new NDAdvancedAdapter<AccountItem>(getActivity(),
				R.layout.nd_account_item, AccountData.getAccountDatasFromBD(getActivity()), accountAdapterFormat, filter,null);
		
		listView.setAdapter(adapter);
		listView.invalidate();
		setConnected(MTTPhoneService.getRegistrationState());

		CallbackManager.registerCallback(CALLBACK_KEY, this);

		update();
		
		// update() swaps in a freshly loaded list, so the registration state is applied again to
		// those new items.
		changeRegistrationState(MTTPhoneService.getRegistrationState());

	}

	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume under the same key, so callbacks only arrive
		// while the fragment is resumed.
		CallbackManager.unregisterCallback(CALLBACK_KEY);
	}

	/**
	 * Reloads the accounts from the database into the existing adapter and shows either the list
	 * or the no-accounts panel. It needs onResume to have created the adapter.
	 */
	public void update() {
		adapter.setList(AccountData.getAccountDatasFromBD(getActivity()));

		boolean noAccounts = adapter.getCount() == 0;
		noAccountsView.setVisibility(noAccounts ? View.VISIBLE : View.GONE);
		listView.setVisibility(noAccounts ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		// Mark the current account as the only active one
		if (isVisibleToUser && adapter != null) {
			// The adapter check above skips this work until onResume has built the adapter, since
			// the visibility hint can arrive earlier.
			final int activeId = AccountData.getCurrentAccountId(getActivity());

			// Accepts every item, so the transformer rewrites each active flag from the stored
			// current id, unlike setActive, which only toggles the items that are wrong.
			Filter<AccountItem> filter = new Filter<AccountItem>() {

				@Override
				public boolean isOk(AccountItem item) {
					return true;
				}

			};

			ItemTransformer<AccountItem> transformer = new ItemTransformer<AccountItem>() {
				@Override
				public void modifyItem(List<AccountItem> items, AccountItem item) {
					item.setActive(item.getId() == activeId);
				}

			};

			adapter.modifyItems(filter, transformer);
		}
	}

	/**
	 * Only this callback acts: registration changes delivered through CallbackManager update each
	 * row's status, and the remaining callbacks do nothing here.
	 */
	@Override
	public void changeRegistrationState(boolean isReg) {
		setConnected(isReg);
		
	}

	@Override
	public void onGlobalStateChanged(MTTPhoneCore.GlobalState state) {
		
	}

	@Override
	public void onRegistrationStateChanged(MTTPhoneCore.RegistrationState state,
			String message) {
		
	}

	@Override
	public void onCallStateChanged(MTTPhoneCall call, MTTPhoneCall.State state, String message) {
		
	}

	@Override
	public void onDisplayStatus(String message) {
		
	}

	@Override
	public void onTextReceived(MTTPhoneCore lc, MTTPhoneChatRoom room,
			MTTPhoneAddress from, String message) {
		
	}

	@Override
	public void notifyPresenceReceived(MTTPhoneCore lc, MTTPhoneFriend friend) {
		
	}

	@Override
	public void onWrongDestinationAddress() {
		
	}

	@Override
	public void onCannotGetCallParameters() {
		
	}

	@Override
	public void onAlreadyInCall() {
		
	}

	@Override
	public void onAudioStateChanged(AudioState state) {
		
	}

	@Override
	public void onConnectionTypeReceived(int type) {
		
	}

}
