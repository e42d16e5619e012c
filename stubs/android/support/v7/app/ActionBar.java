/* Stand-in for the support library's ActionBar (not obtainable here): wraps the framework's
   ActionBar; a(int) sets the title from a string id, b() shows the bar (names as the app calls them). */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void a(int titleId) {
        bar.setTitle(titleId);
    }

    public void b() {
        bar.show();
    }
}
