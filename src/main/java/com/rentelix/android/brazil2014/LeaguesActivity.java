/*
 * Shows the user's leagues in a list. Tapping a league opens its leaderboard, the action bar lets
 * the user create or join a league, and a long-press leaves one after a confirmation. Each server
 * call (createAndJoinWS, joinWS, leaveLeagueWS, fetchLeagues) shows a progress dialog, runs a
 * UserFunctions request on a new thread and posts toasts or refreshes back with runOnUiThread. A
 * successful create, join or leave ends in fetchLeagues. That clears the tournament's league list
 * held in the Data singleton, refills it from the reply and calls populateLeagues to rebuild the
 * adapter. The leave path runs long-press, item dialog, confirmation dialog, LeaveLeagueHandler,
 * then leaveLeagueWS, with the chosen row carried in itemPos.
 */
package com.rentelix.android.brazil2014;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.rentelix.android.brazil2014.adapter.LeagueAdapter;
import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.League;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaguesActivity extends BaseActivity {
	
	private ListView listViewLeagues;
	private LeagueAdapter leagueAdapter;
	/**
	 * Adapter position of the league last picked for leaving. LeaveLeagueHandler reads it only
	 * when its message arrives, so it indexes whatever adapter is set at that moment.
	 */
	private int itemPos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_leagues);			
		
		listViewLeagues = (ListView) findViewById(R.id.listviewLeagues);
        // A long-press offers a one-item Leave menu, but only for leagues flagged leavable. For
        // other leagues the listener returns false, leaving the long-press unconsumed.
        listViewLeagues.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
        	@Override
        	public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long arg3) {
        		boolean consumed = true;
        		final League league = (League) adapter.getItemAtPosition(position);
				if(league.leavable){
	        		CharSequence[] items = {getString(R.string.leave)};
	        		AlertDialog.Builder builder = new AlertDialog.Builder(LeaguesActivity.this);
	        		builder.setTitle(league.name).setItems(items, new DialogInterface.OnClickListener() {
	        		       // Choosing Leave does not leave yet. It opens a yes/no confirmation
	        		       // that reports to a LeaveLeagueHandler, which later looks the league up
	        		       // again through itemPos.
	        		       public void onClick(DialogInterface dialog, int which) {
	        				// Handler
	        				Handler leaveLeagueHandler = new LeaveLeagueHandler(LeaguesActivity.this);
	        				
	        				// Alert Dialog
	        				showAlertDialog(getString(R.string.confirmation), getString(R.string.leaveLeagueConfirmation), getString(R.string.yes), getString(R.string.no), leaveLeagueHandler);
	        				
	        				// The handler reads this field when it handles its message, so the row
	        				// must be recorded here before any answer reaches it.
	        				itemPos = position;
	        		   }
	        		});
	        		AlertDialog dialog = builder.create();
	        		dialog.show();
				} else {
					consumed = false;
				}
				return consumed;
        	}
        });
        
     // Click listener for the leagues list view.
        listViewLeagues.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {                
                // The leaderboard gets only the league id, under the SHOWLEAGUEID extra, not the
                // League object.
                League league = (League) parent.getItemAtPosition(position);
                
                // Open leaderboard with this league ID
    			Intent i = new Intent(LeaguesActivity.this, LeaderboardPagerActivity.class);
    			// Send ID to leaderboard
    			i.putExtra("SHOWLEAGUEID", league.id);
    			startActivity(i);                    
            }
        });

		// Shows whatever leagues are already cached, then refreshes from the server in the
		// background. fetchLeagues calls populateLeagues again once the reply is parsed.
		populateLeagues();
		
		// Fetch all the leagues this user is in
		fetchLeagues(Data.getInstance().getUser(this).uid);
	}
	
	/**
	 * Builds a fresh LeagueAdapter over the tournament's league list on every call. When the
	 * tournament has no list (null), the list view keeps its current adapter, or none on the first
	 * run.
	 */
	private void populateLeagues() {
		List<League> leagues = Data.getInstance().getTournament(this).getLeagues();
		
		if(leagues != null) {
			// Sort leagues
			Collections.sort(leagues);
			
			// Setup the adapter
			leagueAdapter = new LeagueAdapter(this, R.layout.listview_league_row, leagues);
			listViewLeagues.setAdapter(leagueAdapter);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.leagues_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		
		// action_new opens the create dialog and action_search the join dialog. Any other item
		// goes to the base class, and its result is returned.
		switch (item.getItemId()) {
	    case R.id.action_new:
	    	openCreateLeague();
	        break;
	    case R.id.action_search:
	    	openJoinLeague();
	    	break;
	    default:
	    	consumed = super.onOptionsItemSelected(item);
	        break;
		}
		
		return consumed;
	}
	
	/**
	 * Dialog with name and password fields. On Create it calls createAndJoinWS only if the name is
	 * non-empty; otherwise it toasts filloutName and sends nothing. An empty password is sent as
	 * is.
	 */
	private void openCreateLeague() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.createLeague));
		
		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vGroup = layoutInflater.inflate(R.layout.dialog_league_create, null);
		alertDialogBuilder.setView(vGroup);
		
		final EditText editName = (EditText) vGroup.findViewById(R.id.editName);
		final EditText editPassword = (EditText) vGroup.findViewById(R.id.editPassword);
		
		alertDialogBuilder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String name = editName.getText().toString();
				String password = editPassword.getText().toString();
				String uid = Data.getInstance().getUser(LeaguesActivity.this).uid;
				
				if(!name.equals("")) {
					createAndJoinWS(uid, name, password);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.filloutName), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		  });

		  alertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog,int id) {
		        dialog.cancel();
		      }
		  });
		
		alertDialogBuilder.show();
	}
	
	/**
	 * Same dialog shape as openCreateLeague, but the positive button calls joinWS with the typed
	 * name and password.
	 */
	private void openJoinLeague() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.joinLeague));
		
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vGroup = layoutInflater.inflate(R.layout.dialog_league_join, null);
		alertDialogBuilder.setView(vGroup);
		
		final EditText editName = (EditText) vGroup.findViewById(R.id.editName);
		final EditText editPassword = (EditText) vGroup.findViewById(R.id.editPassword);
		
		alertDialogBuilder.setPositiveButton(getString(R.string.join), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String name = editName.getText().toString();
				String password = editPassword.getText().toString();
				String uid = Data.getInstance().getUser(LeaguesActivity.this).uid;
				
				if(!name.equals("")) {
					joinWS(uid, name, password);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.filloutName), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		  });

		  alertDialogBuilder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog,int id) {
		        dialog.cancel();
		      }
		  });
		
		alertDialogBuilder.show();
	}
	
	/**
	 * Sends the create request on a background thread. A reply whose success field parses to a
	 * nonzero integer, e.g. "1", toasts createdLeague and refetches the leagues. A "0" goes to the
	 * error-message branch. A null reply, a missing field or a non-numeric value throws into the
	 * catch and shows the generic unableLeague toast.
	 */
	public void createAndJoinWS(final String UID, final String name, final String password) {
		// Create progressDialog
		showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));

		new Thread() {
			@Override 
			public void run() {
				UserFunctions userFunction = new UserFunctions();
				final JSONObject json = userFunction.createLeague(UID, name, password);
				
				try {
					// Check response
					if (json.getString("success") != null &&
							Integer.parseInt(json.getString("success")) != 0) {
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.createdLeague), Toast.LENGTH_LONG);
				            	 toast.show();
				            	 fetchLeagues(Data.getInstance().getUser(LeaguesActivity.this).uid);
				             }
						});
					}
					else {
						runOnUiThread(new Runnable() {
				             public void run() {
								 // Defaults to empty, so a reply without error_msg falls through
								 // to the generic failure toast.
								 String error_msg = "";
				            	 try {
				            		error_msg = json.getString("error_msg");
								} catch (JSONException e) {
									
								}

								// League already exists
								if(error_msg.equals("Unable to create league: League already exists".trim())) {
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.leagueExists), Toast.LENGTH_LONG);
									toast.show();
								} else {
									// Overall failure
									Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unableLeague), Toast.LENGTH_LONG);
									toast.show();
								}
				             }
						});
					}
				} catch (Exception e) {
					// Connection error or something like that
					// Error parsing JSON
					Log.e("LeaguesActivity", String.valueOf(e.getMessage()));
					runOnUiThread(new Runnable() {
			             public void run() {
			            	 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unableLeague), Toast.LENGTH_LONG);
			            	 toast.show();
			             }
			         });
					// The return inside catch still runs the finally block, so the progress dialog
					// is dismissed on every path.
					return;
				} finally {
					// Dismiss progressDialog
					dismissProgressDialog();
				}
			}
		}.start();
	}
	
	/**
	 * Same reply rules as createAndJoinWS. A nonzero success refetches the leagues with no toast;
	 * a zero success, a bad reply or a thrown exception shows unableLeague.
	 */
	public void joinWS(final String UID, final String name, final String password) {
		// Create progressDialog
		showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));

		new Thread() {
			@Override 
			public void run() {
				UserFunctions userFunction = new UserFunctions();
				final JSONObject json = userFunction.joinLeague(UID, name, password);
				
				try {
					// Check response
					if (json.getString("success") != null &&
							Integer.parseInt(json.getString("success")) != 0) {
						// Fetch
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 fetchLeagues(Data.getInstance().getUser(LeaguesActivity.this).uid);
				             }
				         });
					}
					else {
						// Show error
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unableLeague), Toast.LENGTH_LONG);
				            	 toast.show();
				             }
				         });
					}
				} catch (Exception e) {
					// Connection error or something like that
					// Error parsing JSON
					Log.e("LeaguesActivity", String.valueOf(e.getMessage()));
					runOnUiThread(new Runnable() {
			             public void run() {
			            	 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unableLeague), Toast.LENGTH_LONG);
			            	 toast.show();
			             }
			         });
					return;
				} finally {
					// Dismiss progressDialog
					dismissProgressDialog();
				}
			}
		}.start();
	}

	/**
	 * Same reply rules as joinWS, except that a thrown exception is only logged, with no toast.
	 * This method posts the progress-dialog dismissal to the UI thread, unlike the other requests.
	 */
	public void leaveLeagueWS(final String UID, final int leagueID) {
		// Create progressDialog
		showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));

		new Thread() {
			@Override 
			public void run() {
				UserFunctions userFunction = new UserFunctions();
				final JSONObject json = userFunction.leaveLeague(UID, leagueID);
				
				try {
					// Check response
					if (json.getString("success") != null &&
							Integer.parseInt(json.getString("success")) != 0) {
						// Fetch
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 fetchLeagues(Data.getInstance().getUser(LeaguesActivity.this).uid);
				             }
				         });
					}
					else {
						// Show error
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unableLeague), Toast.LENGTH_LONG);
				            	 toast.show();
				             }
				         });
					}
				} catch (Exception e) {
					// Connection error or something like that
					// Error parsing JSON
					Log.e("LeaguesActivity", String.valueOf(e.getMessage()));
					return;
				} finally {
					// Dismiss progressDialog
					runOnUiThread(new Runnable() {
			             public void run() {
			            	 dismissProgressDialog();
			             }
			         });
				}
			}
		}.start();
	}
	

	/**
	 * Replaces the cached leagues with the server's. The reply must be an object keyed by league
	 * id, each value holding isAdmin, members and name. For example,
	 * {"12":{"isAdmin":0,"members":5,"name":"Cup"}} yields League 12 named Cup with 5 members. A
	 * null reply toasts unablefetch and leaves the cache untouched.
	 */
	public void fetchLeagues(final String UID) {
		// Create progressDialog
		showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));

		new Thread() {
			@Override 
			public void run() {
				UserFunctions userFunction = new UserFunctions();
				JSONObject json = userFunction.getLeagues(UID);
				
				try {
					if (json != null) {
						League league = null;
						// The cache is cleared before parsing. If an entry fails midway, the cache
						// keeps only the leagues added before it, and populateLeagues is not
						// called.
						Data.getInstance().getTournament(LeaguesActivity.this).removeLeagues();
						
						Iterator<?> iterator = json.keys();
						while( iterator.hasNext() ){
						    String id = (String) iterator.next();
						    JSONObject jsonUser = json.getJSONObject(id);

						    boolean leavable = true;
						    if (jsonUser.getInt("isAdmin") == 1) {
						    }
						    
						    int members = jsonUser.getInt("members");
						    String name = jsonUser.getString("name");
						    
						    // Create league
						    league = new League(Integer.parseInt(id), name, leavable, "", members);
						    
						    // Add league
						    Data.getInstance().getTournament(LeaguesActivity.this).addLeague(league);
						}
						
						// Populate leagues
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 populateLeagues();
				             }
				         });
					} else {
						// Show error
						runOnUiThread(new Runnable() {
				             public void run() {
				            	 Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.unablefetch), Toast.LENGTH_LONG);
				            	 toast.show();
				             }
				         });
					}
				} catch (Exception e) {
					// Connection error or something like that
					// Error parsing JSON
					Log.e("LeaguesActivity", e.getMessage().toString());
					return;
				} finally {
					// Dismiss progressDialog
					dismissProgressDialog();
				}
			}
		}.start();
	}
	
	/**
	 * Holds the activity only through a WeakReference, so a pending message does not keep a
	 * destroyed activity reachable. A message that arrives after the activity is collected is
	 * ignored.
	 */
	static class LeaveLeagueHandler extends Handler {
	    private final WeakReference<LeaguesActivity> activity; 
	    LeaveLeagueHandler(LeaguesActivity activity) { 
	      this.activity = new WeakReference<LeaguesActivity>(activity); 
	    } 
	    
	    @Override
	    public void handleMessage(Message msg) {
	    	LeaguesActivity activity = this.activity.get();
			if (activity != null) {
	    		// Only message code 0 acts. The league is taken from the adapter currently set, at
	    		// itemPos, and leaveLeagueWS is started for the stored user.
	    		if (msg.what == 0) {
	    			League league = (League) activity.listViewLeagues.getAdapter().getItem(activity.itemPos);
	        		String UID =  Data.getInstance().getUser(activity).uid;
	 				
	    			activity.leaveLeagueWS(UID, league.id);
	    		}
			}
	    }
	}
}
