package net.valtanor.facemeanimations.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.valtanor.facemeanimations.BaseActivity;
import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.authorization.RootAuthorizationActivity;
import net.valtanor.facemeanimations.model.User;

/**
 * Options screen linking to authorization and birthday sync, with a back button. While it is
 * resumed, it registers as the current activity and as an observer of the current user. When
 * authorization changes, it switches between showing the signed-in email and showing the sign-in
 * button. onPause undoes both registrations so the user object and AlarmReceiver no longer refer
 * to this screen.
 */
public class OptionsMenu extends BaseActivity implements User.UserObserver {

	private TextView authorizedAs;
	private Button authButton;
	private Button birthdaysButton;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_select);
		
		authorizedAs = (TextView)findViewById(R.id.authorized_as);
		authButton = (Button)findViewById(R.id.auth_button);
		birthdaysButton = (Button)findViewById(R.id.birthdays_button);
		backButton = (Button)findViewById(R.id.back_button);

		authButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(OptionsMenu.this, RootAuthorizationActivity.class);
				startActivity(newActivity);
			}
		});
		
		birthdaysButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent newActivity = new Intent(OptionsMenu.this, BirthdaysActivity.class);
				startActivity(newActivity);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MApplication.setCurrentActivity(null);
		// Pairs with addObserver in onResume so that only a visible screen receives user updates.
		User.getCurrentUser().removeObserver(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MApplication.setCurrentActivity(this);
		User.getCurrentUser().addObserver(this);
		// Updates the view on every resume because authorization may have finished in
		// RootAuthorizationActivity while this screen was paused.
		refresh();
	}
	
	private void refresh() {
		User user = User.getCurrentUser();
		// Only a login-based authorization hides the auth button; in any other state the button
		// stays visible and the email text is hidden.
		if (user.isAuthorizedWithLogin()) {
			authorizedAs.setVisibility(View.VISIBLE);
			authButton.setVisibility(View.GONE);
			authorizedAs.setText(String.format("%s\n%s", getString(R.string.authorized_text), User.getCurrentUser().userEmail()));
		} else {
			authorizedAs.setVisibility(View.GONE);
			authButton.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void balanceUpdated() {

	}
	
	@Override
	public void purchasedItemsUpdated() {

	}
	
	@Override
	public void authorizationChanged() {
		// Called through the observer registration, so the label and button follow sign-in or
		// sign-out while the screen is visible.
		refresh();
	}
}
