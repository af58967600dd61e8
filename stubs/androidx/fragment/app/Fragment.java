// Stand-in for androidx.fragment (not served here): the platform's Fragment runs the lifecycle.
package androidx.fragment.app;

/**
 * Built on the platform Fragment here; androidx's Fragment does not extend it.
 */
public class Fragment extends android.app.Fragment {
}
