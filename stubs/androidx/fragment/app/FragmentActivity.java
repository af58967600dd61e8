// Stand-in for androidx.fragment (not served here): an Activity whose support manager is the platform's.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper over the platform manager on every call; androidx returns the activity's
        // own support manager.
        return new FragmentManager(getFragmentManager());
    }
}
