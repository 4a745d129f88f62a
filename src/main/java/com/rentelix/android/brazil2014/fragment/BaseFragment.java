/*
 * Fragment superclass whose constant serves as the shared log tag.
 */
package com.rentelix.android.brazil2014.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	public static final String tag = "Brazil2014";	
}
