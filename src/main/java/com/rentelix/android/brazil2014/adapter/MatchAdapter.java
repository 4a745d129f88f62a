/*
 * Renders each Match as a list row showing a header, date, team names, flags, earned score and
 * goal line. Rows are recycled through a MatchHolder stored as the view tag, so findViewById runs
 * only when a row is first inflated. Team names and flags start from the match's own teams. When
 * the prediction or the result object is present, it then overwrites them, chosen by the view mode
 * given at construction.
 */
package com.rentelix.android.brazil2014.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentelix.android.brazil2014.R;
import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Score;
import com.rentelix.android.brazil2014.fragment.MatchFragment;

import java.util.List;

public class MatchAdapter extends ArrayAdapter<Match> {

	/**
	 * This must be an Activity, because getView casts it to obtain a LayoutInflater.
	 */
	Context context;

	int layoutResourceId;
	List<Match> data = null;
	/**
	 * Chooses whether prediction or result data overrides the teams and goals. Any other mode, or
	 * a missing prediction or result, leaves the match's own teams and an empty result.
	 */
	private MatchFragment.ViewMode viewMode;

	public MatchAdapter(Context context, int layoutResourceId,
			List<Match> data, MatchFragment.ViewMode viewMode) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.viewMode = viewMode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MatchHolder holder = null;

		// A null convertView means there is no row to reuse. A non-null one was built here earlier
		// and already carries its MatchHolder as its tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new MatchHolder();
			holder.txtHeader = (TextView) row.findViewById(R.id.txtHeader);
			holder.txtTeamHome = (TextView) row
					.findViewById(R.id.txtTeamHome);
			holder.txtTeamAway = (TextView) row
					.findViewById(R.id.txtTeamAway);
			holder.txtResult = (TextView) row.findViewById(R.id.txtResult);
			holder.txtDate = (TextView) row.findViewById(R.id.txtDate);
			holder.txtScore = (TextView) row.findViewById(R.id.txtScore);
			holder.imgIconHome = (ImageView) row.findViewById(R.id.imgIconHome);
			holder.imgIconAway = (ImageView) row.findViewById(R.id.imgIconAway);
			row.setTag(holder);
		} else {
			holder = (MatchHolder) row.getTag();
		}

		// Reads from the list passed to the constructor, so position must lie within that list's
		// size.
		Match match = data.get(position);
		holder.txtHeader.setText(match.id + " - " + Controller.getMatchLevelDescription(match, context));
		holder.txtDate.setText(match.printDate());
		holder.txtTeamHome.setText(Controller.getCountryName(match.teamHome, context));
		holder.txtTeamAway.setText(Controller.getCountryName(match.teamAway, context));
		// Result and score are cleared first because a recycled row may still show text from
		// another match.
		holder.txtResult.setText("");
		holder.txtScore.setText("");
		
		Score score = Data.getInstance().getTournament(context).getScore(match);
		
		// Only positive totals are shown, so a total of 3 displays "+3"; a total of zero or below
		// leaves the score blank.
		if(score.scoreTotal > 0)
		{
			holder.txtScore.setText("+" + score.scoreTotal);
			Data.getInstance().getTournament(context).getScore(match);
		}else{
			holder.txtScore.setText("");
		}
		
		holder.imgIconHome.setImageResource(Controller.calculateFlagRes(match.teamHome, context));
		holder.imgIconAway.setImageResource(Controller.calculateFlagRes(match.teamAway, context));

		// A PREDICTION mode with a null prediction falls through without overriding anything. The
		// row then keeps the match's own teams and flags and an empty result.
		if (viewMode == MatchFragment.ViewMode.PREDICTION && match.prediction != null) {
			holder.txtTeamHome.setText(Controller.getCountryName(match.prediction.teamHome.getIso(), match.prediction.teamHome.getName(), context));
			holder.txtTeamAway.setText(Controller.getCountryName(match.prediction.teamAway.getIso(), match.prediction.teamAway.getName(), context));
			
			// Goals appear, for example as "2 - 1", only when the prediction reports itself valid;
			// otherwise the cleared empty text remains.
			if(match.prediction.isValid())
			{
				holder.txtResult.setText(match.prediction.goalsHome + " - " + match.prediction.goalsAway);
			}
			
			holder.imgIconHome.setImageResource(Controller.calculateFlagRes(match.prediction.teamHome, context));
			holder.imgIconAway.setImageResource(Controller.calculateFlagRes(match.prediction.teamAway, context));
		} else if (viewMode == MatchFragment.ViewMode.RESULT && match.result != null) {
			holder.txtTeamHome.setText(Controller.getCountryName(match.result.teamHome.getIso(), match.result.teamHome.getName(), context));
			holder.txtTeamAway.setText(Controller.getCountryName(match.result.teamAway.getIso(), match.result.teamAway.getName(), context));
			
			if(match.result.isValid())
			{
				holder.txtResult.setText(match.result.goalsHome + " - " + match.result.goalsAway);
			}
			
			holder.imgIconHome.setImageResource(Controller.calculateFlagRes(match.result.teamHome, context));
			holder.imgIconAway.setImageResource(Controller.calculateFlagRes(match.result.teamAway, context));
		}

		return row;
	}

	static class MatchHolder {
		TextView txtHeader;
		TextView txtTeamHome;
		TextView txtTeamAway;
		TextView txtResult;
		TextView txtDate;
		TextView txtScore;
		ImageView imgIconHome;
		ImageView imgIconAway;
	}

}
