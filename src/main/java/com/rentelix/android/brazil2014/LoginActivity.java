/*
 * Login screen. On start it checks in the background for a different app version; if a user is
 * already stored in Data, it jumps to MenuActivity and closes. Otherwise it wires the login and
 * register buttons. Login sends the email and the md5 of the password from a worker thread. On
 * success it stores the User in Data, loads that user's predictions into the tournament on the
 * same thread, then opens MenuActivity and finishes. getVersion and fetchPredictions block on the
 * network and are called only from worker threads here.
 */
package com.rentelix.android.brazil2014;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;
import com.rentelix.android.brazil2014.domain.Version;

import java.util.Iterator;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	// Strings
	private static String KEY_SUCCESS = "success";
	
	private final String TAG = "LoginActivity";
	private ProgressDialog pd;
	public EditText inputEmail;
	public EditText inputPassword;
	public Button btnLogin;
	public Button btnRegister;
	public TextView loginErrorMsg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// Check if update exist by poking the server
		checkLatestVersion();
		
		User localUser = Data.getInstance().getUser(this);
		
		// A stored user skips the form entirely. importAllAssets and setOnClickListeners are then
		// not called, so the input fields stay null.
		if (localUser != null) {
			Log.d("Brazil2014", "User exists locally, using this user!");
			Data.getInstance().setUser(localUser, this);
			Intent objIndent = new Intent(getApplicationContext(),MenuActivity.class);  
		    startActivity(objIndent);
		    // Close activity
		    finish();
		} else {
			// Import assets
			importAllAssets();
			// Set onClickListeners
			setOnClickListeners();
		}
	}

	/**
	 * When the server's version differs from clientVersion, toasts the server comment. If the
	 * server marks the version critical, it toasts and then ends the process after about three
	 * seconds with System.exit. A null reply or a matching version does nothing.
	 */
	public void checkLatestVersion() {
		new Thread() {
			
			// Declared as fields of the thread object, so the Runnables below can read values that
			// run assigns after they are declared.
			String wsComment = "";
			boolean critical = false;

			@Override 
			public void run() {
				Version latestVersion =  getVersion();
				
				if(latestVersion != null) {
					if(!latestVersion.isSameVersion(clientVersion)) {
						// Not same version!
						
						// Check if critical
						critical = latestVersion.alertCritical();
						wsComment = latestVersion.getComment();
						
						if(critical) {
							runOnUiThread(new Runnable() {
					             public void run() {
					            	 Toast toast = Toast.makeText(getApplicationContext(), "Critical (will exit): " + wsComment, Toast.LENGTH_SHORT);
					            	 toast.show();
					            	 
					            	 // Exit the app after a short delay
					            	 new Thread(new Runnable() {
					            		 public void run() { 
					            			 try { Thread.sleep(3000); } catch (Exception e) {} 
					            			 System.exit(0);
					            		 }
					            	 }).start();
					             }
					         });
						} else {
							runOnUiThread(new Runnable() {
					             public void run() {
					            	 Toast toast = Toast.makeText(getApplicationContext(), wsComment, Toast.LENGTH_SHORT);
					            	 toast.show();
					             }
					         });
						}
						
					}
				}	
			}
		}.start();
	}
	
	/**
	 * Blocking request. It expects the Version, Comment, ModifiedDate and isCritical fields, with
	 * isCritical 1 meaning critical and any other integer not. Any failure, including a null
	 * reply, is logged and returns null.
	 */
	public Version getVersion() {
		UserFunctions userFunction = new UserFunctions();
		JSONObject json = userFunction.getVersion();
		Version version;
		
		try {
			double iVersion = json.getDouble("Version");
			String iComment = json.getString("Comment");
			String iModifiedDate = json.getString("ModifiedDate");
			
			boolean iCritical;
			
			if(json.getInt("isCritical") == 1) {
				iCritical = true;
			} else {
				iCritical = false;
			}
			
			version = new Version(iVersion, iComment, iModifiedDate, iCritical);
		} catch (Exception e) {
			// Connection error or something like that
			// Error parsing JSON
			Log.e("LoginActivity", e.getMessage().toString());
			version = null;
		}
		
		return version;
	}
	
	public void importAllAssets() {
		// Import all views
		inputEmail = (EditText) findViewById(R.id.editEmail);
 		inputPassword = (EditText) findViewById(R.id.editPassword);
 		btnLogin = (Button) findViewById(R.id.btnLogin);
 		btnRegister = (Button) findViewById(R.id.btnRegister);
	}
	
	public void setOnClickListeners() {
		// Listen for login button click
		btnLogin.setOnClickListener(getBtnLoginOnClickListener());
		// Listen for register button click
		btnRegister.setOnClickListener(getBtnRegisternOnClickListener());
	}
	
	/**
	 * Starts a login only when the network is available and both fields are non-empty; otherwise
	 * it only logs.
	 */
	public void debug() {
 		if(isNetworkAvailable(getApplicationContext())){

 			Log.w("LoginActivity", "Network available: " + isNetworkAvailable(getApplicationContext()));

 			// Check if username and password is valid
 			if(!inputEmail.getText().toString().equals("") && !inputPassword.getText().toString().equals("")){
 				// Login
 				onBtnLoginClick();
 			}
 			else{
 				// Note that email or password has not been entered
 				Log.e("LoginActivity", "Missing username or password");
 			}
 		}
	}
	
	/**
	 * The fields are read inside the worker thread. Success needs the success field, trimmed, to
	 * equal "1": " 1" passes, while "0" or "2" shows the Login failed toast.
	 */
	public void onBtnLoginClick() {
		// Create progressDialog
		showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));
		
		new Thread() {
			@Override 
			public void run() {
				try {
					// Extract and hash password
					String email = inputEmail.getText().toString();
		 			String password = inputPassword.getText().toString(); 
		 			String passwordHash = md5(password);
					UserFunctions userFunction = new UserFunctions();
		 			JSONObject json = userFunction.loginUser(email, passwordHash);
					// check for login response
					if (json.getString(KEY_SUCCESS) != null) {
						String res = json.getString(KEY_SUCCESS); 
		 				if(res.trim().equals("1")){
		 					// user successfully logged in
		 					// Store user details in Data
		 					JSONObject jsonUser = json.getJSONObject("user");
		 					int id = jsonUser.getInt("id");
		 					String uid = jsonUser.getString("uid");
		 					String userEmail = jsonUser.getString("email");
		 					String name = jsonUser.getString("name");
		 					String modifiedDate = jsonUser.getString("modifiedDate");
		 					Boolean isAdmin = jsonUser.getInt("isAdmin") == 1;
		 					User user = new User(id, userEmail, name, modifiedDate, uid, isAdmin);
		 					Data.getInstance().setUser(user, LoginActivity.this);
		 					// Fetch predictions
		 					fetchPredictions();
		 					// Dismiss progressdialog
		 					dismissProgressDialog();
		 					// Launch Menu Activity
		 					Intent objIndent = new Intent(getApplicationContext(),MenuActivity.class);  
		 					startActivity(objIndent);  
		                             
		 					// Close activity
		 					finish();
		 				}else{
		 					// Error in login, show errormsg
		 					runOnUiThread(new Runnable() {
			                   public void run() {
			                	   dismissProgressDialog();
			                	   // Show toast
			                	   Toast toast = Toast.makeText(getApplicationContext(), "Login failed", Toast.LENGTH_SHORT);
			                	   toast.show();
			                   }
		 					});
		 				}
		 			}
				} catch (Exception e) {
					// No reply, or one without the success or user fields, fails the login too.
					Log.e("Brazil2014", String.valueOf(e.getMessage()));
					runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDialog();
							Toast.makeText(getApplicationContext(), "Login failed", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Needs a stored user. The reply is keyed by prediction id, each entry holding teamHome,
	 * teamAway, goalsHome and goalsAway, with the team ids resolved through tournament.getTeam. A
	 * failing entry stops the loop and keeps the predictions added before it. The failure is only
	 * logged.
	 */
	public void fetchPredictions() {
		try {
			UserFunctions userFunction = new UserFunctions();
			String UID = Data.getInstance().getUser(LoginActivity.this).uid;
			JSONObject json = userFunction.getPredictions(UID);
			
			Tournament tournament = Data.getInstance().getTournament(LoginActivity.this);
			
			Iterator<?> iterator = json.keys();
			while( iterator.hasNext() ){
			    String id = (String) iterator.next();
			    JSONObject result = json.getJSONObject(id);
			    
			    // Teams
			    int teamHome = result.getInt("teamHome");
			    int teamAway = result.getInt("teamAway");
			    
			    // Goals
			    int goalsHome = result.getInt("goalsHome");
			    int goalsAway = result.getInt("goalsAway");
			    
			    int predictionID = Integer.parseInt(id);
			    
			    // Get teams
			    Result predictionResult = new Result(tournament.getTeam(teamHome), tournament.getTeam(teamAway), goalsHome, goalsAway);
			    
			    // Save result
			    tournament.addPrediction(predictionID, predictionResult);
			    // Called with false after each added prediction, so this setting is the last one
			    // applied when loading ends.
			    tournament.hasNewPredictions(false);
			}
		} catch (Exception e) {
			// Connection error or something like that
			// Error parsing JSON
			Log.e("Brazil2014", e.getMessage().toString());
			return;
		}
	}
	 
	public View.OnClickListener getBtnLoginOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				onBtnLoginClick();
			}
		};
	}
	 
	public View.OnClickListener getBtnRegisternOnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(getApplicationContext(), RegisterActivity.class);
			    startActivity(i);
			}
		};
	}
	
	/**
	 * action_about calls showAbout; every item, including that one, is then passed to the base
	 * class, and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
	    case R.id.action_about:
	        showAbout();
	        break;
	    default:
	        break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void showAbout() {
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login_activity_actions, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
}
