/*
 * Shows the current family in the tree fragment and routes the launcher buttons to the family
 * list, the person list and the info page. onCreate initialises the store through App and opens a
 * family before the first showFamily, which reads App's title, tree model and start person.
 * Results of the family list and of the tree's edit entry reopen the returned family and redraw
 * it, and a person-list result with command 1 focuses a person in the current tree. Person updates
 * arrive as local broadcasts and reach the fragment only while the activity is started.
 */
package com.dormerex.stammbaum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Launcher: opens the remembered family (or the example family) and shows it as a tree; its
 * buttons lead to the family list, the person list and the info page.
 */
public class MainActivity extends AppCompatActivity {

	private static final int REQUEST_FAMILY = 1;
	private static final int REQUEST_PERSON = 2;
	// request code of the tree's edit entry, answered by SyncActivity
	private static final int REQUEST_EDIT = 3;

	private FamilyTreeFragment treeFragment;

	/**
	 * Registered only between onStart and onStop; a missing id extra arrives as 0.
	 */
	private BroadcastReceiver personReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			treeFragment.refreshPerson( intent.getIntExtra( "id", 0 ) );
		}
	};

	private void showFamily() {
		setTitle( App.familyTitle );
		treeFragment.showTree( App.treeModel, App.initiatorId );
	}

	private void startForResult( Class<?> activity, int requestCode ) {
		startActivityForResult( new Intent( this, activity ), requestCode );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		// The fragment comes from the layout and must be found before any showFamily call uses it.
		treeFragment = (FamilyTreeFragment)getSupportFragmentManager().findFragmentById( R.id.tree );

		findViewById( R.id.btnFamilies ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { startForResult( FamilyTreeListActivity.class, REQUEST_FAMILY ); }
		} );
		findViewById( R.id.btnPersons ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { startForResult( PersonListActivity.class, REQUEST_PERSON ); }
		} );
		findViewById( R.id.btnInfo ).setOnClickListener( new View.OnClickListener() {
			@Override public void onClick( View v ) { startActivity( new Intent( v.getContext(), InfoActivity.class ) ); }
		} );

		App.initStore();
		// If the remembered family fails to open, openFamily(null) is tried; its result is not
		// checked, and showFamily reads whatever App then holds.
		if( !App.openFamily( App.getValidFamily() ) ) App.openFamily( null );
		showFamily();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
		// Cancelled results and results without an intent change nothing.
		if( resultCode != RESULT_OK || data == null ) return;
		if( requestCode == REQUEST_PERSON && data.getIntExtra( "command", 0 ) == 1 ) {
			treeFragment.focusPerson( data.getIntExtra( "id", 0 ) );
		}
		// The family extra names the family to open; if opening fails, the tree keeps showing the
		// previous family.
		if( ( requestCode == REQUEST_FAMILY || requestCode == REQUEST_EDIT ) && App.openFamily( data.getStringExtra( "family" ) ) ) {
			showFamily();
			Bundle userData = data.getBundleExtra( "userdata" );
			// The person id travels in the userdata bundle and is focused only after the reopened
			// tree is shown.
			if( requestCode == REQUEST_EDIT && userData != null ) treeFragment.focusPerson( userData.getInt( "id" ) );
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance( this ).registerReceiver( personReceiver, new IntentFilter( "PersonUpdate" ) );
	}

	@Override
	protected void onStop() {
		// Unregistered before super.onStop, mirroring the registration after super.onStart.
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( personReceiver );
		super.onStop();
	}
}
