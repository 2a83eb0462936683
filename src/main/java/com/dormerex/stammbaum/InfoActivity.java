/*
 * Shows a localized info page from the app assets in a WebView and sizes the window like a dialog
 * on screens that are not small. Web and mail links are handed to an external app. Every other URL
 * is logged and blocked, so navigation never happens inside the view.
 */
package com.dormerex.stammbaum;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.asset.DebugLog;
import app.asset.ResourceUtils;

public class InfoActivity extends AppCompatActivity {



	/**
	 * Every branch of shouldOverrideUrlLoading returns true, which stops the WebView from loading
	 * the URL itself.
	 */
	protected class InfoWebViewClient extends WebViewClient {

		@Override public void onPageFinished( WebView view, java.lang.String url ) { }


		@Override
		public boolean shouldOverrideUrlLoading( WebView view, String url ) {

			// An indexOf result of 0 is a prefix test.
			if( url.indexOf("engine://") == 0 ) {
				DebugLog.warn( "### WebViewClient ###", "UNPROCESSED ENGINE LINK: " + url );
				return true;

			} else
			if( url.indexOf("http://")==0 || url.indexOf("https://")==0 || url.indexOf("mailto:")==0 ) {
				// ACTION_VIEW passes the http, https or mailto URL to whichever installed app
				// handles it.
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
				startActivity( intent );
				return true;

			} else { DebugLog.warn( "### WebViewClient ###", "### UNPROCESSED URL: " + url + "###"  ); return true; }

		}



	}



	/**
	 * Uses the same width rule as the family list (a 500 dp cap, minus 20), but a height of 90% of
	 * the screen.
	 */
	private void adjustWindowSize() {
		if( !ResourceUtils.isSmallScreen() ) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			int width = (int)( metrics.widthPixels / metrics.density );
			if( width > 500 ) width = 500;
			width -= 20;
			int height = (int)( metrics.heightPixels * 0.9 );
			getWindow().setLayout( (int)( width * metrics.density ), height );
		}
	}



	@Override
	public void onConfigurationChanged( Configuration config ) {
		super.onConfigurationChanged( config );
		adjustWindowSize();
	}


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_info );

		adjustWindowSize();

		findViewById( R.id.btnBack ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { onBackPressed(); }
		} );


		WebView webview = findViewById( R.id.webview );
		webview.setWebViewClient( new InfoWebViewClient() );
		// The lang_short resource picks the page per locale. The asset base URL lets relative
		// links and images resolve under html/info.
		String html = App.loadHtml( "info/info-" + getString( R.string.lang_short ) );
		webview.loadDataWithBaseURL( "file:///android_asset/html/info/", html, "text/html", null, null );


	}

}
