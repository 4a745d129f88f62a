/*
 * Static helpers that translate country names, find flag drawables, label a match's tournament
 * stage and store the Tournament in app-private storage. Translations load lazily into a static
 * map shared by all callers. The first getCountryName call reads four raw CSV resources, and later
 * calls reuse the cached maps. Saving and loading use Java serialization of one file.
 * loadTournamentFromDisk reads back what saveTournamentLocally last wrote, and saveExistsOnDisk
 * can be checked first.
 */
package com.rentelix.android.brazil2014.domain;

import android.content.Context;
import android.util.Log;

import com.rentelix.android.brazil2014.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;

public class Controller {
	
	String tag;
	public Controller(String tag){
		this.tag = tag;
	
	}
	
	final static String encoding_ISO8859 = "ISO-8859-1";
	final static String encoding_UTF8 = "UTF-8";
	final static String filename_local_data = "tournament.data";
	/**
	 * Maps a language code to a map from ISO code to localized name; it stays null until
	 * LoadLanguages first runs.
	 */
	static HashMap<String, HashMap<String, String>> localLanguages = null;
	
	public static void LoadLanguages(Context ctx) {
		// The null check makes loading happen once per process; any language other than these four
		// falls back to the caller's name.
		if (localLanguages == null) {
			localLanguages = new HashMap<String, HashMap<String,String>>();
			
			if (!localLanguages.containsKey("de"))
				localLanguages.put("de", csv2map(R.raw.de, encoding_UTF8, ctx));
			
			if (!localLanguages.containsKey("es"))
				localLanguages.put("es", csv2map(R.raw.es, encoding_UTF8, ctx));

			if (!localLanguages.containsKey("ru"))
				localLanguages.put("ru", csv2map(R.raw.ru, encoding_UTF8, ctx));

			if (!localLanguages.containsKey("nb"))
				localLanguages.put("nb", csv2map(R.raw.nb, encoding_UTF8, ctx));
		}
	}
	
	// Reads a raw resource of "key;value" lines into a map
	private static HashMap<String, String> csv2map(int resid, String enc, Context ctx) {
		HashMap<String, String> out = new HashMap<String, String>();
		
		InputStream inputStream = null;
		BufferedReader reader = null;
		String line;  

		try {  
			inputStream = ctx.getResources().openRawResource(resid);
			reader = new BufferedReader(new InputStreamReader(inputStream, enc));
			while((line = reader.readLine()) != null) {  
			    // A line must split into exactly two fields. "a;b;c" is skipped, and so is "KEY;",
			    // because split drops the trailing empty field. A repeated key keeps its last
			    // value.
			    String[] rowData = line.split(";");
			    if (rowData.length == 2) {
				    String key = rowData[0].trim();
				    String val = rowData[1].trim();
				    out.put(key, val);
			    }
			}  
		} catch (IOException e) {  
		    // On a read error the map keeps the lines read so far, and that partial map is what
		    // gets cached.
		    Log.e("csv2map", e.getLocalizedMessage(), e);
		} finally {  
		    try {  
		        if (reader != null) reader.close();
		        if (inputStream != null) inputStream.close();
		    } catch (IOException e) {  
		        Log.e("csv2map", e.getLocalizedMessage(), e);
		    }  
		}
		
		return out;
	}
	
	public static String getCountryName(Team team, Context ctx) {
		return getCountryName(team.getIso(), team.getName(), ctx);
	}
	
	public static String getCountryName(String iso, String name, Context ctx) {
		// Only the language part of the device locale is used, e.g. "de" from German (Germany).
		String lang = Locale.getDefault().getLanguage();
		return getCountryName(iso, lang, name, ctx);
	}
	
	public static String getCountryName(String iso, String lang, String name, Context ctx) {
		LoadLanguages(ctx);
		// Falls back to the given name when either the language or the ISO key is missing.
		if (localLanguages.containsKey(lang)) {
			if (localLanguages.get(lang).containsKey(iso)) {
				return localLanguages.get(lang).get(iso);
			}
		}
		return name;
	}
	
	public static int calculateFlagRes(Team team, Context ctx) {
		
		// Locale.ENGLISH keeps lowercasing independent of the device locale, so a Turkish locale
		// cannot turn "I" into a dotless i. getIdentifier returns 0 when no drawable has that
		// name.
		return ctx.getResources().getIdentifier("drawable/" + team.getIso().toLowerCase(Locale.ENGLISH), "drawable", ctx.getPackageName());
	}

	public static String getMatchLevelDescription(Match m, Context ctx){
		// Stays empty when the match has no group or its level is none of the ones tested.
		String level = "";
		Table tb = m.getGroup();
		if (tb != null)
		{
			if (tb.level == Table.Level.GROUP32)
				level = ctx.getString(R.string.group)+ " " +tb.name;
			else if (tb.level == Table.Level.FINAL16)
				level = ctx.getString(R.string.roundof)+" 16";
			else if (tb.level == Table.Level.QUARTERFINAL)
				level = ctx.getString(R.string.quarterfinal);
			else if (tb.level == Table.Level.SEMIFINAL)
				level = ctx.getString(R.string.semifinal);
			else if (tb.level == Table.Level.BRONZEFINAL)
				level = ctx.getString(R.string.bronzefinal);
			else if (tb.level == Table.Level.FINAL)
				level = ctx.getString(R.string.final_);
		}
		return level;
	}
	
	
	public static boolean saveTournamentLocally(Tournament tournament, Context ctx){
		boolean success = false;
		try {  
            // MODE_PRIVATE replaces any earlier save. A non-serializable object in the graph
            // throws an IOException subclass, which lands in the catch and returns false.
            FileOutputStream fos = ctx.openFileOutput(filename_local_data, Context.MODE_PRIVATE);  
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));  
            oos.writeObject(tournament);  
            oos.flush();  
            oos.close();  
            fos.flush();  
            fos.close();
            success = true;
		} catch (IOException e) {
			Log.e("Serialization Write Error : ", "Unable to save object to disk!", e);
		}  
        // False means the write failed, and the file may hold partial data.
        return success;
	}
	
	public static boolean saveExistsOnDisk(Context ctx){
		File f = ctx.getFileStreamPath(filename_local_data);
		// Checks only that the file is present; a present file can still fail to load.
		if (f == null) return false; else	
		    return f.exists();
	}

	public static Tournament loadTournamentFromDisk(Context ctx){
		Tournament t = null;
        try
        {
            FileInputStream fis = ctx.openFileInput(filename_local_data);
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
            // The cast assumes the file holds a Tournament; a ClassCastException is caught below
            // like any other failure.
            t = (Tournament) ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception ex){
        	// Any failure, such as a missing file, a changed class or the wrong type, ends here
        	// and yields null.
        	Log.e("Serialization Read Error : ", ex.getMessage(), ex);  
        }
        
        return t;
	}
	
}
