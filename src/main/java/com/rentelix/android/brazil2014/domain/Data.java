/*
 * Holds one shared, lazily created object that caches the signed-in user and the tournament for
 * the whole process. The user is loaded from and saved to the default SharedPreferences under six
 * USER_* keys, with USER_ID's presence deciding whether a user exists at all. The tournament is
 * rebuilt from a hard-coded schedule of 24 tables, 32 teams and 64 matches. Saved predictions,
 * results and change flags from Controller's disk save are then copied onto it by match id. The
 * class can also recursively delete the app's data directory, except for "lib".
 */
package com.rentelix.android.brazil2014.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

public class Data {
	/**
	 * Created by getInstance on first use; removeInstance sets it back to null, so the next
	 * getInstance returns a new Data whose user and tournament are both null and must be reloaded.
	 */
	private static Data instance;

	/**
	 * Null until getTournament or initTournamentSetup runs; each initTournamentSetup call replaces
	 * it, dropping any predictions or results added to the previous object.
	 */
	private Tournament tournament;
	/**
	 * In-memory copy of the stored user; null means either not loaded yet or cleared by
	 * removeUser.
	 */
	private User user;

	public Data() {
	}
	/**
	 * Returns the same object on every call until removeInstance clears it.
	 */
	public static Data getInstance() {
		if (instance == null) {
			instance = new Data();
		}

		return instance;
	}

	/**
	 * Objects already obtained from getInstance keep working, but getInstance stops returning
	 * them.
	 */
	public static void removeInstance() {
		instance = null;
	}
	
	/**
	 * The same default preferences file that the user methods below read and write.
	 */
	public SharedPreferences getPrefs(Context context) {
    	return PreferenceManager.getDefaultSharedPreferences(context);
    }

	/**
	 * Returns the cached field without reading preferences, so it can be null even when a user is
	 * stored, unlike getUser(Context).
	 */
	protected User getUser() {
		return user;
	}

	/**
	 * Lazily loads the user the first time and caches it, so later calls return the same object
	 * and no longer see preference changes until removeUser clears the field. Only USER_ID decides
	 * whether a user exists; the other keys fall back to "" or false. For example, preferences
	 * holding only USER_ID=7 give User(7, "", "", "", "", false).
	 */
	public User getUser(Context context) {
		if (user == null) {
			
				SharedPreferences prefs = PreferenceManager.
						getDefaultSharedPreferences(context);
				
				if (prefs != null) {
				    if (prefs.contains("USER_ID")) {
				    
				    	int id = prefs.getInt("USER_ID", -1);
				    	String email = prefs.getString("USER_EMAIL", "");
				    	String name = prefs.getString("USER_NAME", "");
				    	String modifiedDate = prefs.getString("USER_MODIFIEDDATE", "");
				    	String uid = prefs.getString("USER_UID", "");
				    	Boolean isAdmin = prefs.getBoolean("USER_ISADMIN", false);
				        
				        user = new User(id, email, name, modifiedDate, uid, isAdmin);
				    } else {
				    	// Nothing is cached on this path, so the next call checks the preferences
				    	// again.
				    	return null;
				    }
				}
		
		}

		return user;
	}

	/**
	 * The field is set first so it is available immediately, then the same values are written to
	 * preferences for later processes.
	 */
	public void setUser(User user, Context context) {
		this.user = user;
		setUserLocally(user, context);
	}
	
	/**
	 * The keys written here must match the ones getUser reads; all six are put into one editor so
	 * they are saved together.
	 */
	protected void setUserLocally(User user, Context context) {
		SharedPreferences prefs = PreferenceManager.
				getDefaultSharedPreferences(context);
		
		SharedPreferences.Editor edit = prefs.edit();
        
        edit.putInt("USER_ID", user.id);
        edit.putString("USER_EMAIL", user.email);
        edit.putString("USER_NAME", user.name);
        edit.putString("USER_MODIFIEDDATE", user.modifiedDate);
        edit.putString("USER_UID", user.uid);
        edit.putBoolean("USER_ISADMIN", user.isAdmin);
        // commit writes synchronously, so a Data created afterwards in getUser reads the new
        // values.
        edit.commit();
	}
	
	/**
	 * Only USER_ID is removed; because getUser tests that key, the user then reads as absent even
	 * though the other USER_* values stay until the next setUserLocally overwrites them.
	 */
	public void removeUser(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (prefs.contains("USER_ID")) {
			prefs.edit().remove("USER_ID").commit();
		} 
		
		// Clearing the field is required because getUser returns a cached user without looking at
		// preferences.
		user = null;
	}
	
