/*
 * Supplies one LeaderboardFragment page per League in the list given at construction. The page
 * count follows that list's current size, and each tab is titled by its one-based position.
 */
package com.rentelix.android.brazil2014.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.rentelix.android.brazil2014.domain.League;
import com.rentelix.android.brazil2014.fragment.LeaderboardFragment;

import java.util.ArrayList;

public class LeaderboardPagerAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<League> leagues;
	
	public LeaderboardPagerAdapter(FragmentManager fm, ArrayList<League> leagues) {
		super(fm);
		this.leagues = leagues;
	}
 
	@Override
	public Fragment getItem(int position) {
		LeaderboardFragment leaderboardFragment = LeaderboardFragment.newInstance(leagues.get(position));
		
		return leaderboardFragment;
	}
 
	@Override
	public int getCount() {
		return leagues.size();
	}
	
	@Override
    public CharSequence getPageTitle(int position) 
    { 
        // The title is a leading space plus the one-based index, so position 0 shows " 1"; the
        // league itself plays no part in the title.
        return " " + (position + 1);  	
    }
}
