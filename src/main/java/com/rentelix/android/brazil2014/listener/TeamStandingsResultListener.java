/*
 * Same parameters as TeamStandingsPredictionListener, reached through onResultStandings instead,
 * so one class can implement both without a name clash.
 */
package com.rentelix.android.brazil2014.listener;

import com.rentelix.android.brazil2014.domain.Table;
import com.rentelix.android.brazil2014.domain.TeamStanding;

import java.util.ArrayList;

public interface TeamStandingsResultListener {
	public void onResultStandings(Table table, ArrayList<TeamStanding> standings);
}
