/*
 * Shows each TeamStanding as a list row with country name, flag, goals for, goals against and
 * points. A TeamStandingHolder saved as the row's tag caches the child views, so recycled rows
 * skip findViewById. Every field is rewritten on each call, so a recycled row carries nothing over
 * from a previous standing.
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
import com.rentelix.android.brazil2014.domain.TeamStanding;

import java.util.List;

public class TeamStandingAdapter extends ArrayAdapter<TeamStanding> {

	/**
	 * getView casts this to Activity to get a LayoutInflater, so it must be an Activity context.
	 */
	Context context;

	int layoutResourceId;
	List<TeamStanding> data = null;
	
	public TeamStandingAdapter(Context context, int layoutResourceId, List<TeamStanding> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TeamStandingHolder holder = null;

		// A null convertView means there is no row to reuse. The layout is then inflated against
		// parent for its layout parameters without being attached, since attaching is left to the
		// list.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new TeamStandingHolder();
			holder.txtTeamName = (TextView) row
					.findViewById(R.id.txtTeamName);
			holder.txtGoalsFor = (TextView) row
					.findViewById(R.id.txtGoalsFor);
			holder.txtGoalsAgainst = (TextView) row.findViewById(R.id.txtGoalsAgainst);
			holder.txtPoints = (TextView) row.findViewById(R.id.txtPoints);
			holder.imgFlag = (ImageView) row.findViewById(R.id.imgFlag);
			row.setTag(holder);
		} else {
			holder = (TeamStandingHolder) row.getTag();
		}

		TeamStanding teamStanding = data.get(position);
		
		
		
		holder.txtTeamName.setText(Controller.getCountryName(teamStanding.team, context));
		// Each number is joined to an empty string because setText with a bare int would treat it
		// as a string resource id.
		holder.txtGoalsFor.setText(""+teamStanding.goalsFor);
		holder.txtGoalsAgainst.setText(""+teamStanding.goalsAgainst);
		holder.txtPoints.setText(""+teamStanding.points);
		holder.imgFlag.setImageResource(Controller.calculateFlagRes(teamStanding.team, context));

		return row;
	}

	static class TeamStandingHolder {
		TextView txtTeamName;
		TextView txtGoalsFor;
		TextView txtGoalsAgainst;
		TextView txtPoints;
		ImageView imgFlag;
	}

}
