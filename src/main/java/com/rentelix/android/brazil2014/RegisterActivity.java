/*
 * Registers a new account from a screen with name, email and password fields. The email format is
 * checked on the UI thread first, then the request is sent from a background thread with the
 * password MD5-hashed. onCreate must look up the views in importAllAssets before
 * setOnClickListeners attaches the handler, because the handler reads those fields. A reply whose
 * KEY_SUCCESS field equals 1 becomes a User stored in the Data singleton, then LoginActivity
 * starts and this screen finishes. Error code 2 and every other failure show a toast through
 * runOnUiThread.
 */
package com.rentelix.android.brazil2014;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.User;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	
	public Button btnRegister;
	public EditText inputEmail;
	public EditText inputPassword;
	public EditText inputName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		// Order matters: setOnClickListeners dereferences btnRegister, which stays null until
		// importAllAssets has looked it up.
		importAllAssets();
		setOnClickListeners();
	}
	
    public void setOnClickListeners () {
    	btnRegister.setOnClickListener(getBtnRegisternOnClickListener());
    }
    
	public void importAllAssets() {
		inputEmail = (EditText) findViewById(R.id.emailText);
		inputPassword = (EditText) findViewById(R.id.passwordText);
		inputName = (EditText) findViewById(R.id.nameText);
		btnRegister = (Button) findViewById(R.id.btnRegister2);
	}
	
	/**
	 * Posts the generic failure toast through runOnUiThread so that the registration worker thread
	 * can call it as well.
	 */
	public void everythingWentWrong () {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Toast.makeText(getApplicationContext(), R.string.register_toast_failed, Toast.LENGTH_SHORT).show();
            }
        });
	}
	
	
	//ON CLICK LISTENERS
	public View.OnClickListener getBtnRegisternOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	String email = inputEmail.getText().toString();
	        	// isEmailValid is inherited; an invalid email stops here, with no progress dialog
	        	// and no network request.
	        	if (!isEmailValid(email)) {
	            	Toast.makeText(getApplicationContext(), R.string.register_toast_emailinvalid, Toast.LENGTH_SHORT).show();
	        	}
	        	else {
	        		showProgressDialog(getString(R.string.loading), getString(R.string.pleasewait));
	                // The network call runs off the UI thread, so every toast raised inside it is
	                // wrapped in runOnUiThread.
	                new Thread(){
	                    @Override
	                    public void run() {
	                    	try {
	                        	// The fields are read again inside the thread; this email shadows
	                        	// the outer local rather than reusing it.
	                        	String email = inputEmail.getText().toString();
	                        	String name = inputName.getText().toString();
	                        	String password = inputPassword.getText().toString();
	                        	// If any field is empty, no request is sent and the else branch
	                        	// below shows the fill-out toast.
	                        	if(!email.equals("") && !name.equals("")&& !password.equals("")){
	                        		String passwordHash = md5(password);
	                        		UserFunctions userFunction = new UserFunctions();
	                        		JSONObject json = userFunction.registerUser(name, email, passwordHash);
	                        		            			  
	                        		// A missing KEY_SUCCESS makes getString throw JSONException,
	                        		// which the catch block turns into the generic failure toast.
	                        		if (json.getString(KEY_SUCCESS) != null) {               		          
	                        			// The trim lets a padded " 1" count as success; any other
	                        			// value goes to the error-code branch.
	                        			if (json.getString(KEY_SUCCESS).trim().equals("1")){
	                        				String res = json.getString(KEY_SUCCESS);
	                        				
	                        				if (Integer.parseInt(res) == 1) { //SUCCESSFUL REGISTRATION
	                        					JSONObject jsonUser = json.getJSONObject("user");
	                        					
	                        					int id = jsonUser.getInt("id");
	                        					String uid = jsonUser.getString("uid");    
	                        					String email_ = jsonUser.getString("email");
	                        					String name_ = jsonUser.getString("name");
	                        					String modifiedDate = jsonUser.getString("modifiedDate");
	                        					// Only the integer 1 marks an admin; any other value
	                        					// gives false.
	                        					Boolean isAdmin = (jsonUser.getInt("isAdmin") == 1);
	                        					
	                        					User user = new User(id, email_, name_, modifiedDate, uid, isAdmin);
	                        					
	                        					Data.getInstance().setUser(user, RegisterActivity.this);
	                        					
	                        					Intent intent = new Intent(getApplicationContext(),
	                        							LoginActivity.class);
	                        					startActivity(intent);
	                        					
	                        					// finish removes this screen from the back stack, so
	                        					// pressing Back in LoginActivity does not return to
	                        					// registration.
	                        					finish();
	                        				}
	                        				else {
	                        					everythingWentWrong();
	                        				}
	                        			}
	                        			else {
	                        				// Error code 2 shows the name-taken toast; any other
	                        				// code shows the generic failure toast.
	                        				if ((json.getString(KEY_ERROR) != null) && (json.getInt(KEY_ERROR) == 2)) {
	                        					runOnUiThread(new Runnable() {
	    	                                        @Override
	    	                                        public void run() {
	    	                                        	Toast.makeText(getApplicationContext(), R.string.nameTaken, Toast.LENGTH_SHORT).show();
	    	                                        }
	    	                                    });
	                        				}
	                        				else {
	                        					everythingWentWrong();
	                        				}
	                        			}
	                        		}
	                        	}
	        					else {
	    	                        runOnUiThread(new Runnable() {
	    	                            @Override
	    	                            public void run() {
	    	                            	Toast.makeText(getApplicationContext(), R.string.register_toast_fillout, Toast.LENGTH_SHORT).show();    		               	                		
	    	                            }
	    	                        });
	        					}
	                        } catch (Exception e) {
	                            // String.valueOf turns a null exception message into the text
	                            // "null" for the log.
	                            Log.e("RegisterActivity", String.valueOf(e.getMessage()));
	                            everythingWentWrong();
	                        } finally {
	                            // The finally block dismisses the dialog after success, the
	                            // empty-field case and exceptions alike.
	                            dismissProgressDialog();
	                        }
	                    }
	                }.start();
	        	}
			}
		};
	}
}
