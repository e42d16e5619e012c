/* Stand-in for the support library's AppCompatActivity (not obtainable here): a framework Activity
   whose support action bar wraps getActionBar(), and whose retained non-configuration instance
   comes from onRetainCustomNonConfigurationInstance(). */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // A new wrapper each call, while AppCompat returns the same ActionBar every time.
        return bar == null ? null : new ActionBar(bar);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
