/*
 * Shows the user's match predictions in a swipeable pager with one action-bar tab per group table
 * and one final knockout tab, keeping tab and page selection in step in both directions. Tabs and
 * matchSelectors are filled in the same order, so a tab's position is also its page index in the
 * adapter. The pager is first built from the locally held tournament, then rebuilt when fetched
 * predictions arrive. Leaving by back or up goes through syncAndExit, where SyncHandler and
 * SyncFailedHandler pass control back and forth until the sync succeeds or the user gives up. All
 * three handlers hold the activity weakly and do nothing once it is gone.
 */
package com.rentelix.android.brazil2014;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;

import com.rentelix.android.brazil2014.adapter.MatchPagerAdapter;
import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.MatchSelector;
import com.rentelix.android.brazil2014.domain.Table;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.fragment.MatchFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MatchPagerActivity extends BaseActivity implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {

	/**
	 * Both handlers are built once per activity and reused on every retry: SyncHandler hands
	 * syncFailedHandler to the alert dialog, and SyncFailedHandler hands syncHandler back to
	 * registerPredictions.
	 */
	private final SyncFailedHandler syncFailedHandler = new SyncFailedHandler(this);
	private final SyncHandler syncHandler = new SyncHandler(this);

	private MatchPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private ActionBar actionBar;
	private Tournament tournament;
	/**
	 * Holds one selector per tab, in tab order; index i here must be tab i and page i, which
	 * onTabSelected and onPageSelected both rely on.
	 */
	ArrayList<MatchSelector> matchSelectors;
	private ArrayList<Table> groups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchpager);

		matchSelectors = new ArrayList<MatchSelector>();

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setOnPageChangeListener(this);

		actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayHomeAsUpEnabled(true);

		tournament = Data.getInstance().getTournament(this);
		groups = tournament.getGroups();

		// Tables of any other type get neither a tab nor a selector, so the two lists stay
		// aligned.
		for (int i = 0; i < groups.size(); i++) {
			if (groups.get(i).type == Table.Type.GROUP) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText(getString(R.string.group) + " " + groups.get(i).name);
				matchSelectors.add(new MatchSelector(groups.get(i).id, null));
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
		}

		// The knockout tab is always added last; unlike the group selectors, its selector carries
		// id -1 and the KNOCKOUT type instead of a table id and a null type.
		ActionBar.Tab tabKnockout = actionBar.newTab();
		tabKnockout.setText(R.string.knockout);
		matchSelectors.add(new MatchSelector(-1, Table.Type.KNOCKOUT));
		tabKnockout.setTabListener(this);
		actionBar.addTab(tabKnockout);

		// Pages are shown from local data first; when the fetch handler receives what 0 it calls
		// showMatches again.
		showMatches();

		fetchPredictions(new FetchPredictionsHandler(this));

	}

	/**
	 * Builds a fresh adapter over the same selector list on each call, replacing the old one, so
	 * the pages pick up the current tournament data.
	 */
	public void showMatches() {
		pagerAdapter = new MatchPagerAdapter(getSupportFragmentManager(),
				matchSelectors,
				new MatchFragment.ViewOptions(true, true, MatchFragment.ViewMode.PREDICTION, true));

		viewPager.setAdapter(pagerAdapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
			case android.R.id.home:
				syncAndExit();
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onBackPressed() {
		syncAndExit();
	}

	/**
	 * Re-reads the tournament from Data rather than using the field; with no new predictions the
	 * screen closes at once, otherwise it closes only after SyncHandler reports success.
	 */
	private void syncAndExit() {
		if (Data.getInstance().getTournament(this).hasNewPredictions())
			registerPredictions(syncHandler);
		else
			finish();
	}

	/**
	 * Runs on every stop, whether or not the sync succeeded, so unsent predictions are still
	 * written to disk.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.d("Brazil2014", "Saving userdata to disk...");
		Controller.saveTournamentLocally(
				Data.getInstance().getTournament(this), this);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the tab is selected, switch to the
		// corresponding page in the ViewPager.
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * A tab selection moves the pager and a page change selects the tab; both use the same
	 * position, so neither moves anything further.
	 */
	@Override
	public void onPageSelected(int position) {
		// when swiping between pages, select the
		// corresponding tab.
		getActionBar().setSelectedNavigationItem(position);
	}

	/**
	 * On what 0 it starts the sync again through syncHandler; on any other value it closes the
	 * screen without syncing.
	 */
	static class SyncFailedHandler extends Handler {
		private final WeakReference<MatchPagerActivity> activity;

		SyncFailedHandler(MatchPagerActivity matchActivity) {
			activity = new WeakReference<>(matchActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			MatchPagerActivity matchActivity = activity.get();
			if (matchActivity != null) {
				if (msg.what == 0)
					matchActivity.registerPredictions(matchActivity.syncHandler);
				else
					matchActivity.finish();
			}
		}
	}

	/**
	 * On what 0 (sync done) it closes the screen; on what 1 it shows the retry dialog, whose
	 * outcome goes to syncFailedHandler; any other value is ignored.
	 */
	static class SyncHandler extends Handler {

		private final WeakReference<MatchPagerActivity> activity;

		SyncHandler(MatchPagerActivity matchActivity) {
			activity = new WeakReference<>(matchActivity);
		}

		public void handleMessage(Message msg) {
			MatchPagerActivity matchActivity = activity.get();
			if (matchActivity != null) {
				if (msg.what == 0)
					matchActivity.finish();
				else if (msg.what == 1)
					matchActivity.showAlertDialog(matchActivity.getString(R.string.app_name),
                            matchActivity.getString(R.string.could_not_sync_predictions),
                            matchActivity.getString( R.string.try_again),
                            matchActivity.getString( R.string.try_later),
                            matchActivity.syncFailedHandler);
			}
		}
	}

	/**
	 * Only what 0 rebuilds the pages; any other value leaves the pages built from local data in
	 * place.
	 */
	static class FetchPredictionsHandler extends Handler {
		private final WeakReference<MatchPagerActivity> activity;

		FetchPredictionsHandler(MatchPagerActivity mActivity) {
			activity = new WeakReference<>(mActivity);
		}

		public void handleMessage(Message msg) {
			MatchPagerActivity mActivity = activity.get();
			if (mActivity != null) {
				if (msg.what == 0) {
					mActivity.showMatches();
				}
			}

		}
	}

}
