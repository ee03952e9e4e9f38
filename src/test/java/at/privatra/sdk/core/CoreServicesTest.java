/*
 * Robolectric tests of three core helpers: a background task that must hand both its result and
 * its error to the main looper, date text in the short UTC format, and a network check that reads
 * the active network from the connectivity service. The task test starts work on the shared thread
 * pool and pumps the main looper until both callbacks have arrived. The date test swaps the
 * default time zone and always restores it.
 */
package at.privatra.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import at.privatra.sdk.core.network.BCNetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    /** Runs a task that returns "worker" or throws, and records what arrives and on which thread. */
    private static void start(final boolean fail, final List<String> delivered) {
        new BCBackgroundTask<Void, Void, String>() {
            @Override
            protected String handleBackground(Void... params) throws Exception {
                if (fail) {
                    throw new IOException("failed");
                }
                // The returned text shows which thread ran the work, so a result of "worker"
                // proves handleBackground did not run on the main looper.
                return Looper.myLooper() == Looper.getMainLooper() ? "main" : "worker";
            }

            @Override
            protected void handleResult(String result) {
                // Each delivery records its own thread check; the list is shared with the test,
                // which reads it after pumping the main looper.
                delivered.add(result + " on main: " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            protected void handleError(Exception e) {
                delivered.add(e.getMessage() + " on main: " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        }.executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR);
    }

    @Test
    public void backgroundTaskDeliversResultAndErrorOnMainThread() throws InterruptedException {
        List<String> delivered = new ArrayList<>();
        start(false, delivered);
        start(true, delivered);
        long deadline = System.currentTimeMillis() + 10000;
        // Results land on the main looper only when it is idled, so the loop sleeps and idles in
        // turn until both deliveries are seen or ten seconds pass. The two tasks may finish in
        // either order, hence the contains checks rather than index checks.
        while (delivered.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, delivered.size());
        assertTrue(delivered.contains("worker on main: true"));
        assertTrue(delivered.contains("failed on main: true"));
    }

    @Test
    public void dateTextRoundTripsInUtc() {
        TimeZone previous = TimeZone.getDefault();
        // A non-UTC default zone shows that the format writes and parses in UTC instead of the
        // device zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            Date date = new Date(1700000000000L);
            String text = BCDateTimeUtil.dateToString(date, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC);
            assertEquals("2023-11-14T22:13:20Z", text);
            assertEquals(date, BCDateTimeUtil.dateFromString(text, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC));
            // Unparsable text, a null text and a null date all give null rather than throwing.
            assertNull(BCDateTimeUtil.dateFromString("yesterday", BCDateTimeUtil.DATE_FORMAT_SHORT_UTC));
            assertNull(BCDateTimeUtil.dateFromString(null, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC));
            assertNull(BCDateTimeUtil.dateToString(null, BCDateTimeUtil.DATE_FORMAT_SHORT_UTC));
        } finally {
            // Restored in finally so that a failed assertion does not leave the changed zone to
            // later tests.
            TimeZone.setDefault(previous);
        }
    }

    @Test
    public void networkCheckFollowsActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(BCNetworkUtil.isNetworkConnected(context));
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(BCNetworkUtil.isNetworkConnected(context));
        // No active network at all counts as not connected, just like a disconnected one.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(BCNetworkUtil.isNetworkConnected(context));
    }
}
