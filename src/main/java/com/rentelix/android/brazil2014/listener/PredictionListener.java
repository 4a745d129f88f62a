/*
 * Single-method callback contract that hands whoever implements onPrediction a Match together with
 * a Result.
 */
package com.rentelix.android.brazil2014.listener;

import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Result;

public interface PredictionListener {
    public void onPrediction(Match match, Result result);
}
