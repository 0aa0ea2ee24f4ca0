/*
 * Stand-in for the support library's PreferenceFragmentCompat: a fragment that asks its subclass
 * for its preferences, through a(), when it is created.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Creates the preferences. */
    public abstract void a();
}
