/*
 * Fills each list row with one league's name, using the usual view-holder pattern. A newly
 * inflated row keeps its TextView in the row's tag, so a recycled row skips the findViewById
 * lookup.
 */
package com.rentelix.android.brazil2014.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.android.brazil2014.R;
import com.rentelix.android.brazil2014.domain.League;

import java.util.List;

/**
 * Rows of the user's leagues, each showing the league's name.
 */
public class LeagueAdapter extends ArrayAdapter<League> {

	/**
	 * The context is cast to Activity to get its inflater, so the adapter must be built with an
	 * Activity.
	 */
	Context context;
	int layoutResourceId;
	/**
	 * This is the same list that is given to ArrayAdapter, so getView reads what the superclass
	 * counts.
	 */
	List<League> data = null;

	public LeagueAdapter(Context context, int layoutResourceId, List<League> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		LeagueHolder holder = null;

		// A null convertView means there is no row to reuse, so one is inflated without attaching
		// it to the parent; the ListView attaches it itself.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new LeagueHolder();
			holder.txtName = (TextView) row.findViewById(R.id.txtName);
			row.setTag(holder);
		} else {
			holder = (LeagueHolder) row.getTag();
		}

		// Every row sets its text again here, because a recycled row still shows the last league
		// it held.
		holder.txtName.setText(data.get(position).name);

		return row;
	}

	static class LeagueHolder {
		TextView txtName;
	}

}
