/*
 * Callback that delivers a Table with its TeamStanding entries, typed as a concrete ArrayList
 * rather than List.
 */
package com.rentelix.android.brazil2014.listener;

import com.rentelix.android.brazil2014.domain.Table;
import com.rentelix.android.brazil2014.domain.TeamStanding;

import java.util.ArrayList;

public interface TeamStandingsPredictionListener {
	public void onPredictionStandings(Table table, ArrayList<TeamStanding> standings);
}
