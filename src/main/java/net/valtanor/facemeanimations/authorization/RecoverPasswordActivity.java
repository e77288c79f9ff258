/*
 * Runs the password-recovery screen. After checkForm passes, it asks the current User to restore
 * the password for the entered email and keeps a progress dialog up until the operation is
 * cancelled, fails or finishes. No state leads to another screen; each final state just dismisses
 * the dialog.
 */
package net.valtanor.facemeanimations.authorization;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;

import net.valtanor.facemeanimations.R;
import net.valtanor.facemeanimations.model.User;

public class RecoverPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class finds this layout's views; fields this
        // layout lacks stay null and checkForm skips them.
        setContentView(R.layout.recover_password);
        super.onCreate(savedInstanceState);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkForm()) {

                    final ProgressDialog dialog = new ProgressDialog(RecoverPasswordActivity.this);
                    dialog.setTitle(R.string.please_wait);
                    dialog.show();
                    
                    User.UserOperation op = User.getCurrentUser().restorePassword(email.getText().toString());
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
                                break;
                            }
                        }
                    });
                }
            }
        });
    }
}
