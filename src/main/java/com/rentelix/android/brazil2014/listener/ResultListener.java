/*
 * Same Match-and-Result callback shape as PredictionListener, delivered through onResult instead.
 */
package com.rentelix.android.brazil2014.listener;

import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Result;

public interface ResultListener {
    public void onResult(Match match, Result result);
}
