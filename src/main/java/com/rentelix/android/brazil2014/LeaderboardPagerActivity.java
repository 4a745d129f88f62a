/*
 * Loads the user's leagues and their leaderboards from the server on a background thread, then
 * shows one action-bar tab and one ViewPager page per league. onCreate reads an optional
 * SHOWLEAGUEID extra into showLeagueId and calls getLeaderboards. That method shows a progress
 * dialog, parses the JSON reply into League objects holding UserStanding entries, and in a finally
 * block posts to the UI thread to dismiss the dialog and call showLeaderboards. showLeaderboards
 * adds tabs tagged with their League, attaches the adapter over the same list, and selects the
 * requested league's tab if one was given.
 */
package com.rentelix.android.brazil2014;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.rentelix.android.brazil2014.adapter.LeaderboardPagerAdapter;
import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.League;
import com.rentelix.android.brazil2014.domain.User;
import com.rentelix.android.brazil2014.domain.UserStanding;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class LeaderboardPagerActivity extends BaseActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

    /**
     * Not assigned in this class; the progress dialog goes through the inherited
     * showProgressDialog and dismissProgressDialog.
     */
    ProgressDialog pd;
    private ArrayList<League> leagues;
    private ViewPager viewPager;
    private LeaderboardPagerAdapter pagerAdapter;
    private ActionBar actionBar;
    /**
     * -100 means no league was requested; any other value is matched against League.id after
     * loading.
     */
    int showLeagueId = -100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboardpager);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOnPageChangeListener(this);
        actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Read the show league id from intent
        Bundle extras = getIntent().getExtras();
        // Extras are null when the activity is started without any, leaving showLeagueId at -100.
        if (extras != null) {
            if (extras.containsKey("SHOWLEAGUEID")) {
                showLeagueId = extras.getInt("SHOWLEAGUEID");
            }
        }

        getLeaderboards();

    }

    /**
     * Runs on the UI thread after the loader thread has finished filling leagues.
     */
    private void showLeaderboards() {
        // If no leagues were loaded, don't show the leaderboard at all.
        if (leagues.size() == 0) {
            // An empty list, including one left empty by a parse failure, shows this dialog; it
            // cannot be cancelled, so OK, which finishes the activity, is the only way out.
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setTitle(getString(R.string.app_name));
            dlgAlert.setMessage(getString(R.string.could_not_get_leaderboard));
            dlgAlert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    finish();
                }

            });
            dlgAlert.setCancelable(false);
            dlgAlert.create().show();
        } else {
            for (League league : leagues) {
                ActionBar.Tab tab = actionBar.newTab();
                // Admins also see the member count, for example name "Friends" with 12 members
                // gives "Friends (12)".
                if (Data.getInstance().getUser(this).isAdmin) {
                    tab.setText(league.name + " (" + league.members + ")");
                } else {
                    tab.setText(league.name);
                }
                // The League tag is read back below to find the requested league's tab by id.
                tab.setTag(league);
                tab.setTabListener(this);
                actionBar.addTab(tab);
            }
        }

        // The adapter is attached even when the list is empty and the dialog is showing.
        pagerAdapter = new LeaderboardPagerAdapter(getSupportFragmentManager(), leagues);
        viewPager.setAdapter(pagerAdapter);

        // If a league id was requested, switch to its tab
        if (showLeagueId != -100) {
            // Tab i matches page i since both come from leagues in the same order; if no tag
            // matches, the current tab stays selected.
            for (int i = 0; i < actionBar.getTabCount(); i++) {
                League league = (League)actionBar.getTabAt(i).getTag();
                if (league.id == showLeagueId) {
                    actionBar.selectTab(actionBar.getTabAt(i));
                    break;
                }
            }
        }
    }

    private void getLeaderboards() {
        showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // A fresh list per load; if parsing throws partway, leagues already added are
                    // kept and the rest are lost.
                    leagues = new ArrayList<League>();
                    UserFunctions userFunction = new UserFunctions();
                    JSONObject json = userFunction.fetchLeaderboards(Data.getInstance()
                            .getUser(LeaderboardPagerActivity.this).uid);

                    @SuppressWarnings("unchecked")
                    Iterator<String> itLeagues = json.keys();
                    while (itLeagues.hasNext()) {
                        String leagueId = itLeagues.next();
                        JSONObject jsonLeague = json.getJSONObject(leagueId);
                        // Entries lacking a name or a leaderboard are skipped without notice.
                        if (jsonLeague.has("name") && jsonLeague.has("leaderboard")) {
                            String leagueName = jsonLeague.getString("name");
                            // Member count falls back to 0 when the field is absent.
                            int leagueMembers = 0;
                            if (jsonLeague.has("members")) {
                                leagueMembers = jsonLeague.getInt("members");
                            }
                            // The JSON key becomes the league id, so key "7" gives id 7; a
                            // non-numeric key throws and ends parsing in the catch below.
                            League league = new League(Integer.parseInt(leagueId), leagueName, false, "", leagueMembers);
                            JSONObject jsonLeaderboard = jsonLeague.getJSONObject("leaderboard");

                            @SuppressWarnings("unchecked")
                            Iterator<String> itLeaderboard = jsonLeaderboard.keys();
                            while (itLeaderboard.hasNext()) {
                                String userId = itLeaderboard.next();
                                JSONObject jsonUser = jsonLeaderboard.getJSONObject(userId);
                                int position = jsonUser.getInt("position");
                                String userName = jsonUser.getString("name");
                                int score = jsonUser.getInt("score");
                                // Only the id and display name are known here; the other User
                                // fields are filled with empty strings and false.
                                User user = new User(Integer.parseInt(userId), "", userName, "", "", false);
                                UserStanding userStanding = new UserStanding(user, position, score);
                                league.addUserStanding(userStanding);
                            }
                            leagues.add(league);
                        }
                    }
                } catch (Exception e) {
                    Log.e("getLeaderboards", String.valueOf(e.getMessage()));
                } finally {
                    // The finally block ensures the dialog is always dismissed and the screen
                    // built, success or not; UI work must be posted to the main thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showLeaderboards();
                        }
                    });
                }

            }
        };
        thread.start();
    }

    @Override
    public void onTabReselected(final ActionBar.Tab arg0, final FragmentTransaction arg1) {

    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction arg1) {
        // Tab position equals page index because both were built from leagues in order.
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
        // Keeps the tab bar in step with swipes; selecting the tab may call onTabSelected and set
        // the same page again.
        getActionBar().setSelectedNavigationItem(position);
    }

}
