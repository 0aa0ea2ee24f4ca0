/*
 * Abstract DashboardActivity subtype whose subclasses must handle AdapterView item clicks.
 */
package com.bradetec.azzalzalah;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
