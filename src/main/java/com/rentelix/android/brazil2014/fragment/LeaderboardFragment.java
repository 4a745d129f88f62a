/*
 * Shows one league's user standings as a list with a header row. The league travels as a
 * serialized argument, is read back in onCreateView, and its standings are sorted by position,
 * ties by name, before the adapter is built.
 */
package com.rentelix.android.brazil2014.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rentelix.android.brazil2014.R;
import com.rentelix.android.brazil2014.adapter.UserStandingAdapter;
import com.rentelix.android.brazil2014.domain.League;
import com.rentelix.android.brazil2014.domain.UserStanding;

import java.util.ArrayList;
import java.util.Collections;

public class LeaderboardFragment extends BaseFragment {
	private ListView listViewLeaderboard;
	private UserStandingAdapter adapter;	
	private View view;
	private League league;
		
	public static final LeaderboardFragment newInstance(League league)
	{
		LeaderboardFragment f = new LeaderboardFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("LEAGUE", league);
	    f.setArguments(bundle);
	    return f;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Reuses the match-list layout and uses only its match list view.
    	view = inflater.inflate(R.layout.fragment_match, container, false);
    	listViewLeaderboard = (ListView) view.findViewById(R.id.listviewMatches);
        
		View header = inflater.inflate(R.layout.listview_userstanding_header, null); 		
		// The header is added before setAdapter, which ListView requires on older Android
		// versions.
		listViewLeaderboard.addHeaderView(header); 
		
		league = (League) getArguments().getSerializable("LEAGUE");
		
		showLeaderboard(league);
		
        return view;
    }	
	
	
	private void showLeaderboard(League league)
	{		
		ArrayList<UserStanding> userStandings = league.getUserStandings();
		// Sorts the list returned by the league in place, using UserStanding's order.
		Collections.sort(userStandings);
		adapter = new UserStandingAdapter(view.getContext(), R.layout.listview_userstanding_row, userStandings);
		listViewLeaderboard.setAdapter(adapter);		
	}
	
 }
