/*
 * Stand-in for the app's prediction server, which can't be had here. A plain HTTP server on the
 * JDK's own com.sun.net.httpserver, with all state in memory: it takes the app's form POSTs, whose
 * "tag" field picks the function, and answers every request from what was sent to it before.
 * Scores are counted by the app's own Tournament. Settings, as system properties:
 *   stub.port            the port (default 18614; a first argument to main overrides it)
 *   stub.admins          comma-separated e-mails of the admins, read at start
 *   stub.version, stub.versionComment, stub.versionCritical   what getVersion answers (default 1.6)
 */
package predictionserver;

import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionServer {

	static class Account {
		int id;
		String uid, name, email, password, modifiedDate;
		boolean admin;
		JSONObject predictions = new JSONObject();
	}

	static class League {
		int id;
		String name, password, creatorUid;
		List<String> members = new ArrayList<String>();
	}

	private static boolean started;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<Integer, League> leagues = new LinkedHashMap<Integer, League>();
	private final Set<String> admins = new HashSet<String>();
	private JSONObject results = new JSONObject();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 18614);
		new PredictionServer().start(port);
		System.out.println("Prediction server stand-in on http://localhost:" + port + "/predict/api/");
	}

	/**
	 * Starts the stand-in once per JVM on the stub.port setting; a port already taken means one is
	 * running there.
	 */
	public static synchronized void startOnce() throws IOException {
		if (started) return;
		try {
			new PredictionServer().start(Integer.getInteger("stub.port", 18614));
		} catch (BindException e) {
			// already serving on this port
		}
		started = true;
	}

	public void start(int port) throws IOException {
		for (String email : System.getProperty("stub.admins", "").split(","))
			if (!email.trim().isEmpty()) admins.add(email.trim());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String reply;
		try {
			synchronized (this) {
				reply = answer(String.valueOf(params.get("tag")), params).toString();
			}
		} catch (JSONException e) {
			reply = "{\"success\":\"0\",\"error_msg\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject answer(String tag, Map<String, String> p) throws JSONException {
		Account account = accounts.get(p.get("uid"));
		switch (tag) {
		case "register":
			for (Account a : accounts.values())
				if (a.name.equals(p.get("name")) || a.email.equalsIgnoreCase(p.get("email")))
					return failure("User already exists").put("error", 2);
			Account created = new Account();
			created.id = accounts.size() + 1;
			created.uid = UUID.randomUUID().toString();
			created.name = p.get("name");
			created.email = p.get("email");
			created.password = p.get("password");
			created.modifiedDate = new Date().toString();
			created.admin = admins.contains(created.email);
			accounts.put(created.uid, created);
			return userReply(created);
		case "login":
			for (Account a : accounts.values())
				if (a.email.equalsIgnoreCase(p.get("email")) && a.password.equals(p.get("password")))
					return userReply(a);
			return failure("Incorrect email or password").put("error", 1);
		case "getVersion":
			return new JSONObject().put("Version", Double.parseDouble(System.getProperty("stub.version", "1.6")))
					.put("Comment", System.getProperty("stub.versionComment", ""))
					.put("ModifiedDate", "2014-06-01")
					.put("isCritical", Boolean.getBoolean("stub.versionCritical") ? 1 : 0);
		case "registerPredictions":
			if (account == null) return failure("Unknown user");
			account.predictions = new JSONObject(p.get("matches"));
			return success();
		case "fetchPredictions":
			return account == null ? new JSONObject() : account.predictions;
		case "registerResults":
			if (account == null || !account.admin) return failure("Only admins register results");
			results = new JSONObject(p.get("matches"));
			return success();
		case "fetchResults":
			return success().put("results", results);
		case "createLeague":
			if (account == null) return failure("Unknown user");
			if (findLeague(p.get("name")) != null) return failure("Unable to create league: League already exists");
			League league = new League();
			league.id = leagues.size() + 1;
			league.name = p.get("name");
			league.password = p.get("password");
			league.creatorUid = account.uid;
			league.members.add(account.uid);
			leagues.put(league.id, league);
			return success();
		case "joinLeague":
			League joined = findLeague(p.get("name"));
			if (account == null || joined == null || !joined.password.equals(p.get("password")))
				return failure("Unable to join league");
			if (!joined.members.contains(account.uid)) joined.members.add(account.uid);
			return success();
		case "leaveLeague":
			League left = leagues.get(Integer.valueOf(p.get("leagueID")));
			if (left != null) left.members.remove(p.get("uid"));
			return success();
		case "fetchLeagues":
		case "fetchLeaderboards":
			JSONObject out = new JSONObject();
			for (League l : leagues.values()) {
				if (!l.members.contains(p.get("uid"))) continue;
				JSONObject entry = new JSONObject().put("name", l.name).put("members", l.members.size());
				if (tag.equals("fetchLeagues"))
					entry.put("isAdmin", l.creatorUid.equals(p.get("uid")) ? 1 : 0);
				else
					entry.put("leaderboard", leaderboard(l));
				out.put(String.valueOf(l.id), entry);
			}
			return out;
		default:
			return failure("Unknown tag " + tag);
		}
	}

	private League findLeague(String name) {
		for (League l : leagues.values())
			if (l.name.equals(name)) return l;
		return null;
	}

	/** Members keyed by user id; equal scores share a position, the next one skips ahead. */
	private JSONObject leaderboard(League league) throws JSONException {
		Map<Account, Integer> scores = new HashMap<Account, Integer>();
		for (String uid : league.members)
			scores.put(accounts.get(uid), score(accounts.get(uid).predictions));
		JSONObject board = new JSONObject();
		for (Map.Entry<Account, Integer> member : scores.entrySet()) {
			int position = 1;
			for (int other : scores.values())
				if (other > member.getValue()) position++;
			board.put(String.valueOf(member.getKey().id), new JSONObject().put("position", position)
					.put("name", member.getKey().name).put("score", member.getValue()));
		}
		return board;
	}

	/** What the app itself counts for these predictions against the current results. */
	private int score(JSONObject predictions) throws JSONException {
		Data data = new Data();
		data.initTournamentSetup(null);
		Tournament tournament = data.getTournament(null);
		for (Map.Entry<Integer, JSONObject> e : byMatchId(predictions).entrySet())
			tournament.addPrediction(e.getKey(), toResult(tournament, e.getValue()));
		for (Map.Entry<Integer, JSONObject> e : byMatchId(results).entrySet())
			tournament.addResult(e.getKey(), toResult(tournament, e.getValue()));
		return tournament.getScore();
	}

	/** Group matches first, so knockout teams are already linked when their own scores arrive. */
	private static TreeMap<Integer, JSONObject> byMatchId(JSONObject matches) throws JSONException {
		TreeMap<Integer, JSONObject> sorted = new TreeMap<Integer, JSONObject>();
		for (Iterator<String> it = matches.keys(); it.hasNext();) {
			String key = it.next();
			sorted.put(Integer.valueOf(key), matches.getJSONObject(key));
		}
		return sorted;
	}

	private static Result toResult(Tournament tournament, JSONObject match) throws JSONException {
		return new Result(tournament.getTeam(match.getInt("teamHome")), tournament.getTeam(match.getInt("teamAway")),
				match.getInt("goalsHome"), match.getInt("goalsAway"));
	}

	private static JSONObject userReply(Account a) throws JSONException {
		return success().put("user", new JSONObject().put("id", a.id).put("uid", a.uid).put("email", a.email)
				.put("name", a.name).put("modifiedDate", a.modifiedDate).put("isAdmin", a.admin ? 1 : 0));
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("success", "1");
	}

	private static JSONObject failure(String message) throws JSONException {
		return new JSONObject().put("success", "0").put("error_msg", message);
	}
}