	/**
	 * Treats the parent of the cache directory as the app directory and deletes each child except
	 * one named "lib", recursing through subdirectories. The cached user and tournament fields are
	 * not touched here.
	 */
	public void wipeoutCache(Context context) {
		File cacheDir = context.getCacheDir();
		File appDir = new File(cacheDir.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				// keep the native libraries, delete everything else in the app directory
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
				}
			}
		}
	}
	
	/**
	 * Deletes depth-first: children are removed before their directory because File.delete fails
	 * on a non-empty directory. A plain file skips the loop and is deleted directly. The outcome
	 * of each delete is logged, not returned.
	 */
	public void deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
				deleteDir(new File(dir, child));
			}
		}
		
		Log.i("Deletedir", "deleted " + dir + ": " + dir.delete());
	}
	
	/**
	 * Returns the cached tournament if there is one; otherwise builds the fresh schedule and
	 * overlays whatever the disk save holds. When no save exists or loading returns null, the
	 * fresh schedule without predictions or results is cached and returned.
	 */
	public Tournament getTournament(Context context) {
		
		if (tournament != null) {
			return tournament;
		} else {
			// Must run before the overlay below, which writes into the field this sets.
			initTournamentSetup(context);

			if (Controller.saveExistsOnDisk(context)) {
				Tournament t = null;
			    Log.d("Brazil2014", "trying to read user data from disk...");
			       	 	
			    t = Controller.loadTournamentFromDisk(context);
			    
			    // copy saved predictions and results onto the fresh setup
			    if (t != null) {
			    	// Data is copied by match id into the fresh setup, so teams and kickoff times
			    	// come from the hard-coded schedule, not from the saved object. A prediction
			    	// or result that is null or fails isValid is skipped, leaving the fresh match
			    	// unchanged.
			    	for (Match m : t.getMatches()) {
						if (m.prediction != null && m.prediction.isValid() ) {
							tournament.addPrediction(m.id, m.prediction);
						}
						
						if (m.result != null && m.result.isValid()) {
							tournament.addResult(m.id, m.result);
						}
					}
			    	
			    	// Carrying these flags over keeps unsent changes marked as new after a
			    	// restart.
			    	tournament.hasNewPredictions(t.hasNewPredictions());
			    	tournament.hasNewResults(t.hasNewResults());
			    }
			   
			}
			
	        
			return tournament;
		}
	}

	/**
	 * Order matters: tables are added first because teams, matches and TeamLinks refer to them by
	 * id, and teams are added before the group matches because those look teams up with getTeam.
	 */
	public void initTournamentSetup(Context context) {
		tournament = new Tournament("World Cup 2014 Brazil");

		// Ids 1–8 are groups A–H. Ids 9–16 are the round of 16, 17–20 the quarterfinals, 21–22 the
		// semifinals, 23 the bronze final and 24 the final. Each knockout table's name is its id
		// plus 40, matching the one match it holds; for example, table 9 named "49" holds match
		// 49.
		tournament.addGroup(new Table(1, "A", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(2, "B", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(3, "C", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(4, "D", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(5, "E", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(6, "F", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(7, "G", Table.Type.GROUP, Table.Level.GROUP32) );
		tournament.addGroup(new Table(8, "H", Table.Type.GROUP, Table.Level.GROUP32) );


		tournament.addGroup(new Table(9, "49", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(10, "50", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(11, "51", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(12, "52", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(13, "53", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(14, "54", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(15, "55", Table.Type.KNOCKOUT, Table.Level.FINAL16));
		tournament.addGroup(new Table(16, "56", Table.Type.KNOCKOUT, Table.Level.FINAL16));


		tournament.addGroup(new Table(17, "57", Table.Type.KNOCKOUT, Table.Level.QUARTERFINAL));
		tournament.addGroup(new Table(18, "58", Table.Type.KNOCKOUT, Table.Level.QUARTERFINAL));
		tournament.addGroup(new Table(19, "59", Table.Type.KNOCKOUT, Table.Level.QUARTERFINAL));
		tournament.addGroup(new Table(20, "60", Table.Type.KNOCKOUT, Table.Level.QUARTERFINAL));

		tournament.addGroup(new Table(21, "61", Table.Type.KNOCKOUT, Table.Level.SEMIFINAL));
		tournament.addGroup(new Table(22, "62", Table.Type.KNOCKOUT, Table.Level.SEMIFINAL));

		tournament.addGroup(new Table(23, "63", Table.Type.KNOCKOUT, Table.Level.BRONZEFINAL));
		tournament.addGroup(new Table(24, "64", Table.Type.KNOCKOUT, Table.Level.FINAL));

		// The first argument is the table id. Team ids run four per group, so group g holds ids
		// 4g-3 to 4g; for example, group 3 (C) holds 9–12.
		tournament.addTeam(1, new Team(1, "Brazil", "BRA"));
		tournament.addTeam(1, new Team(2, "Croatia", "HRV"));
		tournament.addTeam(1, new Team(3, "Mexico", "MEX"));
		tournament.addTeam(1, new Team(4, "Cameroon", "CMR"));

		tournament.addTeam(2, new Team(5, "Spain", "ESP"));
		tournament.addTeam(2, new Team(6, "Netherlands", "NLD"));
		tournament.addTeam(2, new Team(7, "Chile", "CHL"));
		tournament.addTeam(2, new Team(8, "Australia", "AUS"));

		tournament.addTeam(3, new Team(9, "Colombia", "COL"));
		tournament.addTeam(3, new Team(10, "Greece", "GRC"));
		tournament.addTeam(3, new Team(11, "Côte d'Ivoire", "CIV"));
		tournament.addTeam(3, new Team(12, "Japan", "JPN"));

		tournament.addTeam(4, new Team(13, "Uruguay", "URY"));
		tournament.addTeam(4, new Team(14, "Costa Rica", "CRI"));
		tournament.addTeam(4, new Team(15, "England", "ENG"));
		tournament.addTeam(4, new Team(16, "Italy", "ITA"));

		tournament.addTeam(5, new Team(17, "Switzerland", "CHE"));
		tournament.addTeam(5, new Team(18, "Ecuador", "ECU"));
		tournament.addTeam(5, new Team(19, "France", "FRA"));
		tournament.addTeam(5, new Team(20, "Honduras", "HND"));


		tournament.addTeam(6, new Team( 21, "Argentina", "ARG"));
		tournament.addTeam(6, new Team( 22, "Bosnia and Herzegovina", "BIH"));
		tournament.addTeam(6, new Team( 23, "Iran", "IRN"));
		tournament.addTeam(6, new Team( 24, "Nigeria", "NGA"));

		tournament.addTeam(7, new Team(25, "Germany", "DEU"));
		tournament.addTeam(7, new Team(26, "Portugal", "PRT"));
		tournament.addTeam(7, new Team(27, "Ghana", "GHA"));
		tournament.addTeam(7, new Team(28, "USA", "USA"));

		tournament.addTeam(8, new Team(29, "Belgium", "BEL"));
		tournament.addTeam(8, new Team(30, "Algeria", "DZA"));
		tournament.addTeam(8, new Team(31, "Russia", "RUS"));
		tournament.addTeam(8, new Team(32, "Korea Republic", "KOR"));



		// Matches 1–48 are group games; the first argument must be the table both teams were added
		// to, e.g. match 6 goes to table 4 with teams 13 and 14. Match ids follow kickoff order
		// rather than group order, so match 8 (group 3) comes after matches 6 and 7 (group 4).
		// Kickoff times are strings in "yyyy-MM-dd HH:mm:ss" form.
		tournament.addMatch(1, 	new Match(1, "2014-06-12 17:00:00", tournament.getTeam(1), tournament.getTeam(2)));
		tournament.addMatch(1, 	new Match(2, "2014-06-13 13:00:00", tournament.getTeam(3), tournament.getTeam(4)));

		tournament.addMatch(2, 	new Match(3, "2014-06-13 16:00:00", tournament.getTeam(5), tournament.getTeam(6)));
		tournament.addMatch(2, 	new Match(4, "2014-06-13 19:00:00", tournament.getTeam(7), tournament.getTeam(8)));

		tournament.addMatch(3, 	new Match(5, "2014-06-14 13:00:00", tournament.getTeam(9), tournament.getTeam(10)));
		tournament.addMatch(4, 	new Match(6, "2014-06-14 16:00:00", tournament.getTeam(13), tournament.getTeam(14)));
		tournament.addMatch(4, 	new Match(7, "2014-06-14 19:00:00", tournament.getTeam(15), tournament.getTeam(16)));
		tournament.addMatch(3, 	new Match(8, "2014-06-14 22:00:00", tournament.getTeam(11), tournament.getTeam(12)));

		tournament.addMatch(5, 	new Match(9, "2014-06-15 13:00:00", tournament.getTeam(17), tournament.getTeam(18)));
		tournament.addMatch(5,	new Match(10, "2014-06-15 16:00:00", tournament.getTeam(19), tournament.getTeam(20)));
		tournament.addMatch(6,	new Match(11, "2014-06-15 19:00:00", tournament.getTeam(21), tournament.getTeam(22)));

		tournament.addMatch(7,	new Match(12, "2014-06-16 13:00:00", tournament.getTeam(25), tournament.getTeam(26)));
		tournament.addMatch(6,	new Match(13, "2014-06-16 16:00:00", tournament.getTeam(23), tournament.getTeam(24)));
		tournament.addMatch(7,	new Match(14, "2014-06-16 19:00:00", tournament.getTeam(27), tournament.getTeam(28)));

		tournament.addMatch(8,	new Match(15, "2014-06-17 13:00:00", tournament.getTeam(29), tournament.getTeam(30)));
		tournament.addMatch(1,	new Match( 16, "2014-06-17 16:00:00", tournament.getTeam(1), tournament.getTeam(3)));
		tournament.addMatch(8,	new Match(17, "2014-06-17 19:00:00", tournament.getTeam(31), tournament.getTeam(32)));

		tournament.addMatch(2,	new Match(18, "2014-06-18 13:00:00", tournament.getTeam(8), tournament.getTeam(6)));
		tournament.addMatch(2,	new Match(19, "2014-06-18 16:00:00", tournament.getTeam(5), tournament.getTeam(7)));
		tournament.addMatch(1,	new Match(20, "2014-06-18 19:00:00", tournament.getTeam(4), tournament.getTeam(2)));

		tournament.addMatch(3,	new Match(21, "2014-06-19 13:00:00", tournament.getTeam(9), tournament.getTeam(11)));
		tournament.addMatch(4,	new Match(22, "2014-06-19 16:00:00", tournament.getTeam(13), tournament.getTeam(15)));
		tournament.addMatch(3,	new Match(23, "2014-06-19 19:00:00", tournament.getTeam(12), tournament.getTeam(10)));

		tournament.addMatch(4,	new Match(24, "2014-06-20 13:00:00", tournament.getTeam(16), tournament.getTeam(14)));
		tournament.addMatch(5,	new Match(25, "2014-06-20 16:00:00", tournament.getTeam(17), tournament.getTeam(19)));
		tournament.addMatch(5,	new Match(26, "2014-06-20 19:00:00", tournament.getTeam(20), tournament.getTeam(18)));

		tournament.addMatch(6,	new Match(27, "2014-06-21 13:00:00", tournament.getTeam(21), tournament.getTeam(23)));
		tournament.addMatch(7,	new Match(28, "2014-06-21 16:00:00", tournament.getTeam(25), tournament.getTeam(27)));
		tournament.addMatch(6,	new Match(29, "2014-06-21 19:00:00", tournament.getTeam(24), tournament.getTeam(22)));

		tournament.addMatch(8,	new Match(30, "2014-06-22 13:00:00", tournament.getTeam(29), tournament.getTeam(31)));
		tournament.addMatch(8,	new Match(31, "2014-06-22 16:00:00", tournament.getTeam(32), tournament.getTeam(30)));
		tournament.addMatch(7,	new Match(32, "2014-06-22 19:00:00", tournament.getTeam(28), tournament.getTeam(26)));

		tournament.addMatch(2,	new Match(33, "2014-06-23 13:00:00", tournament.getTeam(6), tournament.getTeam(7)));
		tournament.addMatch(2,	new Match(34, "2014-06-23 13:00:00", tournament.getTeam(8), tournament.getTeam(5)));
		tournament.addMatch(1,	new Match(35, "2014-06-23 17:00:00", tournament.getTeam(4), tournament.getTeam(1)));
		tournament.addMatch(1,	new Match(36, "2014-06-23 17:00:00", tournament.getTeam(2), tournament.getTeam(3)));

		tournament.addMatch(4,	new Match(37, "2014-06-24 13:00:00", tournament.getTeam(16), tournament.getTeam(13)));
		tournament.addMatch(4,	new Match(38, "2014-06-24 13:00:00", tournament.getTeam(14), tournament.getTeam(15)));
		tournament.addMatch(3,	new Match(39, "2014-06-24 17:00:00", tournament.getTeam(12), tournament.getTeam(9)));
		tournament.addMatch(3,	new Match(40, "2014-06-24 17:00:00", tournament.getTeam(10), tournament.getTeam(11)));

		tournament.addMatch(6,	new Match(41, "2014-06-25 13:00:00", tournament.getTeam(24), tournament.getTeam(21)));
		tournament.addMatch(6,	new Match(42, "2014-06-25 13:00:00", tournament.getTeam(22), tournament.getTeam(23)));
		tournament.addMatch(5,	new Match(43, "2014-06-25 17:00:00", tournament.getTeam(20), tournament.getTeam(17)));
		tournament.addMatch(5,	new Match(44, "2014-06-25 17:00:00", tournament.getTeam(18), tournament.getTeam(19)));

		tournament.addMatch(7,	new Match(45, "2014-06-26 13:00:00", tournament.getTeam(26), tournament.getTeam(27)));
		tournament.addMatch(7,	new Match(46, "2014-06-26 13:00:00", tournament.getTeam(28), tournament.getTeam(25)));
		tournament.addMatch(8,	new Match(47, "2014-06-26 17:00:00", tournament.getTeam(32), tournament.getTeam(29)));
		tournament.addMatch(8,	new Match(48, "2014-06-26 17:00:00", tournament.getTeam(30), tournament.getTeam(31)));


		// From here on, each side is a TeamLink instead of a team: a running link id 1–32, a
		// source table, and the number 1 or 2. For example, match 49 takes 1 from group A (table
		// 1) and 2 from group B (table 2), while match 51 reverses this for the same groups.
		tournament.addMatch(9,	new Match(49, "2014-06-28 13:00:00", new TeamLink(1, tournament.getGroup(1), 1), new TeamLink(2, tournament.getGroup(2), 2)));
		tournament.addMatch(10,	new Match(50, "2014-06-28 17:00:00", new TeamLink(3, tournament.getGroup(3), 1), new TeamLink(4, tournament.getGroup(4), 2)));
		tournament.addMatch(11,	new Match(51, "2014-06-29 13:00:00", new TeamLink(5, tournament.getGroup(2), 1), new TeamLink(6, tournament.getGroup(1), 2)));
		tournament.addMatch(12,	new Match(52, "2014-06-29 17:00:00", new TeamLink(7, tournament.getGroup(4), 1), new TeamLink(8, tournament.getGroup(3), 2)));
		tournament.addMatch(13,	new Match(53, "2014-06-30 13:00:00", new TeamLink(9, tournament.getGroup(5), 1), new TeamLink(10, tournament.getGroup(6), 2)));
		tournament.addMatch(14,	new Match(54, "2014-06-30 17:00:00", new TeamLink(11, tournament.getGroup(7), 1), new TeamLink(12, tournament.getGroup(8), 2)));
		tournament.addMatch(15,	new Match(55, "2014-07-01 13:00:00", new TeamLink(13, tournament.getGroup(6), 1), new TeamLink(14, tournament.getGroup(5), 2)));
		tournament.addMatch(16,	new Match(56, "2014-07-01 17:00:00", new TeamLink(15, tournament.getGroup(8), 1), new TeamLink(16, tournament.getGroup(7), 2)));

		// The quarterfinals take 1 from two round-of-16 tables, and not in numeric order: match 58
		// uses tables 13 and 14 (matches 53 and 54), while match 57 uses tables 9 and 10. Match 58
		// also kicks off before 57.
		tournament.addMatch(17,	new Match(57, "2014-07-04 17:00:00", new TeamLink(17, tournament.getGroup(9), 1), new TeamLink(18, tournament.getGroup(10), 1)));
		tournament.addMatch(18,	new Match(58, "2014-07-04 13:00:00", new TeamLink(19, tournament.getGroup(13), 1), new TeamLink(20, tournament.getGroup(14), 1)));
		tournament.addMatch(19,	new Match(59, "2014-07-05 17:00:00", new TeamLink(21, tournament.getGroup(11), 1), new TeamLink(22, tournament.getGroup(12), 1)));
		tournament.addMatch(20,	new Match(60, "2014-07-05 13:00:00", new TeamLink(23, tournament.getGroup(15), 1), new TeamLink(24, tournament.getGroup(16), 1)));

		tournament.addMatch(21,	new Match(61, "2014-07-08 17:00:00", new TeamLink(25, tournament.getGroup(17), 1), new TeamLink(26, tournament.getGroup(18), 1)));
		tournament.addMatch(22,	new Match(62, "2014-07-09 17:00:00", new TeamLink(27, tournament.getGroup(19), 1), new TeamLink(28, tournament.getGroup(20), 1)));

		// Both finals draw on semifinal tables 21 and 22: the bronze final (table 23) takes number
		// 2 from each, and the final (table 24) takes number 1.
		tournament.addMatch(23,	new Match(63, "2014-07-12 17:00:00", new TeamLink( 29, tournament.getGroup(21), 2), new TeamLink(30, tournament.getGroup(22), 2)));
		tournament.addMatch(24,	new Match(64, "2014-07-13 16:00:00", new TeamLink( 31, tournament.getGroup(21), 1), new TeamLink(32, tournament.getGroup(22), 1)));

	}
}
