package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.map.MapIdent;

/**
 * An activity listing predefined maps. When a map is selected, the game setup
 * is shown either beside the list (two-pane mode) or in its own activity.
 */
public class PredefMapsActivity extends FragmentActivityLocalized 
	implements PredefMapsFragment.Callbacks
{
	@Override
	protected void onPause()
	{
		super.onPause();
        // Music keeps playing through a pause only if continueMusic was set before onPause.
        if (!continueMusic)
        	MusicManager.pause();
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reset the flag so the next pause stops the music unless it is set again.
		this.continueMusic = false;
		MusicManager.start(this,0);
	}

	boolean continueMusic = false;
	
	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;

	PredefMapsFragment.EListType listType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // NO TITLE BAR
		Bundle extras = getIntent().getExtras(); 
		if (extras != null)
		{
		    // The intent extras overwrite the static list settings. Without extras, the values
		    // left from earlier use are kept. A missing "list_id" reads as 0.
		    PredefMapsFragment.EListType lt = (PredefMapsFragment.EListType) extras.getSerializable("list_type");
			int listID = extras.getInt("list_id");					
	    	PredefMapsFragment.listType = lt;
			PredefMapsFragment.listID = listID;
		}

		// This is read after the statics are updated, so it reflects the current intent when there
		// is one.
		this.listType = PredefMapsFragment.listType;
		
		setContentView(R.layout.activity_predef_maps_list);
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

		if (findViewById(R.id.predef_maps_detail_container) != null)
		{
			// The detail container view is present only in two-pane layouts.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((PredefMapsFragment) getSupportFragmentManager()
					.findFragmentById(R.id.predef_maps_list)).setActivateOnItemClick(true);
		}
	}
	
	/**
	 * Callback method from {@link PredefMapsFragment.Callbacks} indicating that
	 * a map was selected.
	 */
    @Override
	public void onItemSelected(MapIdent parameterPassMapIdent, WorldMap.Tile[][] tileTerrain)	
    {
    	// Setup data is handed over through static fields. These must be set before the fragment
    	// or activity below reads them.
    	GameSetupFragment.tileTerrain = tileTerrain;
	    GameSetupFragment.parameterPassMapIdent = parameterPassMapIdent;
	    GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false,PredefMapsFragment.isMarketMapListing(),null,0);
    	
    	if (mTwoPane)
		{
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// These argument keys match the intent extras used in single-pane mode.
			arguments.putString("map_name", parameterPassMapIdent.fileName);
			arguments.putInt("map_s_col", parameterPassMapIdent.sizeColumns);
			arguments.putInt("map_s_row", parameterPassMapIdent.sizeRows);
			arguments.putSerializable("list_type", listType);
			GameSetupFragment fragment = new GameSetupFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.predef_maps_detail_container, fragment)
					.commit();

		}
		else
		{
			// In single-pane mode, simply start the setup activity
			// for the selected map.
			Intent detailIntent = new Intent(this, GameSetupActivity.class);
			detailIntent.putExtra("map_name", parameterPassMapIdent.fileName);
			detailIntent.putExtra("map_s_col", parameterPassMapIdent.sizeColumns);
			detailIntent.putExtra("map_s_row", parameterPassMapIdent.sizeRows);
			detailIntent.putExtra("list_type", listType);
			detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(detailIntent);
		}
	}
}
