/*
 * Status panel showing the user's name, predictions made out of all matches, total score, the next
 * match and the countdown to the prediction deadline. onCreateView binds the text views and fills
 * them once through updateStatus. While the fragment is started, a handler refreshes only the
 * deadline text every second, and onStop cancels it. Values are read from the Data singleton,
 * except the countdown text, which uses the tournament cached at creation.
 */
package com.rentelix.android.brazil2014.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentelix.android.brazil2014.R;
import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Tournament;

public class StatusFragment extends BaseFragment implements View.OnClickListener {
	private TextView txtUser;
	private TextView txtPredictions;
	private TextView txtNextGame;
	private TextView txtScore;
	private TextView txtDeadline;
	private Handler handler;
		
	private LinearLayout linearLayoutStatus;
	private View view;
	private Tournament tournament;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	view = inflater.inflate(R.layout.fragment_status, container, false);
    	
    	txtUser = (TextView) view.findViewById(R.id.txtUser);
    	txtDeadline = (TextView) view.findViewById(R.id.txtDeadLine);
    	txtPredictions = (TextView) view.findViewById(R.id.txtPredictions);
    	txtScore = (TextView) view.findViewById(R.id.txtScore);
    	txtNextGame = (TextView) view.findViewById(R.id.txtNextGame);
    	
    	linearLayoutStatus = (LinearLayout) view.findViewById(R.id.linearLayoutStatus);
    	
    	tournament = Data.getInstance().getTournament(getActivity());
    	updateStatus();
    	
    	linearLayoutStatus.setOnClickListener(this);
        return view;
    }
	
	public void updateStatus() {
		txtUser.setText(Data.getInstance().getUser(view.getContext()).name);
    	// Shown as predictions over matches, for example "12/48"; both counts are summed over
    	// groups, so matches attached to no group are left out.
    	txtPredictions.setText(""
    			+Data.getInstance().getTournament(view.getContext()).getNumberOfPredictions()+"/"+Data.getInstance().getTournament(view.getContext()).getNumberOfMatches());
    	txtScore.setText(""+Data.getInstance().getTournament(view.getContext()).getScore());
    	
    	Match nextMatch = Data.getInstance().getTournament(view.getContext()).getNextMatch();
    	if(nextMatch != null) {
    		// Team names come from the result side of the next match; with no upcoming match the
    		// text is cleared.
    		txtNextGame.setText(Controller.getCountryName(nextMatch.result.teamHome, view.getContext()) + " - " + Controller.getCountryName(nextMatch.result.teamAway, view.getContext()));
    	}
    	else {
    		txtNextGame.setText("");
    	}    	
    	updateDeadline();
	}
	
	public void updateDeadline() {
		//Show deadline date
    	
    	if(!Data.getInstance().getTournament(view.getContext()).isPastDeadline()) {
    		// Before the deadline the countdown shows days down to seconds; after it the
    		// past-deadline string replaces it, so the every-second calls no longer change the
    		// text.
    		txtDeadline.setText(tournament.getDeadline());
    	}
    	else {
    		txtDeadline.setText(view.getContext().getString(R.string.past_deadline));
    	}
		
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onStart()
	{
	   super.onStart();
	   
	   // Each onStart creates a new Handler. The runnable reposts itself every second so the
	   // countdown's seconds field stays current, until onStop removes it.
	   handler = new Handler();
	   Runnable runnable = new Runnable() 
	   {
	        public void run() 
	        {
	        	updateDeadline();
	            handler.postDelayed(this, 1000);
	        }
	    };

	    handler.postDelayed(runnable, 1000);	  
	}

	@Override
	public void onStop()
	{
	   super.onStop();
	   // A null token removes every pending callback, which ends the self-reposting runnable until
	   // the next onStart.
	   handler.removeCallbacksAndMessages(null);
	}


}
