/*
 * Stand-in for the support library's ActionBar under the short names this app calls; each hands
 * on to the platform action bar.
 */
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the bar. */
    public void a() {
        actionBar.show();
    }

    /** Shows the title. */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** Shows Up on the home button. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Lets the home button be pressed. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** Shows the custom view. */
    public void c(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
