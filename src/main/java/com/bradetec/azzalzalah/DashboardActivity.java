package com.bradetec.azzalzalah;

/**
 * Base of the dashboard screens, which are app screens like any other.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
