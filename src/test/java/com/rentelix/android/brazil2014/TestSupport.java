package com.rentelix.android.brazil2014;

import android.content.Context;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.rentelix.android.brazil2014.domain.User;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import predictionserver.PredictionServer;

/** Starts the stand-in server, makes users on it through the app's UserFunctions, and waits. */
final class TestSupport {
	private static final AtomicInteger counter = new AtomicInteger();

	static void startServer() throws Exception {
		PredictionServer.startOnce();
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

	static void await(BooleanSupplier condition) {
		if (!waitFor(condition, 10000)) throw new AssertionError("timed out");
	}
}
