// Stand-in for the uni-app host program's entry activity, which shows the JS pages.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
