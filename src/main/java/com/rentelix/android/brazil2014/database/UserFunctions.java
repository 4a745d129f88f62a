/*
 * Builds name/value parameter lists for each server operation and passes them, with one shared
 * endpoint, to a single JSONParser, returning its JSONObject to the caller as is. Every request
 * carries a "tag" naming the server function plus that function's own fields. Predictions and
 * results are first packed into one JSON string keyed by match id. Two methods instead work
 * locally through DatabaseHandler: one reports login state from the row count, the other clears
 * the tables. An instance holds no state beyond the parser, so its methods can be called in any
 * order.
 */
package com.rentelix.android.brazil2014.database;

import android.content.Context;
import android.util.Log;

import com.rentelix.android.brazil2014.JSONParser.JSONParser;
import com.rentelix.android.brazil2014.domain.Match;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFunctions {

    /**
     * Created once in the constructor and reused by every request method.
     */
    private JSONParser jsonParser;

    /**
     * Every request goes to this one endpoint; the "tag" parameter decides which server function
     * runs, so a new call only needs its own tag value. The brazil2014.server system property,
     * where set, points it at another server.
     */
    private static String loginURL = System.getProperty("brazil2014.server", "https://api.example/predict/api/");
    // Generic
    private static String registerURL = loginURL; 
    // func tags
    private static String login_tag = "login";
    private static String register_tag = "register";
    /**
     * Tags the server switches on; the other tags are written inline in their own methods.
     */
    private static String pred_tag = "registerPredictions";
    private static String results_tag = "fetchResults";

    // constructor
    public UserFunctions(){
        jsonParser = new JSONParser();
    }


    /**
     * function make Login Request
     * @param email
     * @param password
     * */
    public JSONObject loginUser(String email, String password){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Each field goes as a plain form parameter beside the tag; the reply is not checked here.
        params.add(new BasicNameValuePair("tag", login_tag));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        // Whatever JSONParser returns for this endpoint goes straight back to the caller.
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }

    public JSONObject leaveLeague(String uid, int leagueID){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "leaveLeague"));
        params.add(new BasicNameValuePair("uid", uid));
        // Concatenation turns the int into text, e.g. 7 becomes "7".
        params.add(new BasicNameValuePair("leagueID", ""+leagueID));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }
    
    public JSONObject getVersion(){
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
    	// No user data is needed, so only the tag is sent.
    	params.add(new BasicNameValuePair("tag", "getVersion"));
    	JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
    	return json;
    }

    /**
     * function make Register Request
     * @param name
     * @param email
     * @param password
     * */
    public JSONObject registerUser(String name, String email, String password){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", register_tag));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        // registerURL holds the same value as loginURL, so this reaches the same endpoint as every
        // other call.
        JSONObject json = jsonParser.getJSONFromUrl(registerURL, params);
        // return json
        return json;
    }

    /**
     * Function to push match predictions to the server
     * @param uid: User ID
     * @param ms: List of matches
     * */
    public JSONObject registerPredictions(String uid, List<Match> ms){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", pred_tag));
        params.add(new BasicNameValuePair("uid", uid));
        // Null input returns null before any request, so callers must handle null as well as a
        // server reply; the params built so far are discarded.
        if (ms == null || uid == null) return null;
        JSONObject jpred = new JSONObject();
        // Only matches whose prediction passes isValid are sent; an empty list, or one with no
        // valid predictions, still sends "{}".
        for (Match m : ms) {
            if (m.prediction != null && m.prediction.isValid()) {
                JSONObject jt = new JSONObject();
                try {
                    jt.put("id", m.id);
                    jt.put("teamHome", m.prediction.teamHome.getId());
                    jt.put("teamAway", m.prediction.teamAway.getId());
                    jt.put("goalsHome", m.prediction.goalsHome);
                    jt.put("goalsAway", m.prediction.goalsAway);
                    // Keyed by match id as text, so two entries with id 12 leave a single "12" key
                    // holding the later one.
                    jpred.put(m.id+"", jt);
                } catch (JSONException e) {
                    // A failed put drops just this match, because jpred.put is never reached; the
                    // loop goes on with the next match.
                    e.printStackTrace();
                }
            }
        }
        // The whole map travels as one string parameter, e.g.
        // {"12":{"id":12,"teamHome":..,"teamAway":..,"goalsHome":2,"goalsAway":1}}.
        params.add(new BasicNameValuePair("matches", jpred.toString()));
        Log.i(this.toString(), jpred.toString());
        JSONObject json = jsonParser.getJSONFromUrl(registerURL, params);
        // return json
        return json;
    }

    /**
     * Function to push real match results to the server
     * @param uid: User ID
     * @param ms: List of matches
     * */
    public JSONObject registerResults(String uid, List<Match> ms){
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "registerResults"));
        params.add(new BasicNameValuePair("uid", uid));
        // Same shape as registerPredictions, but it reads m.result and sends it under the
        // registerResults tag.
        if (ms == null || uid == null) return null;
        JSONObject jres = new JSONObject();
        for (Match m : ms) {
            if (m.result != null && m.result.isValid()) {
                JSONObject jt = new JSONObject();
                try {
                    jt.put("id", m.id);
                    jt.put("teamHome", m.result.teamHome.getId());
                    jt.put("teamAway", m.result.teamAway.getId());
                    jt.put("goalsHome", m.result.goalsHome);
                    jt.put("goalsAway", m.result.goalsAway);
                    jres.put(m.id+"", jt);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        params.add(new BasicNameValuePair("matches", jres.toString()));
        Log.i(this.toString(), jres.toString());
        JSONObject json = jsonParser.getJSONFromUrl(registerURL, params);
        // return json
        return json;
    }

    /**
     * Function to set the user logged in locally or not
     * */
    public boolean isUserLoggedIn(Context context){
        // Any stored row counts as a logged-in user; the row contents are not read.
        DatabaseHandler db = new DatabaseHandler(context);
        int count = db.getRowCount();
        if(count > 0){
            // user logged in
            return true;
        }else{
            // user not logged in
            return false;
        }
    }
    /**
     * Function to logout user
     * Resets the temporary data stored in SQLite Database
     * */
    public boolean logoutUser(Context context){
        DatabaseHandler db = new DatabaseHandler(context);
        // Nothing is sent to the server, and the method returns true whatever resetTables does.
        db.resetTables();
        return true;
    }

    public JSONObject getMatchResults() {
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Only the tag is sent, so the reply does not depend on which user asks.
        params.add(new BasicNameValuePair("tag", results_tag));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }

    public JSONObject getPredictions(String uid) {
        // Building Parameters
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "fetchPredictions"));
        params.add(new BasicNameValuePair("uid", uid));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }

    public JSONObject createLeague(String uid, String name, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // createLeague and joinLeague send the same three fields and differ only in the tag.
        params.add(new BasicNameValuePair("tag", "createLeague"));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("uid", uid));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }

    public JSONObject joinLeague(String uid, String name, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "joinLeague"));
        params.add(new BasicNameValuePair("name", name));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("uid", uid));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }

    public JSONObject getLeagues(String uid) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "fetchLeagues"));
        params.add(new BasicNameValuePair("uid", uid));
        JSONObject json = jsonParser.getJSONFromUrl(loginURL, params);
        // return json
        return json;
    }

    public JSONObject fetchLeaderboards(String uid) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", "fetchLeaderboards"));
        params.add(new BasicNameValuePair("uid",uid));
        // Uses registerURL, which is the same endpoint as loginURL.
        JSONObject json = jsonParser.getJSONFromUrl(registerURL, params);
        return json;
    }

}
