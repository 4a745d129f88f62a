package com.rentelix.android.brazil2014;

import android.content.Context;

import com.rentelix.android.brazil2014.database.UserFunctions;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.User;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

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
		JSONObject user = new UserFunctions().registerUser(name, email, new BaseActivity().md5(password)).getJSONObject("user");
		return new User(user.getInt("id"), user.getString("email"), user.getString("name"),
				user.getString("modifiedDate"), user.getString("uid"), user.getInt("isAdmin") == 1);
	}

	/** A new player, stored as the app's logged-in user. */
	static User loggedInPlayer() throws Exception {
		String name = unique("player");
		User user = register(name, name + "@example.com", "secret");
		Data.getInstance().setUser(user, context());
		return user;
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
