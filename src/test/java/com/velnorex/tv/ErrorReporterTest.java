/*
 * Sends seven error reports through the process-wide ErrorReporter under a tag unique to this run,
 * then reads back what the reports server stored for that tag. Exactly five must arrive, and the
 * first must carry the user's email, the current channel, the exception class and a stack trace
 * containing the message.
 */
package com.velnorex.tv;

import static com.velnorex.tv.AppTesting.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnorex.tv.core.ErrorReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Error reports: App's ErrorReporter posting to reports.example. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    // The reporter is process-wide: a tag of its own keeps other tests' reports out of the count.
    private static final String TAG = "catalog_test_" + System.nanoTime();
    /**
     * Querying by the tag lists only this run's reports.
     */
    private static final String URL = "https://reports.example/error_report.php?tag=" + TAG;

    @Before
    public void setUp() {
        // The backend must be running before any report is posted.
        StandInBackend.ensure();
    }

    @Test
    public void reportsReachTheServerAndATagIsLimitedToFivePerHour() throws Exception {
        ErrorReporter reporter = ErrorReporter.get();
        reporter.setUserEmail(USER);
        reporter.setCurrentChannel("Noticias Ya");
        for (int i = 0; i < 7; i++) {
            reporter.report(TAG, "falló " + i, new IllegalStateException("boom " + i));
        }
        // Reports are posted asynchronously; this waits until at least five are stored.
        waitFor(() -> count() >= 5);
        // The extra half second gives a sixth or seventh report time to land, so the exact count
        // below shows the limit rather than timing.
        Thread.sleep(500);
        JSONArray reports = new JSONObject(http("GET", URL, null)).getJSONArray("reports");
        assertEquals(5, reports.length());
        JSONObject first = reports.getJSONObject(0);
        assertEquals(USER, first.getString("email"));
        assertEquals("Noticias Ya", first.getString("channel"));
        assertEquals(IllegalStateException.class.getName(), first.getString("exception_class"));
        assertTrue(first.getString("stacktrace").contains("boom"));
    }

    private static int count() {
        try {
            return new JSONObject(http("GET", URL, null)).getJSONArray("reports").length();
        } catch (Exception e) {
            // Returning -1 while the server is unreachable or its answer can't be parsed keeps
            // waitFor polling instead of failing.
            return -1;
        }
    }
}
