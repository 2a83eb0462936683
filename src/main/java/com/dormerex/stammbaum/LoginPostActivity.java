/*
 * Shows a loading screen that posts the "email" and "pass" intent extras as JSON to the cloud
 * "login" endpoint. On success, it saves them with the returned user id and hash through
 * App.saveLogin and shows a success dialog. The back button is ignored and outside touches do not
 * finish the screen, so it closes through the handler's dialog dismissal.
 */
package com.dormerex.stammbaum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import org.json.JSONObject;

public class LoginPostActivity extends AppCompatActivity {



	private void postLogin( final String email, final String pass ) {
		JSONObject json = new JSONObject();

		try {
			json.put( "Email"		, email );
			json.put( "Password"	, pass  );
		} catch( Exception ex ) { ex.printStackTrace(); }

		try {
			AbstractHttpEntity entity = new StringEntity( json.toString(), "UTF-8" );
			entity.setContentType( new BasicHeader( HTTP.CONTENT_TYPE, "application/json" ) );
			App.httpClient.post( this,App.cloudUrl("login"),
								 entity, "application/json",
								 new CloudResponseHandler( this ) {

				@Override
				public void onResultReceived( JSONObject response ) {
					try {
						// getInt and getString throw if intUserID or strHash is missing, so
						// nothing is saved and showFormatError runs instead.
						App.saveLogin(
							email,
							pass,
							response.getInt( "intUserID" ),
							response.getString( "strHash" )
						);
						showDialog( getStringRes( R.string.cloud_login_successful ) );
					} catch( Exception ex ) { ex.printStackTrace(); showFormatError(); }
				}

				@Override
				public void onDialogDismissed() {
					// The root view is hidden before finish, and the zero transition makes the
					// screen disappear at once.
					findViewById( android.R.id.content ).getRootView().setVisibility( View.INVISIBLE );
					finish();
					overridePendingTransition( 0, 0 );
				}


			} );
		} catch( Exception ex ) { ex.printStackTrace(); }


	}



	@Override
	public void onBackPressed() {
		/* do nothing */
	}


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Fades in instead of using the default activity animation.
		overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
		setContentView( R.layout.activity_loading );
		getWindow().setLayout( ViewGroup.LayoutParams.WRAP_CONTENT,
							   ViewGroup.LayoutParams.WRAP_CONTENT );
		setFinishOnTouchOutside( false );

		Intent intent = getIntent();
		postLogin( intent.getStringExtra( "email" ),
				   intent.getStringExtra( "pass"  ) );

	}


}
