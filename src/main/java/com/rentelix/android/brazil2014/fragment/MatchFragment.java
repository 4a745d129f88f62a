/*
 * Shows the matches picked by a MatchSelector and, when the options allow, the standings of a
 * single group, in prediction or result mode. Arguments carry the selector and the view options.
 * onCreateView reads the tournament from the Data singleton, registers this fragment as a
 * standings listener on the group and fills both lists; onDestroyView unregisters it. Tapping a
 * match before the deadline opens PredictActivity, and the score it returns is written back as a
 * prediction through the tournament, after which the match list is redrawn.
 */
package com.rentelix.android.brazil2014.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rentelix.android.brazil2014.PredictActivity;
import com.rentelix.android.brazil2014.R;
import com.rentelix.android.brazil2014.adapter.MatchAdapter;
import com.rentelix.android.brazil2014.adapter.TeamStandingAdapter;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.MatchSelector;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Table;
import com.rentelix.android.brazil2014.domain.TeamStanding;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.listener.TeamStandingsPredictionListener;
import com.rentelix.android.brazil2014.listener.TeamStandingsResultListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MatchFragment extends BaseFragment implements TeamStandingsPredictionListener, TeamStandingsResultListener {
	private ListView listViewMatches;
	private ListView listViewGroup;
	private MatchAdapter matchAdapter;	
	private View view;
	private Match selectedMatch;
	private MatchSelector matchSelector;
	private ViewOptions viewOptions;
	private Table group;
	public static final int REQ_PREDICT_MATCH = 100;
	public static final int REQ_RESULT_MATCH = 200;
			
    public enum ViewMode {PREDICTION, RESULT};
    
    /**
     * Serializable so it can travel in the fragment's arguments: showMatches and showStandings
     * toggle the two lists, viewMode picks prediction or result data, and enableEditing allows
     * opening the editor.
     */
    public static class ViewOptions implements Serializable {
		private static final long serialVersionUID = 5867443178983765020L;
		public Boolean showMatches = true;
    	public Boolean showStandings = true;    	
    	public ViewMode viewMode = ViewMode.PREDICTION;
    	public Boolean enableEditing = true;
    	
    	public ViewOptions(Boolean showMatches, Boolean showStandings, ViewMode viewMode, Boolean enableEditing) {
    		this.showMatches = showMatches;
    		this.showStandings = showStandings;
    		this.viewMode = viewMode;
    		this.enableEditing = enableEditing;
    	}
    }
	
	/**
	 * Both values go into the arguments bundle, so they survive recreation and are read back in
	 * onCreateView.
	 */
	public static final MatchFragment newInstance(MatchSelector matchSelector, ViewOptions viewOptions)
	{
		MatchFragment f = new MatchFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("MATCHSELECTOR", matchSelector);
		bundle.putSerializable("VIEWOPTIONS", viewOptions);		
	    f.setArguments(bundle);
	    return f;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Both listener kinds are removed because only one was registered, depending on viewMode;
		// group stays null when no standings were shown.
		if (group != null) {				
			group.removeTeamStandingsPredictionListener(this);
			group.removeTeamStandingsResultListener(this);
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	view = inflater.inflate(R.layout.fragment_match, container, false);
    	listViewMatches = (ListView) view.findViewById(R.id.listviewMatches);     
    	listViewMatches.setOnItemClickListener(itemClickListener);    	
    	
    	listViewGroup = (ListView) view.findViewById(R.id.listviewGroup);
		View header = inflater.inflate(R.layout.listview_teamstanding_header, null); 		
		listViewGroup.addHeaderView(header);
						
		matchSelector = (MatchSelector) getArguments().getSerializable("MATCHSELECTOR");
		viewOptions = (ViewOptions) getArguments().getSerializable("VIEWOPTIONS");
		// The match being edited, kept by onSaveInstanceState for the result of its editor.
		if (savedInstanceState != null)
			selectedMatch = Data.getInstance().getTournament(getActivity()).getMatch(savedInstanceState.getInt("SELECTEDMATCHID"));
		
		//Add listener for group updates
		if (viewOptions.showStandings && matchSelector.groupId > 0) {
			// Standings need a single group, so only a positive groupId qualifies; -1, which
			// selects all groups, shows matches only.
			group = Data.getInstance().getTournament(getActivity()).getGroup(matchSelector.groupId);
			if (group != null) {
				// Registers only for the mode being shown, so the standings redraw just when that
				// kind of data changes.
				if (viewOptions.viewMode == ViewMode.PREDICTION) {
					group.addTeamStandingsPredictionListener(this);
				}
				else if (viewOptions.viewMode == ViewMode.RESULT) {
					group.addTeamStandingsResultListener(this);
				}
				showStandings(group);
			}				
		}								
    	
    	if (viewOptions.showMatches) {
    		showMatches(matchSelector);
    	}
        
        return view;
    }
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved; onCreateView looks the match up again in the tournament.
		if (selectedMatch != null)
			outState.putInt("SELECTEDMATCHID", selectedMatch.id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		
		// Only prediction requests are handled here.
		if (requestCode == REQ_PREDICT_MATCH) { 
			if(resultCode == Activity.RESULT_OK){
				Bundle extras = data.getExtras();
				int goalsHome = extras.getInt("GOALSHOME");
				int goalsAway = extras.getInt("GOALSAWAY");
				Tournament tournament = Data.getInstance().getTournament(view.getContext());
				// The editor reports -1 for both goals to clear the prediction; any other pair is
				// stored as a new Result that keeps the match's predicted home and away teams.
				if (goalsHome == -1 && goalsAway == -1) {
					tournament.removePrediction(selectedMatch.id);
				}
				else {
					Result result = new Result(selectedMatch.prediction.teamHome, selectedMatch.prediction.teamAway, goalsHome, goalsAway);
					tournament.addPrediction(selectedMatch.id, result);					
				}
				
				// Redraws the rows from the adapter's list after the tournament changed.
				matchAdapter.notifyDataSetChanged();
				
				Log.d(BaseFragment.tag, "result ok");
			} 
			else {    
				Log.d(BaseFragment.tag, "result cancelled");
			}
		}	
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            
        	// Editing is blocked once the deadline has passed. The tapped match is stored before
        	// launching so that onActivityResult and onSaveInstanceState know which match the
        	// editor is for.
        	if (viewOptions.enableEditing && !Data.getInstance().getTournament(view.getContext()).isPastDeadline()) {
	            selectedMatch = (Match) listViewMatches.getItemAtPosition(position);	            	            
	            Intent i = new Intent(view.getContext(), PredictActivity.class);
	            i.putExtra("MATCHID", selectedMatch.id);
	            i.putExtra("MODE", PredictActivity.Mode.PREDICTION);
	            startActivityForResult(i, REQ_PREDICT_MATCH);
        	}
        }
    };
	
	
	/**
	 * Sorts the list returned for the selector in place by Match's natural order before handing it
	 * to the adapter.
	 */
	public void showMatches(MatchSelector matchSelector) {						
		List<Match> matchesList = Data.getInstance().getTournament(getActivity()).getMatches(matchSelector);
		Collections.sort(matchesList);
		matchAdapter = new MatchAdapter(view.getContext(),  R.layout.listview_match_row, matchesList, viewOptions.viewMode);
		listViewMatches.setAdapter(matchAdapter);	
	}
	
	public void showStandings(Table group) {
		ArrayList<TeamStanding> teamStandings = null;
		// Picks prediction or result standings to match viewMode; the adapter is rebuilt on every
		// call, which is how the listener callbacks redraw.
		if (viewOptions.viewMode == ViewMode.PREDICTION) {
			teamStandings = group.getTeamStandingsPrediction();
		}
		else if (viewOptions.viewMode == ViewMode.RESULT) {
			teamStandings = group.getTeamStandingsResult();
		}		
		TeamStandingAdapter teamStandingAdapter = new TeamStandingAdapter(view.getContext(), R.layout.listview_teamstanding_row, teamStandings); 
		listViewGroup.setAdapter(teamStandingAdapter);
	}
	
	/**
	 * Redraws directly, unlike onResultStandings, which posts to the UI thread.
	 */
	@Override
	public void onPredictionStandings(Table group, ArrayList<TeamStanding> teamStandings) {				
		showStandings(group);
	}
	
	/**
	 * Results are fetched on a background thread, so the redraw is posted to the UI thread.
	 */
	@Override
	public void onResultStandings(final Table group, ArrayList<TeamStanding> teamStandings) {				
		view.post(new Runnable() {
			public void run() {
				showStandings(group);
			}
		});
	}
}
