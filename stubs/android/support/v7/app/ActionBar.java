/*
 * Small stand-in for the Android Support Library's ActionBar: wraps the framework ActionBar.
 * a(int) sets the title, a(boolean) the Up arrow, b(boolean) the home button; a() shows the bar,
 * b() shows the title and c(boolean) the app icon.
 */
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void a(int resId) {
        actionBar.setTitle(resId);
    }

    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void a() {
        actionBar.show();
    }

    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }
}
