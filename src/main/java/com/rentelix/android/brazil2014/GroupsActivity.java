/*
 * Shows the tournament's group-stage matches, one action-bar tab and one ViewPager page per group
 * table. onCreate adds each GROUP table's tab in the same loop that adds its MatchSelector, so tab
 * index i and page index i name the same group. Tab taps and page swipes are mirrored through
 * onTabSelected and onPageSelected. Results are fetched at start and from the refresh menu item
 * through the inherited fetchResults(Handler), and a handler message whose what is 0 rebuilds the
 * pager adapter.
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

public class GroupsActivity extends BaseActivity implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    /**
     * One selector per pager page, in tab order; filled once in onCreate and reused by every
     * adapter that showGroups builds.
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
        setContentView(R.layout.activity_groups);

        matchSelectors = new ArrayList<MatchSelector>();

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        tournament = Data.getInstance().getTournament(this);
        groups = tournament.getGroups();

        // Tables of any other type are skipped, so the tab count is the number of GROUP tables
        // rather than groups.size().
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).type == Table.Type.GROUP) {
                ActionBar.Tab tab = actionBar.newTab();
                tab.setText(getString(R.string.group) + " " + groups.get(i).name);
                matchSelectors.add(new MatchSelector(groups.get(i).id, Table.Type.GROUP));
                tab.setTabListener(this);
                actionBar.addTab(tab);
            }
        }
        // The adapter is built after the loop because it reads matchSelectors, which must by then
        // hold every group.
        showGroups();

        fetchResults();

    }

    private void showGroups() {
        // Each call replaces the previous adapter with a fresh one over the same selector list.
        pagerAdapter = new MatchPagerAdapter(getSupportFragmentManager(), matchSelectors, new MatchFragment.ViewOptions(true, true, MatchFragment.ViewMode.RESULT, false));
        viewPager.setAdapter(pagerAdapter);
    }

    public void fetchResults() {
        fetchResults(new FetchResultsHandler(this));

    }

    /**
     * Static and holding only a WeakReference, so a pending message does not keep a finished
     * activity alive; once the activity is collected, messages are dropped.
     */
    static class FetchResultsHandler extends Handler {

        private final WeakReference<GroupsActivity> activity;

        FetchResultsHandler(GroupsActivity groupActivity) {
            activity = new WeakReference<GroupsActivity>(groupActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupsActivity groupActivity = activity.get();
            if (groupActivity == null) {
                return;
            }
            // Only what == 0 causes a redraw; any other message code is ignored.
            if (msg.what == 0) {
                groupActivity.showGroups();
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.groups_activity_actions, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Stays true when the refresh item is handled here; other items defer to the base class
    	// result.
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
    public void onTabReselected(final ActionBar.Tab arg0, final FragmentTransaction arg1) {

    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction arg1) {
        // Tab position equals page index because tabs and selectors were added in the same order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(final ActionBar.Tab arg0, final FragmentTransaction arg1) {

    }

    @Override
    public void onPageScrollStateChanged(final int arg0) {

    }

    @Override
    public void onPageScrolled(final int arg0, final float arg1, final int arg2) {

    }

    @Override
    public void onPageSelected(final int position) {
        // Keeps the tab bar in step when the user swipes, which may call onTabSelected and set the
        // same page again.
        getActionBar().setSelectedNavigationItem(position);
    }

}
