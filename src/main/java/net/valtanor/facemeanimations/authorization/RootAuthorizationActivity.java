/*
 * Entry screen for account actions. Each button starts one screen: sign-in, registration, password
 * recovery, or an about page filled with account help. Back closes this screen. It derives from
 * the app-wide BaseActivity directly rather than the form base, so it sets its layout after
 * super.onCreate and binds its own buttons. The resume and pause hooks register it with
 * MApplication while it is in the foreground and clear it when it leaves.
 */
package net.valtanor.facemeanimations.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.menu.AboutActivity;

public class RootAuthorizationActivity extends net.valtanor.facemeanimations.BaseActivity {
    private Button signin;
    private Button signup;
    private Button restore;
    private Button back;
    private Button help;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authorization_root);

        // Each id must exist in authorization_root, since the listeners below are set without null
        // checks.
        signin = (Button) findViewById(R.id.enter_button);
        signup = (Button) findViewById(R.id.signup_button);
        restore = (Button) findViewById(R.id.restore_button);
        back = (Button) findViewById(R.id.back_button);
        help = (Button) findViewById(R.id.context_help);

        signin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Started without flags, so this screen stays on the back stack and a child's back
                // button, which calls finish, returns here.
                Intent newActivity = new Intent(RootAuthorizationActivity.this, AuthorizationActivity.class);
                RootAuthorizationActivity.this.startActivity(newActivity);
            }
        });

        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newActivity = new Intent(RootAuthorizationActivity.this, RegistrationActivity.class);
                RootAuthorizationActivity.this.startActivity(newActivity);
            }
        });

        restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newActivity = new Intent(RootAuthorizationActivity.this, RecoverPasswordActivity.class);
                RootAuthorizationActivity.this.startActivity(newActivity);
            }
        });

        back.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                RootAuthorizationActivity.this.finish();
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newActivity = new Intent(RootAuthorizationActivity.this, AboutActivity.class);
                // The title and text are passed as string resource ids in int extras.
                newActivity.putExtra(AboutActivity.INTENT_PARAM_CONTENT_TITLE_RES, R.string.faceme_account);
                newActivity.putExtra(AboutActivity.INTENT_PARAM_CONTENT_RES, R.string.authorization_help);
                RootAuthorizationActivity.this.startActivity(newActivity);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause and set again on resume, so MApplication refers to this activity only
        // while it is in the foreground.
        MApplication.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MApplication.setCurrentActivity(this);
    }
}
