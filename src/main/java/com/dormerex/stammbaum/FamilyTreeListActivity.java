/*
 * Lists the family tree folders known to App.backupStore and returns the one the user picks to the
 * caller as a "family" result extra. When logged in, it posts for the remote folder list, then
 * sends one file-list request per folder and records matching files in the store. When every
 * folder has answered, it computes sync lists and rebuilds the list. The counters dirCount and
 * loadedDirCount are shared by these callbacks to detect completion. Local broadcasts registered
 * between onStart and onStop reload the list. Rows that need syncing open SyncActivity, and its OK
 * result is forwarded to this activity's caller.
 */
package com.dormerex.stammbaum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.asset.ResourceUtils;

import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyTreeListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Replaced by a new instance on every refreshList; onItemClick and showOptions read family
	 * names from whichever instance is current.
	 */
	private FamilyTreeAdapter adapter;
	private ListView listView;
	private ViewGroup loginBar;

	/**
	 * dirCount comes from the folder-list response, and loadedDirCount counts finished file-list
	 * responses; onAllFilesLoaded runs when the second reaches the first.
	 */
	private int dirCount, loadedDirCount;




	/**
	 * Active only between onStart and onStop, for "LoginStatusChanged".
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			updateLoginState();
		}
	};
	/**
	 * Active only between onStart and onStop, for "FamilyDataChanged".
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			refreshList();
		}
	};




	/**
	 * Posts the user JSON to getdirlist and then starts one loadFiles request per returned folder.
	 * For example, three folders start three requests, and the list is rebuilt only after the
	 * third answer arrives.
	 */
	private void loadDirectories() {
		if( !App.isLoggedIn() ) return;
		JSONObject json = App.getUserJson();
		try {
			AbstractHttpEntity entity = new StringEntity( json.toString(), "UTF-8" );
			entity.setContentType( new BasicHeader( HTTP.CONTENT_TYPE, "application/json" ) );
			App.httpClient.post( this,App.cloudUrl("getdirlist"),
								 entity, "application/json",
								 new CloudResponseHandler( this ) {
				@Override
				public void onResultReceived( JSONObject response ) {
					try {
						JSONArray dirs = response.getJSONArray( "dirs" );
						dirCount = dirs.length();
						// Reset before any file request starts, because each loadFiles response
						// increments it.
						loadedDirCount = 0;
						for( int i=0; i<dirCount; i++ )
							loadFiles( dirs.getString(i) );
						// without remote folders no file list request will complete
						if( dirCount == 0 ) onAllFilesLoaded();
					} catch( Exception ex ) { ex.printStackTrace(); showFormatError(); }
				}
			} );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}


	/**
	 * Adds "dir" to the user JSON and posts it to getfilelist. The store's remote data for this
	 * folder is reset before the request, so only entries from this response are added back.
	 */
	private void loadFiles( final String dirName ) {
		if( !App.isLoggedIn() ) return;
		JSONObject json = App.getUserJson();
		try { json.put( "dir"	, dirName ); }
			catch( JSONException ex ) { ex.printStackTrace(); }
		App.backupStore.resetRemote( dirName );
		try {
			AbstractHttpEntity entity = new StringEntity( json.toString(), "UTF-8" );
			entity.setContentType( new BasicHeader( HTTP.CONTENT_TYPE, "application/json" ) );
			App.httpClient.post( this, App.cloudUrl("getfilelist"),
								 entity, "application/json",
								 new CloudResponseHandler( this ) {
				@Override
				public void onResultReceived( JSONObject response ) {
					try {
						// files, stamp and size are parallel arrays indexed by the same i; if
						// stamp or size is shorter than files, getLong throws and showFormatError
						// runs instead of counting this folder.
						JSONArray files 	= response.getJSONArray( "files" );
						JSONArray stamps 	= response.getJSONArray( "stamp" );
						JSONArray sizes 	= response.getJSONArray( "size" );
						// Files with any other extension are skipped and never reach the store.
						String[] extensions = { "db", "xml", "jpg", "png" };
						for( int i=0; i<files.length(); i++ )
							if( App.hasExtension( files.getString(i), extensions ) ) {
								App.backupStore.putRemoteFile( dirName, files.getString( i ), sizes.getLong( i ), stamps.getLong( i ) );
							}
						// Counted only after all of this folder's files are stored, so
						// onAllFilesLoaded sees complete data.
						loadedDirCount ++;
						if( loadedDirCount >= dirCount ) onAllFilesLoaded();
					} catch( Exception ex ) { ex.printStackTrace(); showFormatError(); }
				}
			} );
		} catch( Exception ex ) { ex.printStackTrace(); }
	}


	/**
	 * Sync lists are computed before refreshList, so the rebuilt rows are drawn from the updated
	 * store.
	 */
	private void onAllFilesLoaded() {
		App.backupStore.computeSyncLists();
		App.backupStore.dump();
		refreshList();
	}


	/**
	 * Asks before deleting; only the yes button removes the folder and broadcasts the "deleted"
	 * change.
	 */
	private void confirmDelete( final String family ) {
		new AlertDialog.Builder( this )
			.setTitle( family )
			.setMessage( getString( R.string.cloud_delete_local ) )
			.setPositiveButton( android.R.string.yes,
								new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					App.backupStore.removeFolder( family );
					App.broadcastFamilyChanged( family, "deleted" );
				}
			} )
			.setNegativeButton( android.R.string.no, null )
			.setIcon( android.R.drawable.ic_dialog_info )
			.show();
	}


	/**
	 * Used both for direct picks and for a family forwarded from SyncActivity; the activity
	 * finishes with RESULT_OK either way.
	 */
	private void returnFamily( String family ) {
		Intent result = new Intent();
		result.putExtra( "family", family );
		setResult( RESULT_OK, result );
		finish();
	}

	private void showInfo( final String family ) {
		Bundle stats 	= App.backupStore.getFolderStats( family );
		// Missing keys count as 0. The size is divided by 1024 twice, so 3145728 bytes prints as
		// 3.00 beside the MB label. String.format uses the default locale, so the decimal
		// separator follows it.
		String msg 		= String.format( "%d %s / %.2f %s",
										 stats.getInt( "num", 0 ),
										 getString( R.string.familytree_list_info_files ),
										 (double)stats.getLong( "size", 0L ) / 1024.0 / 1024.0,
										 getString( R.string.familytree_list_info_mb ) );
		new AlertDialog.Builder( this )
			.setTitle( family )
			.setMessage( msg )
			.setPositiveButton( android.R.string.ok, null )
			.setIcon( android.R.drawable.ic_dialog_info )
			.show();
	}



	/**
	 * For state 1 no options are added, so the method returns without showing a dialog.
	 */
	private void showOptions( final int index ) {
		final String family = adapter.getItem( index );
		final int state = App.backupStore.getSyncState( family );
		final ArrayList<String> list = new ArrayList<>();
		// Maps each shown entry to an action code (1 delete, 2 info), so choiceIdx is translated
		// through it rather than used directly.
		final ArrayList<Integer> actions = new ArrayList<>();
		if( state != 1 ) {
			list.add( getString( R.string.familytree_list_delete_local ) );
			actions.add( 1 );
			list.add( getString( R.string.familytree_list_info ) );
			actions.add( 2 );
		}
		if(actions.isEmpty()) return;

		SelectionDialog dialog = new SelectionDialog( this, getString( R.string.familytree_list_options ), list, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog_, int choiceIdx ) {
				dialog_.dismiss();
				int action = actions.get( choiceIdx );
				switch(action) {
					case 1 : confirmDelete( family ); break;
					case 2 : showInfo( family ); break;
				}
			}
		} );
		dialog.show();
	}



	private void refreshList() {
		adapter = new FamilyTreeAdapter( this, App.backupStore.getFolderNames() );
		listView.setAdapter( adapter );
	}


	/**
	 * Uses a single view type; each row shows a state icon, the family title and an options
	 * button.
	 */
	private class FamilyTreeAdapter extends ArrayAdapter<String> {


	    public FamilyTreeAdapter( Context context, ArrayList<String> items ) {
			super( context, 0, items );
		}


		/**
		 * A field initializer runs after the super constructor has stored the context, so
		 * getContext() is already valid here.
		 */
		private LayoutInflater inflater = (LayoutInflater)getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );


		@Override
		public int getItemViewType( int pos ) 		{ return 0; }

		@Override
		public int getViewTypeCount() 				{ return 1; }



		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
	        int type = getItemViewType( position );
	        // Recycled rows keep their inflated layout; only a null convertView is inflated.
	        if( convertView == null ) {
	            switch( type ) {
	                case 0 :
	                	convertView = inflater.inflate( R.layout.listview_familytree, parent, false );
	                	break;
	            }
	        }
	        String family = getItem( position );
			int state = App.backupStore.getSyncState( family );
			boolean showOptions = true;
			// Icon choice: state 1 shows the download symbol and hides options, and state 3 shows
			// the sync symbol. Any other positive state shows no icon. A state of 0 or less shows
			// the sync symbol only when no local family files exist.
			int resId = 0;
			if( state > 0 ) {
				if( state == 1 ) {
					resId = R.drawable.sym_download;
					showOptions = false;
				}
				else if( state == 3 )
					resId = R.drawable.sym_sync_black;
			}
			else if( !App.hasFamilyFiles( family ) ) {
				resId = R.drawable.sym_sync_black;
			}
			ImageView ivState = convertView.findViewById( R.id.symState );
			TextView tvTitle = convertView.findViewById( R.id.tvTitle );
			LinearLayout options = convertView.findViewById( R.id.symOptions );

			Drawable icon = null;
			// A resId of 0 gives a null drawable, which clears any icon left on a recycled row.
			if( resId > 0 ) icon = ContextCompat.getDrawable( getContext(), resId );
			ivState.setImageDrawable( icon );
			tvTitle.setText( family );
			// INVISIBLE rather than GONE keeps the row layout the same width for every state.
			options.setVisibility( showOptions ? View.VISIBLE : View.INVISIBLE );
			// The tag is set on every bind, so a recycled view always carries its current
			// position; for example, row 2 stores 1002 and the click calls showOptions(2).
			options.setTag( position + 1000 );
			options.setOnClickListener( new View.OnClickListener() {
				public void onClick( View v ) {
					showOptions( (Integer)( v.getTag() ) - 1000 );
				}
			} );

			int color1 = ContextCompat.getColor( getContext(), R.color.listtext_state1 );
			int color2 = ContextCompat.getColor( getContext(), R.color.listtext_state2 );
			// Only state 4 uses the second text color.
			tvTitle.setTextColor( (state == 4) ? color2 : color1 );

			return convertView;
		}



	}


	/**
	 * On screens that are not small, the window width is capped at 500 dp minus 20 and the height
	 * is set to 75% of the screen. For example, 1600 px at density 2 gives 800 dp, capped to 500
	 * and reduced to 480, which is 960 px.
	 */
	private void adjustWindowSize() {
		if( !ResourceUtils.isSmallScreen() ) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics( metrics );
			int width = (int)( metrics.widthPixels / metrics.density );
			if( width > 500 ) width = 500;
			width -= 20;
			int height = (int)( metrics.heightPixels * 0.75 );
			getWindow().setLayout( (int)( width * metrics.density ), height );
		}
	}


	/**
	 * When logged out, local folders are shown at once; when logged in, the list is rebuilt only
	 * after the remote requests finish.
	 */
	public void updateLoginState() {
		loginBar.setVisibility( App.isLoggedIn() ? View.GONE : View.VISIBLE );
		if( App.isLoggedIn() ) loadDirectories();
			else refreshList();
	}





	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// Request code 1 is the SyncActivity launch in onItemClick; its chosen family is passed
		// straight on to this activity's caller.
		if( resultCode != RESULT_OK ) return;
		if( requestCode == 1 && data != null ) {
			returnFamily( data.getStringExtra( "family" ) );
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
		setContentView( R.layout.activity_familytree_list );

		// Runs after setContentView so the window sizing applies to the inflated layout.
		adjustWindowSize();


		findViewById( R.id.btnBack ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { onBackPressed(); }
		} );
		findViewById( R.id.btnLogin ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { App.autoLogin( v.getContext() ); }
		} );

		listView 	= findViewById( R.id.list );
		loginBar 	= findViewById( R.id.barLogin );

		listView.setOnItemClickListener( this );

		// Called last because it uses loginBar and listView, which must already be assigned.
		updateLoginState();

	}


	@Override
	public void onItemClick( AdapterView<?> lv, View view, int pos, long id ) {
		String family = adapter.getItem( pos );
		int state = App.backupStore.getSyncState( family );
		// A state-0 family with no local files cannot be opened and only gets the need-to-sync
		// dialog.
		if( state == 0 && !App.hasFamilyFiles( family ) ) {
			new AlertDialog.Builder( this )
				.setTitle( getString( R.string.cloud_title ) )
				.setMessage( getString( R.string.cloud_needtosync ) )
				.setPositiveButton( android.R.string.ok, null )
				.setIcon( android.R.drawable.ic_dialog_info )
				.show();
			return;
		}
		// States 1 and 3 go through SyncActivity, which needs a login; every other state is
		// returned directly.
		if( state != 1 && state != 3 ) {
			returnFamily( family );
		}
		else
		if( App.isLoggedIn() ) {
			Intent intent = new Intent( FamilyTreeListActivity.this, SyncActivity.class );
			intent.putExtra( "family", family );
			startActivityForResult( intent, 1 );
		}
		else {
			new AlertDialog.Builder( this )
				.setTitle( getString(R.string.cloud_title ) )
				.setMessage( getString( R.string.cloud_needtosync ) )
				.setPositiveButton( android.R.string.ok, null )
				.setIcon( android.R.drawable.ic_dialog_info )
				.show();
		}
	}


	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter( "LoginStatusChanged" ) );
		LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver , new IntentFilter( "FamilyDataChanged" ) );
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver );
		// Cancels pending requests posted with this activity as context, since the activity is no
		// longer visible.
		App.httpClient.cancelRequests( this, true );
		super.onStop();
	}


}
