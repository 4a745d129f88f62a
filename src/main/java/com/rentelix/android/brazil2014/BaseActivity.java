/*
 * Shared base for the app's screens. It locks them to portrait and lazily caches preferences,
 * location and connectivity services for subclasses. It also offers dialog helpers whose Handler
 * callbacks report the pressed button as message 0 or 1, plus email checking and MD5 hashing. Four
 * sync methods show a progress dialog, call UserFunctions on a new thread, update the tournament
 * held by Data and send the caller's Handler 0 on success or 1 on failure, while a finally block
 * posts the dialog's dismissal back to the UI thread. Subclasses chain these calls by starting the
 * next sync from the Handler that receives 0.
 */
package com.rentelix.android.brazil2014;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	/**
	 * Log tag used by this class and by its subclasses.
	 */
	public static final String tag = "Brazil2014";
	/**
	 * Holds the last progress dialog shown; both show methods dismiss it before replacing it, so
	 * only one of them stays on screen.
	 */
	ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private LocationManager locManager;
	private ConnectivityManager connectivityManager;
	public static final double clientVersion = 1.6;
	
	private static final String EMAIL_PATTERN = 
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" 
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private Pattern pattern;
	private Matcher matcher;

	
	//JSON
		public static String KEY_SUCCESS = "success";
		public static String KEY_ERROR   = "error";
		public static String KEY_ERROR_MSG = "error_msg";

	
	/**
	 * Reads versionName from the package manager; if the lookup fails, the error is logged and
	 * "0.99" is returned instead.
	 */
	public String getClientVersion() {
		String result = "0.99";
	    PackageInfo packageInfo;
	    try {
	        packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        result = packageInfo.versionName;
	        
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e(this.toString(),e.toString());
	    }
	    return result;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass that calls super.onCreate is held in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Created on the first call and reused afterwards; the same lazy pattern backs the location
     * and connectivity getters below.
     */
    public SharedPreferences getPrefs() {
        if(prefs == null)
        	prefs = PreferenceManager.getDefaultSharedPreferences(this);
        	
        return prefs;
    }
    
    public LocationManager getLocationManager() {
        if(locManager == null)
        	locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        	
        return locManager;
    }
    
    public ConnectivityManager getConnectivityManager() {
        if(connectivityManager == null)
        	connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        	
        return connectivityManager;
    }

    /**
     * Handles only the about item, by opening AboutActivity; every other item goes to the
     * framework, so subclasses can pass unmatched items here through super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.action_about:
        		Intent i = new Intent(this, AboutActivity.class);
            	startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The context argument is not used; connectivity comes from the cached manager. The result is
     * true only when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager();
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    
    /**
     * Dismisses only a dialog that is currently showing; any exception from the dismissal is
     * logged rather than thrown.
     */
    public void dismissDialog(Dialog pDialog) {
        try {
            if(pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(BaseActivity.tag, e.getLocalizedMessage(),e);
        }
    }
    
    /**
     * Compares the last known GPS and network fixes and returns the newer one, or whichever one
     * exists, or null when neither provider has a fix. Equal timestamps favour GPS: times 5000 and
     * 5000 give the GPS fix. The context argument is not used.
     */
    public Location getLocation(Context context) {
    	Location networkLocation = null, gpsLocation = null, location = null;
    	gpsLocation = getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	networkLocation = getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    	            
        // Use the most recent of the 2 values
    	if (gpsLocation != null && networkLocation != null) {
        	if(gpsLocation.getTime() >= networkLocation.getTime()) {
        		Log.d(tag, "Chose GPS-location!");
        		location = gpsLocation;
        	}
        	else {
        		Log.d(tag, "Chose Network-location!");
        		location = networkLocation;
        	}
        } else if (gpsLocation != null) {
        	Log.d(tag, "Had to chose GPS-location!");
        	location = gpsLocation;
        } else if (networkLocation != null) {
        	Log.d(tag, "Had to chose Network-location!");
        	location = networkLocation;
        } else {
        	Log.e(tag, "GOT NO LOCATION!");
        }
        
        return location;
    }
    
    /**
     * Writes the hidden sHasPermanentMenuKey field of this context's ViewConfiguration by
     * reflection; if the field is absent or inaccessible, the exception is logged and the call has
     * no effect.
     */
    public void setHasPermanentMenuKey(boolean value) {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, value);
            }
        } catch (Exception ex) {
        	Log.d(tag, "setHasPermanentMenuKey, unable to set sHasPermanentMenuKey");
        }
    }
    
    /**
     * Walks the view tree depth first. It clears each background drawable's callback so the
     * drawable no longer refers to its view, then empties each group after its children are done.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
        	view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
        // its children are managed by its adapter.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();          
        }
    }
    
    /**
     * ProgressDialog.show with four arguments builds an indeterminate dialog that the user cannot
     * cancel.
     */
    public void showProgressDialog(String title, String text) {
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(this, title, text, true);
    }
    
    /**
     * Builds a spinner dialog whose cancelability is chosen by the caller.
     */
    public void showProgressDialog(String title, String text, Boolean cancelable) {
		dismissProgressDialog();
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(cancelable);
    	progressDialog.setTitle(title);
		progressDialog.setMessage(text);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
    }
    
    public void dismissProgressDialog() {
		// Does nothing when no dialog has been shown yet.
		if (progressDialog != null) progressDialog.dismiss();
    }
    
	/**
	 * One-button alert with no callback; pressing OK only closes it.
	 */
	public void showAlertDialog(String title, String message) {
		showAlertDialog(title, message, null);
	}

	/**
	 * Pressing OK sends message 0 to the handler when one is given. Closing the dialog with back
	 * or an outside touch sends nothing, because setCancelable(true) closes it without running the
	 * button listener.
	 */
	public void showAlertDialog(String title, String message, final Handler handler) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton(getString(R.string.OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (handler != null)
							handler.sendEmptyMessage(0);
					}
				});

		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
	

	/**
	 * The positive button sends 0 and the negative button sends 1. Cancelling the dialog sends
	 * nothing, so a handler waiting for a reply gets none in that case.
	 */
	public void showAlertDialog(String title, String message, String ok, String cancel,	final Handler handler) {
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton(ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (handler != null)
							handler.sendEmptyMessage(0);
					}
				});
		dlgAlert.setNegativeButton(cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (handler != null)
							handler.sendEmptyMessage(1);
					}
				});
		
		dlgAlert.setCancelable(true);
		dlgAlert.create().show();
	}
    
	/**
	 * Returns false when no network is connected, first showing a short no-connection toast if
	 * asked to.
	 */
	public Boolean hasConnection(Boolean toast) {

		if(!isNetworkAvailable(this)) {
			if(toast) Toast.makeText(BaseActivity.this, getString(R.string.no_connection) , Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
		
	}
	
	/**
	 * Uploads the current user's uid and all tournament matches. When the "success" value trims to
	 * "1", it clears the tournament's pending-predictions flag and sends 0; otherwise it sends 1.
	 */
	public void registerPredictions(final Handler handler) {
		showProgressDialog(getString(R.string.syncing), getString(R.string.pleasewait));
		hasConnection(true);

			new Thread() {
				public void run() {
					// A missing "success" key makes getString throw JSONException, which lands in
					// the catch and sends 1 like any other failure.
					try {
						UserFunctions userFunction = new UserFunctions();
						JSONObject json=userFunction.registerPredictions(Data.getInstance().getUser(BaseActivity.this).uid, Data.getInstance().getTournament(BaseActivity.this).getMatches());
						if(json.getString(KEY_SUCCESS) != null && json.getString(KEY_SUCCESS).trim().equals("1")) {
							Data.getInstance().getTournament(BaseActivity.this).hasNewPredictions(false);
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						Log.e(BaseActivity.tag, String.valueOf(e.getMessage()));
						handler.sendEmptyMessage(1);
					} finally {
						// The dialog belongs to the UI thread, so its dismissal is posted there;
						// the finally block makes this happen after both success and failure.
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					        	dismissProgressDialog();
					        }
					    });
					}
				}
			}.start();
	}
	
	/**
	 * Downloads all match results, replaces the tournament's results with them, saves the
	 * tournament locally and sends 0.
	 */
	public void fetchResults(final Handler handler) {
		showProgressDialog(getString(R.string.pleasewait), getString(R.string.loading));
		hasConnection(true);

			new Thread() {
				public void run() {
					try {
						UserFunctions userFunction = new UserFunctions();
						JSONObject json=userFunction.getMatchResults();
						if(json.getString(KEY_SUCCESS) != null && json.getString(KEY_SUCCESS).trim().equals("1")) {
						        // The "results" object is keyed by match id, and each value
						        // carries team ids and goals. For example, "12" with teamHome 3,
						        // teamAway 7, goalsHome 2 and goalsAway 1 becomes a 2-1 result for
						        // match 12 between teams 3 and 7.
						        JSONObject json_results = json.getJSONObject("results");
								Iterator<String> it = json_results.keys();
								
								// Existing results are cleared first, so a match missing from the
								// server's answer ends up with no result.
								Data.getInstance().getTournament(BaseActivity.this).removeResults();								
								while (it.hasNext()) {
									String key = it.next();
									JSONObject jsonResult = json_results.getJSONObject(key);
									int teamHome = jsonResult.getInt("teamHome");
									int teamAway = jsonResult.getInt("teamAway");
									int goalsHome = jsonResult.getInt("goalsHome");
									int goalsAway = jsonResult.getInt("goalsAway");					
									// A key that is not a number throws NumberFormatException,
									// which is caught and reported as 1.
									int matchID = Integer.parseInt(key);

									Tournament tm = Data.getInstance().getTournament(BaseActivity.this);
									Result result = new Result(tm.getTeam(teamHome), tm.getTeam(teamAway), goalsHome, goalsAway);
									tm.addResult(matchID, result);
									Data.getInstance().getTournament(BaseActivity.this).hasNewResults(false);
								}
								Controller.saveTournamentLocally(Data.getInstance().getTournament(BaseActivity.this), BaseActivity.this);
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						Log.e(BaseActivity.tag, e.getMessage().toString());
						handler.sendEmptyMessage(1);
					} finally {
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					        	dismissProgressDialog();
					        }
					    });
					}
				}
			}.start();
	}
	
	/**
	 * Mirrors registerPredictions for results: it uploads the matches with the user's uid and
	 * clears the pending-results flag when the server answers success.
	 */
	public void registerResults(final Handler handler) {
		showProgressDialog(getString(R.string.syncing), getString(R.string.pleasewait));
		hasConnection(true);

			new Thread() {
				public void run() {
					try {
						UserFunctions userFunction = new UserFunctions();
						JSONObject json=userFunction.registerResults(Data.getInstance().getUser(BaseActivity.this).uid, Data.getInstance().getTournament(BaseActivity.this).getMatches());
						if(json.getString(KEY_SUCCESS) != null && json.getString(KEY_SUCCESS).trim().equals("1")) {
							Data.getInstance().getTournament(BaseActivity.this).hasNewResults(false);
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(1);
						}
					} catch (Exception e) {
						Log.e(BaseActivity.tag, String.valueOf(e.getMessage()));
						handler.sendEmptyMessage(1);
					} finally {
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					        	dismissProgressDialog();
					        }
					    });
					}
				}
			}.start();
	}
	
	/**
	 * Fetches the user's predictions on the worker thread and applies them on the UI thread,
	 * whereas fetchResults edits the tournament on the worker thread.
	 */
	public void fetchPredictions(final Handler handler) {
		showProgressDialog(getString(R.string.syncing), getString(R.string.pleasewait));
		hasConnection(true);

			new Thread() {
				public void run() {
					try {
						UserFunctions userFunction = new UserFunctions();
						final String UID = Data.getInstance().getUser(BaseActivity.this).uid;
						final JSONObject json=userFunction.getPredictions(UID);
						final Tournament tournament = Data.getInstance().getTournament(BaseActivity.this);
										 
					    // Apply the fetched predictions on the UI thread
					    BaseActivity.this.runOnUiThread(new Runnable() {
					        public void run() {
	
					        	Iterator<String> it;
								try {
									it = json.keys();
						            // An empty reply counts as failure and sends 1 without
						            // touching the tournament.
						            if(it.hasNext()) {
						            	while (it.hasNext()) {
						            		
						            		String key = it.next();
									    	JSONObject jsonResult = json.getJSONObject(key);
									    	int teamHome = jsonResult.getInt("teamHome");
									    	int teamAway = jsonResult.getInt("teamAway");
									    	int goalsHome = jsonResult.getInt("goalsHome");
									    	int goalsAway = jsonResult.getInt("goalsAway");					
									    	// The key is parsed as the match id, as in
									    	// fetchResults. Each prediction is added without first
									    	// clearing the existing ones.
									    	int matchID = Integer.parseInt(key);

			
											Result result = new Result(tournament.getTeam(teamHome), tournament.getTeam(teamAway), goalsHome, goalsAway);
											tournament.addPrediction(matchID, result);
											tournament.hasNewPredictions(false);
						            	}
						            	Controller.saveTournamentLocally(Data.getInstance().getTournament(BaseActivity.this), BaseActivity.this);
										handler.sendEmptyMessage(0);
						            } else {    
										handler.sendEmptyMessage(1);
						            }
								} catch (Exception e1) {
									handler.sendEmptyMessage(1);
								} 
					        }
					    });
					} catch (Exception e) {
						Log.e(BaseActivity.tag, e.getMessage().toString());
						handler.sendEmptyMessage(1);
					} finally {
						// Both runnables are posted from the same worker thread, so the
						// predictions are applied before the dialog is dismissed.
						runOnUiThread(new Runnable() {
					        @Override
					        public void run() {
					        	dismissProgressDialog();
					        }
					    });
					}
				}
			}.start();
	}
	
	/**
	 * Returns null for null input. Otherwise it hashes the string's bytes in the platform default
	 * charset and renders the digest as lowercase hex. If MD5 is unavailable, the stack trace is
	 * printed and null is returned.
	 */
	public String md5(String s) {
	    MessageDigest digest;
	    String hash = null;
		if(s==null) return null;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        hash = new BigInteger(1, digest.digest()).toString( 16 );
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return hash;
	}
	
	/**
	 * Compiles EMAIL_PATTERN on each call and stores the pattern and matcher in fields; matches
	 * requires the whole string to fit, not just a part of it.
	 */
	public boolean isEmailValid(String email) {
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		Log.i("Email", email+" is valid: "+matcher.matches());
		return matcher.matches();
	}
}
