/* Stand-in for the support library's ActionBar (not obtainable here): wraps the framework's
   ActionBar; setTitle(int) sets the title from a string id, show() shows the bar. */
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(int titleId) {
        bar.setTitle(titleId);
    }

    public void show() {
        bar.show();
    }
}
