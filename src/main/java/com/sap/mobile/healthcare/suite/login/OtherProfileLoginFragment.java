package com.sap.mobile.healthcare.suite.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.utils.KeyboardUtils;
import com.sap.mobile.healthcare.suite.R;

/**
 * Asks for user name and password of a profile that is not in the user history, and passes the
 * login to the host, which must be a LoginActivity.
 */
public class OtherProfileLoginFragment extends Fragment
{
    /**
     * In milliseconds, as given to the error notification.
     */
    private static final int ERROR_DISPLAY_DURATION = 5000;

    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private Button cancelButton;
    private LoginActivity loginScreenActivity;

    /**
     * False when there is no history to go back to; must be set before the view is created.
     */
    private boolean cancelShown = true;

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // Checked when attaching, so a wrong host fails at once with a clear message rather than
        // at the first tap.
        try
        {
            loginScreenActivity = (LoginActivity) activity;
        }
        catch (final ClassCastException ccException)
        {
            throw new ClassCastException(activity.toString() + " must be of type LoginActivity");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.login_otherprofile_fragment, container, false);

        this.usernameField = (EditText) view.findViewById(R.id.otherprofile_username);
        this.passwordField = (EditText) view.findViewById(R.id.otherprofile_password);
        this.loginButton = (Button) view.findViewById(R.id.otherprofile_loginbutton);
        this.cancelButton = (Button) view.findViewById(R.id.otherprofile_cancelbutton);

        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                boolean handled = false;
                // Both Done and Go on the password keyboard send the login.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO))
                {
                    login();
                    handled = true;
                }
                // Other actions are left unhandled, so the keyboard keeps its default behaviour.
                return handled;
            }
        });

        this.loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                login();
            }
        });

        // cancelShown is read here, which is why it must be set before the view exists.
        this.cancelButton.setVisibility(cancelShown ? View.VISIBLE : View.GONE);
        this.cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                loginScreenActivity.cancelLogin();
            }
        });

        return view;
    }

    public void setCancelShown(boolean cancelShown)
    {
        this.cancelShown = cancelShown;
    }

    /**
     * An empty user name or password shows the same error as the password of a known user.
     */
    public void login()
    {
        // Before the view exists there are no fields to read.
        if (this.passwordField == null)
        {
            return;
        }
        // Surrounding spaces are trimmed from the user name but not from the password, where they
        // may belong to it.
        String enteredUsername = usernameField.getText().toString().trim();
        String enteredPassword = passwordField.getText().toString();

        if (enteredUsername.isEmpty() || enteredPassword.isEmpty())
        {
            ErrorNotificationCenter.INSTANCE.showError(getString(R.string.no_credentials), ERROR_DISPLAY_DURATION);
            passwordField.setText("");
            return;
        }

        // Hidden until onLoginFailed, so the login cannot be sent twice.
        this.loginButton.setVisibility(View.GONE);
        this.cancelButton.setVisibility(View.GONE);
        KeyboardUtils.hideKeyboard(getActivity(), passwordField);

        this.loginScreenActivity.login(enteredUsername, enteredPassword);
    }

    /**
     * The host calls this after a failed login; it clears the password and shows the buttons again.
     */
    public void onLoginFailed()
    {
        // A fragment whose view was not created has nothing to reset.
        if (this.passwordField != null)
        {
            passwordField.setText("");
            this.loginButton.setVisibility(View.VISIBLE);
            // The cancel button comes back only where a history exists to return to.
            this.cancelButton.setVisibility(cancelShown ? View.VISIBLE : View.GONE);
        }
    }
}
