/*
 * Preference fragment whose final, empty onCreatePreferences adds no preferences.
 */
package com.bradetec.azzalzalah;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment
	extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

}
