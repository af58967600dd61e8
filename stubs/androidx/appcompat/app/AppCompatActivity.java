// Stand-in for androidx.appcompat (not served here): a FragmentActivity with the platform's look.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Empty here; the real class adds the AppCompat delegate and the support action bar.
 */
public class AppCompatActivity extends FragmentActivity {
}
