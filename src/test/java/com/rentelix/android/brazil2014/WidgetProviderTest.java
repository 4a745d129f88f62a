/*
 * Robolectric tests of the home-screen widget: Robolectric's widget manager creates a
 * WidgetProvider widget on widget_layout and returns its view, and the tests check that view's
 * texts and clicks. Data is removed before each test and the Joda clock is put back after it, so
 * the prediction and the fixed time set here stay within one test.
 */
package com.rentelix.android.brazil2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Result;
import com.rentelix.android.brazil2014.domain.Tournament;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	private Application app;

	@Before
	public void setUp() {
		Data.removeInstance();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
	}

	private View createWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// The provider fills the view when the widget is created, so the clock and the prediction
		// must be set before this call.
		int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
		return shadowOf(manager).getViewFor(widgetId);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void beforeDeadlineShowsCountdownNextMatchAndPrediction() {
		TestSupport.twoDaysBeforeDeadline();
		Tournament tournament = Data.getInstance().getTournament(app);
		tournament.addPrediction(1, new Result(tournament.getTeam(1), tournament.getTeam(2), 2, 1));

		View widget = createWidget();

		assertEquals("02d 00h 00m 00s ", text(widget, R.id.txtDeadline));
		assertEquals(tournament.getMatch(1).printDate(), text(widget, R.id.txtNextGame));
		assertEquals("Brazil - Croatia", text(widget, R.id.txtTeams));
		// The 2-1 prediction added to match 1 above, shown as home - away.
		assertEquals("2 - 1", text(widget, R.id.txtPrediction));

		widget.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.btnRefresh).performClick();
		boolean updateSent = false;
		// Other broadcasts may be recorded too, so the loop only asks whether any of them carries
		// the widget update action.
		for (Intent broadcast : shadowOf(app).getBroadcastIntents())
			updateSent |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction());
		assertTrue(updateSent);
	}

	@Test
	public void afterDeadlineShowsPastDeadlineAndNoMatch() {
		// With the system clock, which is after the deadline, the next-match and prediction texts
		// fall back to the unavailable string.
		View widget = createWidget();

		assertEquals(app.getString(R.string.past_deadline), text(widget, R.id.txtDeadline));
		assertEquals(app.getString(R.string.unavailable), text(widget, R.id.txtNextGame));
		assertEquals(app.getString(R.string.unavailable), text(widget, R.id.txtPrediction));
	}
}
