/*
 * Robolectric tests of the documents screen reached from the home screen, run against the
 * replacement server: which rows and state colours it shows, what a failed fetch shows, and when
 * returning to it fetches the list again. Each test starts from Trip.reset, a new process and the
 * seeded server, and ends by switching the outage off and resetting Host, so neither server
 * failures nor static state carry into the next test. openDocuments, waitForList and rows are
 * public and static.
 */
package com.galsalin.driverapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.services.GetAllDriverDocumentTypesService;
import com.galsalin.driverapp.utils.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DocumentsActivityTest
{
    /**
     * The screen under test, set by each test.
     */
    ActivityController<DocumentsActivity> documents;

    /** Taps the home screen's Documents row and opens the screen it starts, list loaded. */
    public static ActivityController<DocumentsActivity> openDocuments()
    {
        NavigationActivity navigation = Trip.home();
        navigation.findViewById(R.id.linearLayout_documents).performClick();
        // Asserts that the Documents row started DocumentsActivity and passes on that same intent,
        // so the screen sees the extras the home screen gave it.
        Intent intent = Host.started(navigation, DocumentsActivity.class);
        // Clears the recorded start so a later check on the home screen does not see this one
        // again.
        shadowOf(navigation).clearNextStartedActivities();
        // The home screen's pings play no part here.
        if (Utilities.mStatusTimer != null)
            Utilities.mStatusTimer.cancel();
        // setup() runs onCreate through onResume, which is where the screen asks for its lists.
        ActivityController<DocumentsActivity> controller = Robolectric.buildActivity(DocumentsActivity.class, intent).setup();
        waitForList(controller.get());
        return controller;
    }

    /** Waits until both lists have replied. */
    public static void waitForList(DocumentsActivity activity)
    {
        // pendingRequests falls to zero once both replies have arrived, whether with data or with
        // an error; each poll runs the started services and the main looper so the replies are
        // delivered.
        Host.waitFor(() -> activity.pendingRequests == 0, 10000);
    }

    @Before
    public void setUp()
    {
        Trip.reset();
    }

    @After
    public void tearDown()
    {
        // Switches the outage off again because a test may have left it on, and the server
        // outlives each test.
        Host.operator("outage", "{\"On\":false}");
        Host.reset();
    }

    /** Title and state text of each row. */
    public static String rows(DocumentsActivity activity)
    {
        ListView list = activity.findViewById(R.id.listView_documents);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView makes the adapter build each row afresh, so this reads every row,
            // not just those the ListView has laid out; an empty adapter yields "".
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.textView_documentItemTitle)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.textView_documentItemState)).getText()).append("\n");
        }
        return text.toString();
    }

    private static int stateColor(DocumentsActivity activity, int position)
    {
        ListView list = activity.findViewById(R.id.listView_documents);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.textView_documentItemState)).getCurrentTextColor();
    }

    @Test
    public void homeDocumentsRowListsDriverThenVehicleDocumentsWithTheirStates()
    {
        documents = openDocuments();
        DocumentsActivity activity = documents.get();

        // The seed's five driver documents come before its three vehicle documents.
        assertEquals("Driving Licence: Approved\n"
                + "PCO Licence: Approved\n"
                + "Proof of Address: Pending\n"
                + "DBS Certificate: Rejected\n"
                + "Bank Statement: Please upload this document\n"
                + "Insurance Certificate: Approved\n"
                + "MOT Certificate: Missing document\n"
                + "Logbook V5C: Pending\n", rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_documentsError).getVisibility());
        // Row 0 is Approved, blue; row 2 Pending, myorange; row 3 Rejected, myred; row 4, not yet
        // uploaded, myblue; row 6, Missing document, myred.
        assertEquals(ContextCompat.getColor(activity, R.color.blue), stateColor(activity, 0));
        assertEquals(ContextCompat.getColor(activity, R.color.myorange), stateColor(activity, 2));
        assertEquals(ContextCompat.getColor(activity, R.color.myred), stateColor(activity, 3));
        assertEquals(ContextCompat.getColor(activity, R.color.myblue), stateColor(activity, 4));
        assertEquals(ContextCompat.getColor(activity, R.color.myred), stateColor(activity, 6));
    }

    @Test
    public void failedFetchShowsItsMessageAndAnEmptyList()
    {
        NavigationActivity navigation = Trip.home();
        // Switched on only after the home screen has loaded, so only the documents requests fail.
        Host.operator("outage", "{\"On\":true}");
        navigation.findViewById(R.id.linearLayout_documents).performClick();
        documents = Robolectric.buildActivity(DocumentsActivity.class, shadowOf(navigation).getNextStartedActivity()).setup();
        DocumentsActivity activity = documents.get();
        waitForList(activity);

        TextView error = activity.findViewById(R.id.textView_documentsError);
        assertEquals(View.VISIBLE, error.getVisibility());
        // One message per failed list, joined by a newline.
        assertEquals("Something went wrong\nSomething went wrong", error.getText().toString());
        assertEquals("", rows(activity));
        assertFalse(activity.dlg.isShowing());
    }

    @Test
    public void listIsFetchedAgainOnReturnOnlyAfterAnUpload()
    {
        documents = openDocuments();
        DocumentsActivity activity = documents.get();

        documents.pause().stop().restart().start().resume();
        // waitForList already consumed the services of the first load through Host.runServices, so
        // an empty queue here shows a plain return started no fetch.
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());

        // As DocumentFragment leaves it after an upload.
        Utilities.reloadDocumentsList = true;
        documents.pause().stop().restart().start().resume();
        // The flag is cleared on this return, so a further return fetches nothing again.
        assertFalse(Utilities.reloadDocumentsList);
        // peek leaves the start queued, so waitForList below still runs the service.
        assertEquals(GetAllDriverDocumentTypesService.class.getName(),
                shadowOf(activity.getApplication()).peekNextStartedService().getComponent().getClassName());
        waitForList(activity);
        // Eight rows again: five driver and three vehicle documents.
        assertEquals(8, activity.listView_documents.getCount());
    }
}
