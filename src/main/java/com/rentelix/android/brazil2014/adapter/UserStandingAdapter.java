/*
 * Lists user standings as rows of position, name and score, with child views cached in a
 * UserStandingHolder kept as the row tag. The row whose user id equals the current user's id is
 * set in bold. That id is read once in the constructor.
 */
package com.rentelix.android.brazil2014.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rentelix.android.brazil2014.R;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.UserStanding;

import java.util.List;

public class UserStandingAdapter extends ArrayAdapter<UserStanding> {

	Context context;
	int layoutResourceId;
	List<UserStanding> data = null;
	/**
	 * Holds the current user's id. The value -1 applies only until the constructor overwrites it.
	 */
	int userId = -1;
	
	public UserStandingAdapter(Context context, int layoutResourceId, List<UserStanding> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		// Because the id is copied into an int field once, a later change of the current user
		// shows only in a newly created adapter.
		userId = Data.getInstance().getUser(context).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UserStandingHolder holder = null;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new UserStandingHolder();
			holder.txtPosition = (TextView) row.findViewById(R.id.txtPosition);
			holder.txtName = (TextView) row.findViewById(R.id.txtName);
			holder.txtScore = (TextView) row.findViewById(R.id.txtScore);
			row.setTag(holder);
		} else {
			holder = (UserStandingHolder) row.getTag();
		}

		UserStanding userStanding = data.get(position);
	
		// The empty-string prefix turns the int into text; a bare int passed to setText would be
		// looked up as a resource id.
		holder.txtPosition.setText(""+userStanding.position);
		holder.txtName.setText(userStanding.user.name);
		holder.txtScore.setText(""+userStanding.score);
	
		// Both branches set the typeface because a recycled row may still be bold from another
		// user's row.
		if(userStanding.user.id == userId)
		{
			holder.txtPosition.setTypeface(null, Typeface.BOLD);
			holder.txtName.setTypeface(null, Typeface.BOLD);
			holder.txtScore.setTypeface(null, Typeface.BOLD);
		}else{
			holder.txtPosition.setTypeface(null, Typeface.NORMAL);
			holder.txtName.setTypeface(null, Typeface.NORMAL);
			holder.txtScore.setTypeface(null, Typeface.NORMAL);
		}
		
		return row;
	}

	static class UserStandingHolder {
		TextView txtPosition;
		TextView txtName;
		TextView txtScore;
	}

}
