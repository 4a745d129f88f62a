package com.rentelix.android.brazil2014;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;
import android.widget.EditText;

import com.rentelix.android.brazil2014.domain.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() {
		Data.removeInstance();
	}

	@Test
	public void startsWithLoginForm() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertNotNull((EditText) activity.findViewById(R.id.editEmail));
		assertNotNull((EditText) activity.findViewById(R.id.editPassword));
		assertEquals("Log in", ((Button) activity.findViewById(R.id.btnLogin)).getText().toString());
		assertEquals("Register", ((Button) activity.findViewById(R.id.btnRegister)).getText().toString());
	}
}
