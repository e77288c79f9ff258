/*
 * Runs the email sign-in screen. When checkForm passes on the action button, it starts a login on
 * the current User and shows a progress dialog until the returned operation reports a final state.
 * A finished login that leaves the user authorized with a login opens the options menu. Cancel or
 * failure only closes the dialog, and this screen shows no message of its own.
 */
package net.valtanor.facemeanimations.authorization;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.User;
import net.valtanor.facemeanimations.options.OptionsMenu;

public class AuthorizationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before super.onCreate, because the base class looks up the fields
        // and buttons with findViewById and would get null for all of them otherwise.
        setContentView(R.layout.authorization);
        super.onCreate(savedInstanceState);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkForm()) {

                    final ProgressDialog dialog = new ProgressDialog(AuthorizationActivity.this);
                    dialog.setTitle(R.string.please_wait);
                    dialog.show();

                    User.UserOperation op = User.getCurrentUser().loginWithEmail(email.getText().toString(), password.getText().toString());

                    // The observer is called on each state change; states not listed in the switch
                    // leave the dialog showing.
                    op.addObserver(new User.UserOperationObserver() {
                        @Override
                        public void userOperationStateChaged(User.UserOperation operation) {
                            switch (operation.getState()) {
                                case CANCELLED:
                                case FAILED:
                                    dialog.dismiss();
                                    break;
                                case FINISHED:
                                    dialog.dismiss();

                                    if (User.getCurrentUser().isAuthorizedWithLogin()) {
                                        Intent toOptionsMenu = new Intent(AuthorizationActivity.this, OptionsMenu.class);
                                        toOptionsMenu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        AuthorizationActivity.this.startActivity(toOptionsMenu);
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
