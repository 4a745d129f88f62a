package com.rentelix.android.brazil2014;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.TeamStanding;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import predictionserver.PredictionServer;

/** Starts the stand-in server, makes users on it through the app's UserFunctions, and waits. */
final class TestSupport {
	private static final AtomicInteger counter = new AtomicInteger();

	/** Starts the stand-in once and points the app at it, also after a test made it unreachable. */
	static void startServer() throws Exception {
		PredictionServer.startOnce();
		serverReachable(true);
	}

	/** Points the app at a port where nothing listens, as when the server can't be reached, or back. */
	static void serverReachable(boolean reachable) throws Exception {
		for (String name : new String[] { "loginURL", "registerURL" }) {
			Field url = UserFunctions.class.getDeclaredField(name);
			url.setAccessible(true);
			url.set(null, reachable ? System.getProperty("brazil2014.server") : "http://localhost:1/predict/api/");
		}
	}

	static String unique(String prefix) {
		return prefix + counter.incrementAndGet() + "x" + System.nanoTime();
	}

	/** Registers a user on the stand-in; the e-mail decides admin rights there. */
	static User register(String name, String email, String password) throws Exception {
		return toUser(new UserFunctions().registerUser(name, email, new BaseActivity().md5(password)).getJSONObject("user"));
	}

	private static User toUser(JSONObject user) throws Exception {
		return new User(user.getInt("id"), user.getString("email"), user.getString("name"),
				user.getString("modifiedDate"), user.getString("uid"), user.getInt("isAdmin") == 1);
	}

	/** The stand-in's admin (stub.admins), registered on first use. */
	static User admin() throws Exception {
		String hash = new BaseActivity().md5("admin");
		JSONObject json = new UserFunctions().registerUser("admin", "admin@example.com", hash);
		if (!"1".equals(json.getString("success")))
			json = new UserFunctions().loginUser("admin@example.com", hash);
		return toUser(json.getJSONObject("user"));
	}

	/** Makes the results of this tournament the stand-in's result set. */
	static void publishResults(Tournament results) throws Exception {
		if (!"1".equals(new UserFunctions().registerResults(admin().uid, results.getMatches()).getString("success")))
			throw new AssertionError("results refused");
	}

	/** Makes Brazil - Croatia (match 1) end home - away in the stand-in's result set. */
	static void publishBrazilCroatia(int home, int away) throws Exception {
		Tournament results = new Data().getTournament(context());
		results.addResult(1, new Result(results.getTeam(1), results.getTeam(2), home, away));
		publishResults(results);
	}

	/** Uploads Brazil - Croatia (match 1) predicted home - away as the user's predictions. */
	static void uploadBrazilCroatiaPrediction(String uid, int home, int away) {
		Tournament predicted = new Data().getTournament(context());
		predicted.addPrediction(1, new Result(predicted.getTeam(1), predicted.getTeam(2), home, away));
		new UserFunctions().registerPredictions(uid, predicted.getMatches());
	}

	/** A new player, stored as the app's logged-in user. */
	static User loggedInPlayer() throws Exception {
		String name = unique("player");
		User user = register(name, name + "@example.com", "secret");
		Data.getInstance().setUser(user, context());
		return user;
	}

	/** A fixed clock two days before the deadline, 2014-06-12 17:00 Sao Paulo time. */
	static void twoDaysBeforeDeadline() {
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2014, 6, 10, 17, 0, DateTimeZone.forID("America/Sao_Paulo")).getMillis());
	}

	/** The pager page whose first match belongs to the table with this name, or null. */
	static View page(Activity activity, String tableName) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListAdapter matches = matches(pager.getChildAt(i)).getAdapter();
			if (matches != null && ((Match) matches.getItem(0)).getGroup().name.equals(tableName))
				return pager.getChildAt(i);
		}
		return null;
	}

	static ListView matches(View root) {
		return (ListView) root.findViewById(R.id.listviewMatches);
	}

	static int position(ListView list, int matchId) {
		ListAdapter adapter = list.getAdapter();
		for (int p = 0; p < adapter.getCount(); p++)
			if (((Match) adapter.getItem(p)).id == matchId) return p;
		throw new AssertionError("no match " + matchId);
	}

	/** The text of a view in the match's row, as the list's adapter draws it. */
	static String row(ListView list, int matchId, int viewId) {
		View row = list.getAdapter().getView(position(list, matchId), null, list);
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	/** Taps the match's row; what it started for a result, or null. */
	static IntentForResult tap(Activity activity, ListView list, int matchId) {
		int p = position(list, matchId);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static PredictActivity openPredict(IntentForResult started) {
		return Robolectric.buildActivity(PredictActivity.class, started.intent).setup().get();
	}

	/** Enters a score in the PredictActivity that the tap started, and hands its answer back. */
	static void enterScore(Activity activity, IntentForResult started, int home, int away) {
		PredictActivity predict = openPredict(started);
		predict.numberPickerHome.setValue(home + 1);
		predict.numberPickerAway.setValue(away + 1);
		predict.btnPredict.performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(predict).getResultCode(), shadowOf(predict).getResultIntent());
	}

	/** The group table on a page: "name points goalsFor:goalsAgainst" from the top. */
	static List<String> table(View page) {
		ListAdapter standings = ((ListView) page.findViewById(R.id.listviewGroup)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int p = 1; p < standings.getCount(); p++) {
			TeamStanding standing = (TeamStanding) standings.getItem(p);
			names.add(standing.team.getName() + " " + standing.points + " " + standing.goalsFor + ":" + standing.goalsAgainst);
		}
		return names;
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds; false after the timeout. */
	static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for an alert dialog with this message and returns it. */
	static AlertDialog awaitAlert(final String message) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void await(BooleanSupplier condition) {
		if (!waitFor(condition, 10000)) throw new AssertionError("timed out");
	}
}
