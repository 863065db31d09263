/*
 * Lets a user chosen from the login history enter a password and start a login through the host
 * LoginActivity. The host sets the entry with setUser before the view is created, and onAttach
 * supplies the preferences that control demo mode. Login can start from the button, the keyboard
 * Done or Go action, or an Enter key press; all three call login. login either hides the buttons
 * and passes the entry's id and the password to the host, or shows an error when the field is
 * empty. onLoginFailed clears the field and shows the buttons again, and in demo mode the field is
 * prefilled and never cleared.
 */
package com.sap.mobile.healthcare.suite.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.utils.KeyboardUtils;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;

public class SelectedUserLoginFragment extends Fragment implements View.OnKeyListener
{
    /**
     * Prefilled into the field in demo mode, and it stays there because clearPasswordField does
     * nothing in demo mode.
     */
    private static final String DEMO_MODE_PASSWORD = "password";
	/**
	 * Milliseconds that the empty-password error stays visible.
	 */
	private static final int ERROR_DISPLAY_DURATION = 5000;
    private EditText passwordField;
    private TextView usernameLabel;
    private TextView systemIdLabel;
    private ImageView userImageView;
    private UserHistoryEntry user;
    private Button loginButton;
    private Button cancelButton;
    private Preferences preferences;
    private LoginActivity loginScreenActivity;

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Both casts fail here with a message naming the expected host, rather than later
            // inside login or cancelLogin.
            loginScreenActivity = (LoginActivity)activity;
            SuiteFramework application = (SuiteFramework) activity.getApplication();
            preferences = application.getPreferences();
        }

        catch (final ClassCastException ccException)
        {
            throw new ClassCastException(activity.toString() + " must be of type LoginScreenActivity");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.login_selecteduser_fragment, container, false);

        this.usernameLabel = (TextView)view.findViewById(R.id.username);
        this.systemIdLabel = (TextView)view.findViewById(R.id.loginhistory_item_systemid);
        this.userImageView = (ImageView)view.findViewById(R.id.imageview);
        this.passwordField = (EditText)view.findViewById(R.id.password);
        this.loginButton = (Button)view.findViewById(R.id.loginbutton);
        this.cancelButton = (Button)view.findViewById(R.id.cancelbutton);

        //Preset password field in demo mode
        if(preferences.isDemoMode())
        {
            passwordField.setText(DEMO_MODE_PASSWORD);
        }
        
        this.passwordField.setOnKeyListener(this);
        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO))
                {
                    login();
                    handled = true;
                }
                return handled;
            }
        });
        // In demo mode the field is already filled, and the simulated tap that focuses it is
        // skipped.
        if(!preferences.isDemoMode()){
        	setKeyboardFocus(passwordField);
    	}
        // The labels keep their layout defaults if setUser was not called before the view was
        // created.
        displaySelectedUserData(this.usernameLabel, this.systemIdLabel, this.userImageView);
        registerButtonClickListeners();

        return view;
    }

    private void registerButtonClickListeners()
    {
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelLogin();
            }
        });
    }

    /**
     * Uses a Handler on the current thread's looper, so the two synthetic touches run 100 ms
     * later, after onCreateView has returned. A touch down followed by a touch up at the field's
     * top-left corner focuses it the way a real tap would.
     */
    public static void setKeyboardFocus(final EditText textField){
		new Handler().postDelayed(new Runnable(){
		    public void run(){

		        textField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));

		        textField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
		    }
		}, 100);
	}

    private void displaySelectedUserData(TextView username, TextView systemid, ImageView userimage)
    {
        if (this.user != null)
        {
            username.setText(this.getUser().getDisplayName());
            systemid.setText(this.getUser().getId());
            userimage.setImageBitmap(this.getUser().getBitmap());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing on resume drops a password typed before the fragment was paused, except in demo
        // mode.
        clearPasswordField();
    }

    public void login() {
        if (this.passwordField != null)
        {
            String enteredPassword = passwordField.getText().toString();

            // An empty field shows the no-credentials error instead of starting a login, and the
            // buttons stay visible.
            if(enteredPassword != null && !enteredPassword.isEmpty())
            {
                //Hide the buttons while the login is in progress
                if(this.loginButton != null)
                {
                    // The buttons stay hidden until onLoginFailed shows them again, which blocks a
                    // second submit while the first is in progress.
                    this.loginButton.setVisibility(View.GONE);
                }

                if(this.cancelButton != null)
                {
                    this.cancelButton.setVisibility(View.GONE);
                }

                KeyboardUtils.hideKeyboard(getActivity(), passwordField);

                // The user must have been set, because its id is passed as the login name; the
                // password is read from the field again at this point.
                this.loginScreenActivity.login(this.user.getId(), this.passwordField.getText().toString());
            }
            else
            {
                // show error notification
            	ErrorNotificationCenter.INSTANCE.showError(getString(R.string.no_credentials), ERROR_DISPLAY_DURATION);
                
                clearPasswordField();
            }

        }
    }

    private void cancelLogin()
    {
        // Cancelling is left entirely to the host activity.
        this.loginScreenActivity.cancelLogin();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    public UserHistoryEntry getUser()
    {
        return this.user;
    }

    public void setUser(UserHistoryEntry selectedUser)
    {
        this.user = selectedUser;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Only the key-down event for Enter starts a login, so one press does not submit twice.
        // Returning false lets the field handle the key as well.
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if(keyCode == KeyEvent.KEYCODE_ENTER)
            {
                login();
            }
        }
        return false;
    }

    /**
     * Restores the form after a failed attempt by clearing the field (except in demo mode) and
     * showing both buttons that login hid. The view must already exist, because the buttons are
     * used directly.
     */
    public void onLoginFailed()
    {
        clearPasswordField();

        //Show the cancel and login buttons
        this.cancelButton.setVisibility(View.VISIBLE);
        this.loginButton.setVisibility(View.VISIBLE);
    }

    private void clearPasswordField()
    {
    	boolean demoMode = preferences.isDemoMode();

        // Demo mode keeps the preset password, so retries and resumes don't need it typed again.
        if (!demoMode) {
            if (this.passwordField != null)
            {
                passwordField.setText("");
            }
        }
    }
 }
