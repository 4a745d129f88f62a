/*
 * Lets the user pick a score for one match, either as a prediction or as a result, and returns the
 * chosen goals to the caller through the activity result. The caller passes the match id and a
 * Mode in the intent extras. The score pickers hold values 1 to 20 shown as "0" to "19", so goals
 * are always the picker value minus one. A knockout score with equal goals is refused with an
 * alert, and in result mode admins may return -1 for both sides to delete it.
 */
package com.rentelix.android.brazil2014;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.rentelix.android.brazil2014.domain.Controller;
import com.rentelix.android.brazil2014.domain.Data;
import com.rentelix.android.brazil2014.domain.Match;
import com.rentelix.android.brazil2014.domain.Table;

public class PredictActivity extends BaseActivity {

    /**
     * Passed as the Serializable extra "MODE"; it decides whether the prediction or the result
     * fills the screen and what the main button says.
     */
    public enum Mode {
        PREDICTION, RESULT
    }

    Mode mode = Mode.PREDICTION;
	Match match;
	ImageView imgIconHome, imgIconAway;
	TextView txtTeamHome, txtTeamAway, matchDate;
	NumberPicker numberPickerHome, numberPickerAway;
	Button btnPredict, btnDelete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_predict);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		imgIconHome = (ImageView) findViewById(R.id.imgIconHome);
		imgIconAway = (ImageView) findViewById(R.id.imgIconAway);
		txtTeamHome = (TextView) findViewById(R.id.txtTeamHome);
		txtTeamAway = (TextView) findViewById(R.id.txtTeamAway);
		numberPickerHome = (NumberPicker) findViewById(R.id.numberPickerHome);
		numberPickerAway = (NumberPicker) findViewById(R.id.numberPickerAway);
		matchDate = (TextView) findViewById(R.id.matchDate);
		btnPredict = (Button) findViewById(R.id.btnPredict);
		btnDelete = (Button) findViewById(R.id.btnDelete);
		
		// Expects both "MATCHID" and "MODE" extras.
		Bundle extras = getIntent().getExtras();
		int matchId = extras.getInt("MATCHID");
        mode = (Mode) extras.getSerializable("MODE");
		match = Data.getInstance().getTournament(this).getMatch(matchId);

        if (mode == Mode.PREDICTION) {
            btnPredict.setText(getString(R.string.predict));
            txtTeamHome.setText(Controller.getCountryName( match.prediction.teamHome, this));
            txtTeamAway.setText(Controller.getCountryName( match.prediction.teamAway, this));
            imgIconHome.setImageResource(Controller.calculateFlagRes( match.prediction.teamHome, this));
            imgIconAway.setImageResource(Controller.calculateFlagRes( match.prediction.teamAway, this));
            matchDate.setText(match.printDate());
            initScorePicker(numberPickerHome);
            initScorePicker(numberPickerAway);
            if (match.prediction != null) {
                // Adds one to convert goals to a picker value: 2 goals becomes value 3, shown as
                // "2".
                numberPickerHome.setValue(match.prediction.goalsHome + 1);
                numberPickerAway.setValue(match.prediction.goalsAway + 1);
            }
        } else if (mode == Mode.RESULT) {
            // The delete button is shown only to admins, and only in result mode.
            if (Data.getInstance().getUser(this).isAdmin)
                btnDelete.setVisibility(View.VISIBLE);
            btnPredict.setText(getString(R.string.save));
            // Result mode takes names from the teams themselves, while prediction mode uses
            // Controller.getCountryName.
            txtTeamHome.setText( match.result.teamHome.getName());
            txtTeamAway.setText( match.result.teamAway.getName());
            imgIconHome.setImageResource(Controller.calculateFlagRes(match.result.teamHome, this));
            imgIconAway.setImageResource(Controller.calculateFlagRes( match.result.teamAway, this));
            matchDate.setText(match.printDate());
            initScorePicker(numberPickerHome);
            initScorePicker(numberPickerAway);
            if (match.result != null) {
                numberPickerHome.setValue(match.result.goalsHome + 1);
                numberPickerAway.setValue(match.result.goalsAway + 1);
            }
        }
		
	}

	/**
	 * Labels "0" to "19" are mapped onto values 1 to 20, with value 1, shown as "0", as the
	 * default; wrapping is off, so scrolling past 19 does not roll back to 0.
	 */
	private void initScorePicker( NumberPicker np) {
		final String[] nums = new String[20];
		for (int i = 0; i < nums.length; i++)
			nums[i] = Integer.toString(i);
		np.setMinValue(1);
		np.setMaxValue(20);
		np.setWrapSelectorWheel(false);
		np.setDisplayedValues(nums);
		np.setValue(1);
	}
	
	public void predictMatch(View view) {
		// Subtracts the offset from initScorePicker: a picker at value 3, shown as "2", gives 2
		// goals.
		int goalsHome = numberPickerHome.getValue() - 1;
		int goalsAway = numberPickerAway.getValue() - 1;

		// Check if predicted match that is not allowed to be draw.
		if ( match.getGroup().type == Table.Type.KNOCKOUT && goalsHome == goalsAway) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setTitle(getString(R.string.app_name));
			dlgAlert.setMessage(getString(R.string.cannot_be_draw));
			dlgAlert.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
		} else {
			// The caller reads the goals from the "GOALSHOME" and "GOALSAWAY" extras.
			Intent intent = new Intent();
			intent.putExtra("GOALSHOME", goalsHome);
			intent.putExtra("GOALSAWAY", goalsAway);
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	/**
	 * Returns -1 for both sides with RESULT_OK, a pair the pickers cannot produce, since their
	 * lowest score is 0.
	 */
	public void deleteMatch(View view) {
		Intent intent = new Intent();
		intent.putExtra("GOALSHOME", -1);
		intent.putExtra("GOALSAWAY", -1);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Finishing without setResult gives the caller RESULT_CANCELED and no goals.
			finish();
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

}
