/*
 * Runs the sign-up screen. When checkForm passes, including the repeat-password match, it
 * registers the entered email and password on the current User and shows a progress dialog until
 * the operation ends. A finished registration that leaves the user authorized with a login opens
 * the options menu, while cancel and failure only dismiss the dialog.
 */
package net.valtanor.facemeanimations.authorization;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.User;
import net.valtanor.facemeanimations.options.OptionsMenu;

public class RegistrationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, whose findViewById lookups need this layout in place.
        setContentView(R.layout.registration);
        super.onCreate(savedInstanceState);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkForm()) {
                    
                    final ProgressDialog dialog = new ProgressDialog(RegistrationActivity.this);
                    dialog.setTitle(R.string.please_wait);
                    dialog.show();
                    
                    // Read only after checkForm has passed, which, for the fields present, means a
                    // validly formed email and a non-empty password equal to its repeat.
                    User.UserOperation op = User.getCurrentUser().registerWithEmail(email.getText().toString(), password.getText().toString());
                    // The observer reads the operation's state on each callback, and the dialog
                    // stays shown until a cancelled, failed or finished state arrives.
                    op.addObserver(new User.UserOperationObserver() {
                        @Override
                        public void userOperationStateChaged(User.UserOperation operation) {
                            switch (operation.getState()) {
                                case CANCELLED:
                                case FAILED:
                                    dialog.dismiss();
                                    break;
                                // As on the login screen, the options menu opens only when the
                                // user is now authorized with a login. CLEAR_TOP closes any
                                // activities above an existing OptionsMenu.
                                case FINISHED:
                                    dialog.dismiss();
                                    if (User.getCurrentUser().isAuthorizedWithLogin()) {
                                    Intent toOptionsMenu = new Intent(RegistrationActivity.this, OptionsMenu.class);
                                    toOptionsMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    RegistrationActivity.this.startActivity(toOptionsMenu);
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }
}
