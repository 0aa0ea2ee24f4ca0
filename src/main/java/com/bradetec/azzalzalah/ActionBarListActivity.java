/*
 * Abstract AndromoActivity subtype whose subclasses must handle AdapterView item clicks.
 */
package com.bradetec.azzalzalah;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
