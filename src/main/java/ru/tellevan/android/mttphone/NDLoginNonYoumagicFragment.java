/*
 * Login tab for an account on a domain the user types in. On a connect click it trims the login,
 * password and domain. When all three are non-empty, it stores IsYoumagic as false and passes them
 * to NDLogin.attemptRegistrationOnDomain, using the login also as display name; otherwise it shows
 * a toast. NDLogin enables and disables the connect button through ButtonDisabler around each
 * attempt.
 */
package ru.tellevan.android.mttphone;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ru.tellevan.android.mttphone.ui.DomainEditText;
import ru.tellevan.android.mttphone.ui.LoginEditText;
import ru.tellevan.android.mttphone.ui.PasswordEditText;

public class NDLoginNonYoumagicFragment extends NDBasicTabFragment implements ButtonDisabler {

	private NDLogin loginActivity;
	private LoginEditText anotherLogin;
	private PasswordEditText anotherPassword;
	private DomainEditText anotherDomain;
	private Button anotherConnect;
	private Context mContext;
	/**
	 * Set on each click and cleared after one toast, so a click shows at most one toast.
	 */
	private Boolean showToast;
	
	public NDLoginNonYoumagicFragment(String title, Activity instance)
	{
		super(title);
		// The activity must be an NDLogin or this cast throws ClassCastException; the application
		// context is kept for the preference write.
		loginActivity = (NDLogin)instance;
		mContext = instance.getApplicationContext();
		showToast = false;
	}

	@Override
	protected int getLayoutId() {return R.layout.nd_login_non_youmagic;}

	@Override
	protected void setupLayout(ViewGroup ll) {
		anotherLogin = (LoginEditText) ll.findViewById(R.id.another_login);
		anotherPassword = (PasswordEditText) ll.findViewById(R.id.another_password);
		anotherDomain = (DomainEditText) ll.findViewById(R.id.another_domain);
		anotherConnect = (Button) ll.findViewById(R.id.another_connect);
		setupAnotherConnectButton();
	}
	
	
	private void setupAnotherConnectButton()
	{
		anotherConnect.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showToast = true;
				String userName;
				String userPassword;
				String userDomain;
				// A null text from a field counts as empty, so it fails the non-empty check below.
				if (anotherLogin.getText() == null) userName = "";
				else userName = anotherLogin.getText().toString().trim();
				if (anotherPassword.getText() == null) userPassword = "";
				else userPassword = anotherPassword.getText().toString().trim();
				if (anotherDomain.getText() == null) userDomain = "";
				else userDomain = anotherDomain.getText().toString().trim();
				if (userName.length() != 0 && userPassword.length() !=0 && userDomain.length() != 0) {
					PhonePreferenceManager.putBoolean("IsYoumagic", false, mContext);
					// The login is passed twice, as display name and as username.
					loginActivity.attemptRegistrationOnDomain(userName, userName, userPassword, userDomain);
				}
				else {
					toast(R.string.first_launch_no_login_password_domain);
				}
			}
			
		});
	}
	private void toast(int key)
	{
		if (showToast) {
			Toast.makeText(loginActivity, loginActivity.getString(key), Toast.LENGTH_LONG).show();
			showToast = false;
		}
	}
	@Override
	public void disableButtons() {
		anotherConnect.setEnabled(false);		
	}
	@Override
	public void enableButtons() {
		anotherConnect.setEnabled(true);		
	}
	
}
