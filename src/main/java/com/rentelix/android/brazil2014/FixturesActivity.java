/*
 * Lists the tournament's matches in sorted order and lets an admin open PredictActivity in result
 * mode to enter or clear a match score. On creation and on refresh, it either asks an admin with
 * unsent results whether to upload them or fetches the server's results straight away. The handler
 * classes chain the BaseActivity sync calls: a successful upload leads to a fetch, and a
 * successful fetch rebuilds the list. Each handler holds the activity only weakly, so a pending
 * message does not keep the screen alive, and it is ignored once the activity is gone.
 */
package com.rentelix.android.brazil2014;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentelix.android.brazil2014.adapter.MatchAdapter;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.MatchSelector;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.fragment.MatchFragment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public class FixturesActivity extends BaseActivity {
	public static final int REQ_PREDICT_MATCH = 100;
	/**
	 * Request code checked in onActivityResult to recognise a return from result entry.
	 */
	public static final int REQ_RESULT_MATCH = 200;
	/**
	 * The match tapped last; onActivityResult writes the returned score onto this match.
	 */
	private Match selectedMatch;

	private ListView listViewMatches;
	private MatchAdapter matchAdapter;
	Handler registerAndFetchResults;
	
	/**
	 * Only admins get a reaction, and for other users tapping a row does nothing. The match id and
	 * RESULT mode are passed as extras.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			if (Data.getInstance().getUser(FixturesActivity.this).isAdmin) {
				selectedMatch = (Match) listViewMatches.getItemAtPosition(position);
				final Intent i = new Intent(view.getContext(), PredictActivity.class);
				i.putExtra("MATCHID", selectedMatch.id);
				i.putExtra("MODE", PredictActivity.Mode.RESULT);
				startActivityForResult(i, REQ_RESULT_MATCH);
			}
		}
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixtures);

        // Get ListView object from xml
        listViewMatches = (ListView) this.findViewById(R.id.listviewMatches);
        listViewMatches.setOnItemClickListener(itemClickListener);

		// Fills the list before any sync so the cached tournament data shows at once; a later
		// successful fetch rebuilds it.
		showMatches(new MatchSelector(-1, null));		
		
		registerAndFetchResults();
    }

	/**
	 * Takes the matches picked by the selector, sorts them in their natural order and builds a new
	 * RESULT-mode adapter, which replaces the list's previous adapter.
	 */
	public void showMatches(MatchSelector matchSelector) {
		final List<Match> matches = Data.getInstance().getTournament(this).getMatches(matchSelector);
		Collections.sort(matches);
		
        // Assign adapter to ListView
		matchAdapter = new MatchAdapter(this, R.layout.listview_match_row, matches, MatchFragment.ViewMode.RESULT);
        listViewMatches.setAdapter(matchAdapter);
	}
	
	public void registerAndFetchResults() {
		// Asks only when the user is an admin and the tournament has unsent results. The register
		// button leads to an upload and then a fetch, while the discard button goes straight to
		// fetching, which replaces the local results with the server's.
		if(Data.getInstance().getUser(this).isAdmin && Data.getInstance().getTournament(this).hasNewResults()) {
			showAlertDialog(getString(R.string.app_name), getString(R.string.register_results_question), getString(R.string.register_results), getString(R.string.discard_changes), new RegisterOrFetchResultsHandler(this));
		} else {
			fetchResults(new FetchResultsHandler(this));
		}
	}
	
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fixtures_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	    	case R.id.action_refresh:
                registerAndFetchResults();
	    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_RESULT_MATCH) {
            if(resultCode == Activity.RESULT_OK){
                Bundle extras = data.getExtras();
            	int goalsHome = extras.getInt("GOALSHOME");
            	int goalsAway = extras.getInt("GOALSAWAY");
            	
            	Tournament tm = Data.getInstance().getTournament(this);
            	if(goalsHome == -1 && goalsAway == -1) {
            		tm.removeResult(selectedMatch.id);
            	} else {
                	Result result = new Result(selectedMatch.result.teamHome, selectedMatch.result.teamAway, extras.getInt("GOALSHOME"), extras.getInt("GOALSAWAY"));
            		tm.addResult(selectedMatch.id, result);
            	}
            	
            	// Redraws the rows so the changed score appears.
            	matchAdapter.notifyDataSetChanged();
            	Log.d(BaseActivity.tag, "result ok");
            } else {
           		Log.d(BaseActivity.tag, "result cancelled");
            }
        }
    }
    
    
    /**
     * Handles the end of a fetch: message 0 rebuilds the list from the updated tournament, and
     * message 1 leaves the current list as it is.
     */
    static class FetchResultsHandler extends Handler
    {
        private final WeakReference<FixturesActivity> activity; 

        FetchResultsHandler(FixturesActivity activity)
        {
            this.activity = new WeakReference<FixturesActivity>(activity); 
        }

        @Override
        public void handleMessage(Message msg)
        {
        	FixturesActivity activity = this.activity.get();
            if(activity != null) {
	            switch(msg.what)
	            {
	                case 0: 
	                	activity.showMatches(new MatchSelector(-1, null));
	                    break;
	            }
            }
        }
    }
 
    /**
     * Handles the end of a result upload: success goes on to a fetch, and any other message shows
     * a sync-failed alert.
     */
    static class RegisterAndFetchResultsHandler extends Handler
    {
        private final WeakReference<FixturesActivity> activity; 

        RegisterAndFetchResultsHandler(FixturesActivity activity)
        {
            this.activity = new WeakReference<FixturesActivity>(activity); 
        }

        @Override
        public void handleMessage(Message msg)
        {
        	FixturesActivity activity = this.activity.get();
            if(activity != null) {
	            switch(msg.what)
	            {
	                case 0: 
	                	activity.fetchResults(new FetchResultsHandler(activity));
	                    break;
	                default: 
	                	activity.showAlertDialog(
	                			activity.getString(R.string.app_name), 
	                			activity.getString(R.string.sync_failed));
	                    break;
	                    
	            }
            }
        }
    }
    
    /**
     * Receives the admin's answer from the register-or-discard dialog: 0 (register) uploads the
     * results and continues through RegisterAndFetchResultsHandler, and any other message
     * (discard) fetches the results directly.
     */
    static class RegisterOrFetchResultsHandler extends Handler
    {
        private final WeakReference<FixturesActivity> activity; 

        RegisterOrFetchResultsHandler(FixturesActivity activity)
        {
            this.activity = new WeakReference<FixturesActivity>(activity); 
        }

        @Override
        public void handleMessage(Message msg)
        {
        	FixturesActivity activity = this.activity.get();
            if(activity != null) {
	            switch(msg.what)
	            {
	                case 0: 
	                	activity.registerResults(new RegisterAndFetchResultsHandler(activity));
	                    break;
	                  
	                default:
	                	activity.fetchResults(new FetchResultsHandler(activity));
                    break;       
	            }
            }
        }
    }
}
