package com.bradetec.azzalzalah;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity
	extends AppCompatActivity {
	
	protected Toolbar toolbar;

	@Override
	protected void onCreate(
		Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		
		// The toolbar is optional; without it the theme's own action bar, if any, is configured
		// below.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// The format string receives the app name as its argument, so the title follows the
			// app's name resource.
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}
		
		final TextView tvAppVersion = (TextView) findViewById(R.id.app_version);
		if (tvAppVersion != null) {
			String version = AppVersion.getVersionName(this);
			// Html.fromHtml is used because the format string's result may carry markup; plain
			// setText would show the tags literally.
			tvAppVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, version)));
		}
		final TextView tvAppDeveloper = (TextView) findViewById(R.id.app_developer);
		if (tvAppDeveloper != null) {
			// The name is wrapped in bold tags before formatting, so fromHtml renders it bold
			// inside the surrounding sentence.
			tvAppDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Example Developer" + "</b>")));
			tvAppDeveloper.setVisibility(View.VISIBLE);
		}
		final TextView tvBuildVersion = (TextView) findViewById(R.id.build_version);
		if (tvBuildVersion != null) {
			tvBuildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
		}
		final TextView tvCopyright = (TextView) findViewById(R.id.copyright);
		if (tvCopyright != null) {
			tvCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
		}
		// These visibility choices are fixed in code, not read from settings, so changing them
		// means editing these lines.
		final View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}
		final View separator = findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}
		final View linkToAndromoLayout = findViewById(R.id.about_andromo);
		if (linkToAndromoLayout != null) {
			linkToAndromoLayout.setVisibility(View.GONE);
		}
		final View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}
		final View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}
		final TextView customTextView = (TextView) findViewById(R.id.custom_text);
		if (customTextView != null) {
			customTextView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(
		MenuItem item) {
		
		// Up finishes the activity, then still falls through to super, so the returned value is
		// whatever super reports.
		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				break;

		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
