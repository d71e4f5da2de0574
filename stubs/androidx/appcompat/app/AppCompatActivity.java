// Stand-in for appcompat's AppCompatActivity, whose AAR needs its themes and resources merged by
// Android's Gradle build; SendActivity uses nothing of it beyond Activity.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Empty, so unlike appcompat's class it needs no Theme.AppCompat theme.
 */
public class AppCompatActivity extends Activity {
}
