/*
 * Collects an email and password and enables the login button only when both reach minimum
 * lengths. Pressing the button hands both values to App.startLoginPost and closes the screen. On
 * screens that are not small, the window is at most 400 dp minus 20 wide and sits 64 dp below the
 * top.
 */
package com.dormerex.stammbaum;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.asset.ResourceUtils;

public class LoginActivity extends AppCompatActivity {

	private EditText mailField, passwordField;
	private View btnLogin;


	private void submitLogin() {
		App.startLoginPost( this, mailField.getText().toString(), passwordField.getText().toString() );
		finish();
	}


	private void updateLoginButton() {
		// The email needs 3 characters and the password 7; for example, a 6-character password
		// leaves the button at half alpha and not clickable.
		boolean name = mailField.length() >= 3;
		boolean pass = passwordField.length() >= 7;
		// Clickability is what blocks the tap; the alpha value only shows that state.
		btnLogin.setClickable( name && pass );
		btnLogin.setAlpha( name && pass ? 1.0f : 0.5f );
	}


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_login );
		if( !ResourceUtils.isSmallScreen() ) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			int width = (int)( metrics.widthPixels / metrics.density );
			if( width > 400 ) width = 400;
			width -= 20;
			getWindow().setLayout( (int)( width * metrics.density ), ViewGroup.LayoutParams.WRAP_CONTENT );
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			params.y = ResourceUtils.dpToPx( 64.0f );
			getWindow().setAttributes( params );
		}
		findViewById( R.id.btnBack ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { onBackPressed(); }
		} );

		mailField 		= findViewById( R.id.editMail 	 );
		passwordField 	= findViewById( R.id.editPassword  );
		btnLogin		= findViewById( R.id.btnLogin 	 );

		TextWatcher textWatcher = new TextWatcher() {
			public void afterTextChanged( Editable s ) 												{ updateLoginButton(); }
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) 		{}
			public void onTextChanged( CharSequence s, int start, int before, int count )			{}
		};
		mailField.addTextChangedListener( textWatcher );
		passwordField.addTextChangedListener( textWatcher );

		// setOnClickListener makes the view clickable, so the updateLoginButton call after it is
		// needed to restore the disabled state.
		btnLogin.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v ) { submitLogin(); }
		} );

		updateLoginButton();
	}


	@Override
	protected void onPause() {
		// Hides the keyboard through the focused view before the screen leaves the foreground.
		View root = getCurrentFocus();
		ResourceUtils.hideKeyboard( root );
		super.onPause();
  }


}
