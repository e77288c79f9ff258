/*
 * Shared base for the account form screens. Subclasses set their layout, then call this onCreate,
 * which binds whichever of the email, password and repeat fields that layout has and wires the
 * back button to close the screen. checkForm then validates only the fields that exist, in a fixed
 * order, and shows one message for the first problem found.
 */
package net.valtanor.facemeanimations.authorization;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenberel.alerts.MessageBox;
import com.zenberel.utils.InternetConnection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valtanor.facemeanimations.MApplication;
import net.valtanor.facemeanimations.R;

class BaseActivity extends net.valtanor.facemeanimations.BaseActivity {

    protected ViewGroup fieldsContainer;
    protected EditText email;
    protected EditText password;
    protected EditText repeatPassword;

    protected Button actionButton;
    protected Button backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findViewById returns null for ids absent from the current layout, so any of these fields
        // may be null; the editor listener and checkForm test for that before use.
        fieldsContainer = (ViewGroup) findViewById(R.id.fieldsContainer);

        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        repeatPassword = (EditText) findViewById(R.id.passwordRepeat);

        backButton = (Button) findViewById(R.id.backButton);
        actionButton = (Button) findViewById(R.id.actionButton);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.this.finish();
            }
        });

        TextView.OnEditorActionListener doneListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int i, KeyEvent keyEvent) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // Returning false lets the editor action carry on with its default handling after
                // the keyboard is hidden.
                return false;
            }
        };

        // The listener goes on the last field the form has: email alone, email and password, or
        // all three. A layout with any other combination gets no listener.
        if (email != null && password == null && repeatPassword == null)
            email.setOnEditorActionListener(doneListener);
        else if (email != null && password != null && repeatPassword == null)
            password.setOnEditorActionListener(doneListener);
        else if (email != null && password != null && repeatPassword != null)
            repeatPassword.setOnEditorActionListener(doneListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MApplication.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MApplication.setCurrentActivity(this);
    }

    protected boolean isEmailValid() {
        CharSequence inputStr = email.getText();
        Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        return matcher.matches();
    }

    protected boolean checkForm() {
        boolean result = false;

        // If notifyUserIfNoConnection returns true, no field is checked and the form fails.
        // Otherwise the checks run in order (empty email, malformed email, empty password,
        // mismatched repeat), and only the first failure is shown.
        if (!InternetConnection.notifyUserIfNoConnection()) {
            if (email != null && TextUtils.isEmpty(email.getText())) {
                MessageBox.show(null, R.string.must_enter_login_msg);
            } else if (email != null && !isEmailValid()) {
                MessageBox.show(null, R.string.incorrect_login_msg);
            } else if (password != null && TextUtils.isEmpty(password.getText())) {
                MessageBox.show(null, R.string.must_enter_password_msg);
            } else if (password != null && repeatPassword != null && !password.getText().toString().equals(repeatPassword.getText().toString())) {
                MessageBox.show(null, R.string.passwords_doesnt_match_msg);
            } else {
                result = true;
            }
        }

        return result;
    }
}
