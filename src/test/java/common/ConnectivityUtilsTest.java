/*
 * Checks that ConnectivityUtils reports a network under Robolectric's default connectivity, and
 * that switching its own setting off with setEnabled makes isNetworkAvailable return false.
 */
package common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityUtilsTest {

    /** With the connectivity setting off, the app sees no network. */
    @Test
    public void connectivitySettingGatesTheNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // The default test environment reports a connection, so this holds before the setting
        // changes.
        assertTrue(ConnectivityUtils.isNetworkAvailable(context));
        ConnectivityUtils.setEnabled(context, false);
        assertFalse(ConnectivityUtils.isNetworkAvailable(context));
    }
}
