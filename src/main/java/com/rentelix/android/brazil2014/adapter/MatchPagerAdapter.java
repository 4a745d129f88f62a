/*
 * Builds one MatchFragment page per MatchSelector and passes every page the same ViewOptions
 * object given at construction. The page count follows the selector list's size, and titles are
 * one-based positions with a leading space.
 */
package com.rentelix.android.brazil2014.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.rentelix.android.brazil2014.domain.MatchSelector;
import com.rentelix.android.brazil2014.fragment.MatchFragment;

import java.util.ArrayList;

public class MatchPagerAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<MatchSelector> matchSelectors;
	private MatchFragment.ViewOptions viewOptions;
	
	public MatchPagerAdapter(FragmentManager fm, ArrayList<MatchSelector> matchSelector, MatchFragment.ViewOptions viewOptions) {
		super(fm);
		this.matchSelectors = matchSelector;
		this.viewOptions = viewOptions;
	}
 
	@Override
	public Fragment getItem(int position) {
		// Each page gets the selector at its own position, so pages keep the list's order.
		MatchFragment matchesFragment = MatchFragment.newInstance(matchSelectors.get(position), viewOptions);
		
		return matchesFragment;
	}
 
	@Override
	public int getCount() {
		return matchSelectors.size();
	}
	
	@Override
    public CharSequence getPageTitle(int position) 
    { 
        return " " + (position + 1);  	
    }
}
