/*
 * Main menu screen: it hosts a StatusFragment in the status frame and opens the other screens from
 * button click methods. The action bar menu offers refresh, about and logout. Refresh fetches
 * results through FetchResultsHandler, which updates the status fragment on success. Logout clears
 * the user and cached data and returns to login.
 */
package com.rentelix.android.brazil2014;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.fragment.StatusFragment;

import java.lang.ref.WeakReference;

public class MenuActivity extends BaseActivity {
	
	FrameLayout frameStatus = null;
	StatusFragment statusFragment;
    ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		frameStatus = (FrameLayout) findViewById(R.id.frameLayoutStatus);
		// Kept in a field so FetchResultsHandler can reach it after a refresh.
		statusFragment = new StatusFragment();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Uses replace rather than add, so whatever fragment already sits in the frame is swapped
		// out instead of stacked.
		fragmentTransaction.replace(R.id.frameLayoutStatus, statusFragment);
		fragmentTransaction.commit();

	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_activity_actions, menu);
	    return true;
	}


    /**
     * Holds the activity weakly; only what 0 refreshes the status view, and any other value leaves
     * it as it was.
     */
    static class FetchResultsHandler extends Handler {
        private final WeakReference<MenuActivity> activity;

        FetchResultsHandler(MenuActivity menuActivity) {
            activity = new WeakReference<>(menuActivity);
        }

        public void handleMessage(Message msg) {
            MenuActivity menuActivity = activity.get();
            if (menuActivity != null) {
                if (msg.what == 0) {
                    menuActivity.statusFragment.updateStatus();
                }
            }
        }
    }
	
	@Override   public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.action_about:
	        showAbout();
	        // Returns the superclass result here rather than true as the other handled cases do.
	        return super.onOptionsItemSelected(item);
	    case R.id.action_refresh:
	    	// A new handler is created on each refresh, each pointing at this activity.
	    	fetchResults(new FetchResultsHandler(this));
	        return true;
	    case R.id.action_logout:
	        logout();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	public void showAbout() {
	}


	/**
	 * Clears the stored user, then the cache, then drops the shared Data instance, so the next
	 * getInstance call starts empty. Finishing afterwards keeps back from returning to the menu.
	 */
	public void logout() {
		Data.getInstance().removeUser(this);
		Data.getInstance().wipeoutCache(this);
		Data.removeInstance();
		Intent myIntent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(myIntent);
		finish();
	}

	/**
	 * Each button method takes the clicked View and starts one screen without extras.
	 */
	public void btnPredictions_Click(View v) {
		 Intent i = new Intent( this, MatchPagerActivity.class);
		 startActivity(i);
	}

	public void btnMyLeagues_Click(View v) {
		 Intent i = new Intent( this, LeaguesActivity.class);
		 startActivity(i);
	}
	
	public void btnFixtures_Click(View v) {
		 Intent i = new Intent( this, FixturesActivity.class);
		 startActivity(i);
	}
	
	public void btnGroups_Click(View v) {
		 Intent i = new Intent( this, GroupsActivity.class);
		 startActivity(i);
	}

	public void btnKnockouts_Click(View v) {
		 Intent i = new Intent( this, KnockoutsActivity.class);
		 startActivity(i);
	}
	
	public void btnLeaderboard_Click(View v) {
		 Intent i = new Intent( this, LeaderboardPagerActivity.class);
		 startActivity(i);
	}

}
