/*
 * Robolectric tests that launch the app through Host and check what a user sees. The launcher's
 * About item opens an About screen with the app's details, and Up closes it. The store link falls
 * back from the store app to the web and then to a toast. MarketUtils maps only app and developer
 * links to store paths, and AspectRatioImageView sizes its height from a fixed width.
 */
package com.bradetec.azzalzalah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The app's shell: its start, About, Up, the store link and its own views. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void menuOpensAboutWhichShowsTheAppAndClosesOnUp() {
        Host host = new Host();
        Audio193265 audio = host.launch();
        // The expression yields "Up" only when the home-as-up flag is set, so a failure message
        // names what was found.
        assertNull("the launcher has no Up", (audio.getSupportActionBar().getDisplayOptions()
                & ActionBar.DISPLAY_HOME_AS_UP) != 0 ? "Up" : null);
        Menu menu = ((Toolbar) audio.findViewById(R.id.toolbar)).getMenu();
        assertEquals("About", menu.findItem(R.id.about).getTitle().toString());

        menu.performIdentifierAction(R.id.about, 0);
        // Robolectric records the About intent instead of starting it; the About screen is then
        // built from that same intent.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<AndromoAboutActivity> controller =
                Robolectric.buildActivity(AndromoAboutActivity.class, started).setup();
        AndromoAboutActivity about = controller.get();
        assertEquals("About Azzalzalah", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version).toString());
        CharSequence developer = text(about, R.id.app_developer);
        assertEquals("Developed by Example Developer", developer.toString());
        // The first StyleSpan on the developer line must be bold and begin right after "Developed
        // by ", so only the developer's name is bold.
        StyleSpan bold = ((Spanned) developer).getSpans(0, developer.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Developed by ".length(), ((Spanned) developer).getSpanStart(bold));
        assertEquals("Build 5.0.8/428", text(about, R.id.build_version).toString());
        assertEquals("Copyright © 2017", text(about, R.id.copyright).toString());
        // Each of these four optional sections must be hidden, while the separator stays shown.
        for (int id : new int[] {R.id.analytics_notice, R.id.about_andromo, R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());

        // A home item stands for the Up arrow; selecting it must finish the screen.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    private static CharSequence text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    @Test
    public void storeLinkOpensGooglePlayThenTheWebThenTellsTheUser() {
        Host host = new Host();
        // With activity checks on, starting an intent that nothing resolves fails, so each
        // fallback is reached in turn as viewers are installed.
        shadowOf(host.app).checkActivities(true);
        Market132604 market = new Market132604();

        // With no viewer at all, nothing starts and the user sees a toast.
        market.runIntent(host.app);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());

        installViewerOf(host, "http");
        market.runIntent(host.app);
        assertEquals("http://play.google.com/store/apps/details?id=com.bradetec.azzalzalah",
                shadowOf(host.app).getNextStartedActivity().getDataString());

        // The http viewer stays installed, so this shows that the market link is tried before the
        // web link.
        installViewerOf(host, "market");
        market.runIntent(host.app);
        assertEquals("market://details?id=com.bradetec.azzalzalah",
                shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a made-up activity that answers ACTION_VIEW with CATEGORY_DEFAULT for the scheme,
     * so that links of that scheme resolve.
     */
    private static void installViewerOf(Host host, String scheme) {
        ComponentName viewer = new ComponentName("org.example." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void amazonPathsExistOnlyForAppAndDeveloperLinks() {
        // An app link maps to p= with the same id, a developer link to s= with showAll=1, and any
        // other path to the empty string.
        assertEquals("android?p=com.bradetec.azzalzalah",
                MarketUtils.toAmazonPath("details?id=com.bradetec.azzalzalah"));
        assertEquals("android?s=Example&showAll=1", MarketUtils.toAmazonPath("developer?id=Example"));
        assertEquals("", MarketUtils.toAmazonPath("search?q=tones"));
        assertTrue(!MarketUtils.isAmazon() && !MarketUtils.usesCustomStore());
    }

    @Test
    public void aspectRatioImageViewDerivesHeightFromAFixedWidth() {
        Host host = new Host();
        AspectRatioImageView view = new AspectRatioImageView(host.app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fixedSides, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Exactly 300 wide with a 200 by 100 drawable gives a height of 300 × 100 / 200 = 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // On screen, with no ancestor of the id it is relative to, no cap applies.
        AspectRatioImageView onScreen = new AspectRatioImageView(host.app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixedSides, "width").addAttribute(R.attr.relativeTo, "@id/recycler")
                .addAttribute(R.attr.relativeWidthRatio, "0.5").build());
        onScreen.setImageDrawable(drawable);
        ((ViewGroup) host.launch().findViewById(android.R.id.content)).addView(onScreen);
        onScreen.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, onScreen.getMeasuredHeight());
    }
}
