/*
 * Shows every knockout match on a single action-bar tab backed by a single ViewPager page,
 * described by one MatchSelector with table id -1 and type KNOCKOUT. onCreate sets up tab
 * navigation and the pager, builds the adapter, then starts a results fetch through the inherited
 * fetchResults(Handler). A handler message whose what is 0 rebuilds the adapter, and the refresh
 * menu item starts another fetch. Tab and page callbacks keep the one tab and page in step.
 */
package com.rentelix.android.brazil2014;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.rentelix.android.brazil2014.adapter.MatchPagerAdapter;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.MatchSelector;
import com.rentelix.android.brazil2014.domain.Table;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.fragment.MatchFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KnockoutsActivity extends BaseActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	/**
	 * Holds exactly one selector, added in onCreate before the adapter is built.
	 */
	ArrayList<MatchSelector> matchSelectors;
	private ViewPager viewPager;
	private MatchPagerAdapter pagerAdapter;
	private ActionBar actionBar;
	private Tournament tournament;
	private ArrayList<Table> groups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knockouts);
		
		matchSelectors = new ArrayList<MatchSelector>();
		
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setOnPageChangeListener(this);
		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		tournament = Data.getInstance().getTournament(this);
		groups = tournament.getGroups();

		// Only one tab is created, so the pager never has more than one page.
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText(R.string.knockout);
		// Knockout matches are not split per table here, so one selector covers them all, with -1
		// passed as its table id.
		matchSelectors.add(new MatchSelector(-1, Table.Type.KNOCKOUT));
		tab.setTabListener(this);
		actionBar.addTab(tab);
		
		showKnockouts();
		
		fetchResults();

	}

	private void showKnockouts() {
		// Each call builds a new adapter over the same one-element selector list; its options are
		// passed with the second flag set to false.
		pagerAdapter = new MatchPagerAdapter(getSupportFragmentManager(), matchSelectors, new MatchFragment.ViewOptions(true, false, MatchFragment.ViewMode.RESULT, false));
		viewPager.setAdapter(pagerAdapter);
	}

	public void fetchResults() {
		fetchResults(new FetchResultsHandler(this));
		
	}
	
	/**
	 * Static with a WeakReference so a queued message cannot keep a destroyed activity in memory;
	 * messages arriving after collection are dropped.
	 */
	static class FetchResultsHandler extends Handler {

		private final WeakReference<KnockoutsActivity> activity;

		FetchResultsHandler(KnockoutsActivity knockoutActivity) {
			activity = new WeakReference<KnockoutsActivity>(knockoutActivity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			KnockoutsActivity knockoutActivity = activity.get();
			if (knockoutActivity == null) {
				return;
			}
			// Only what == 0 rebuilds the page; other codes do nothing.
			if (msg.what == 0) {
				knockoutActivity.showKnockouts();
			}
		}
	}
	
	/**
	 * Reuses the groups_activity_actions menu, whose action_refresh item drives the refresh below.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.groups_activity_actions, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// True when refresh is handled here, otherwise whatever the base class returns.
    	boolean retval = true;
    	switch (item.getItemId()) {
    	case R.id.action_refresh:
    		fetchResults();
    		break;
        default:
        	retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// With one tab this always moves to page 0.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {

		
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

		
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors a swipe back to the tab bar; with a single page this only reselects tab 0.
		getActionBar().setSelectedNavigationItem(position);
		
	}
}
