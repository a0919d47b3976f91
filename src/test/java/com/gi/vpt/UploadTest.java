/*
 * Exercises the Upload Tickets button of addticket against a fresh local VPTServer per test; the
 * server's ticket map and photo folder show what arrived. Each test builds tickets with
 * AddTicketTest's helpers and calls upload to press the button and wait for the result dialog. It
 * then checks the server, the rows left stored in the app and the dialog. The tests read column 2
 * of a stored row as its online number, "0" until the server numbers it, and column 12 as the name
 * of its photo file in the app's files folder.
 */
package com.gi.vpt;

import static com.gi.vpt.AddTicketTest.chooseType;
import static com.gi.vpt.AddTicketTest.fix;
import static com.gi.vpt.AddTicketTest.launch;
import static com.gi.vpt.AddTicketTest.photo;
import static com.gi.vpt.AddTicketTest.ready;
import static com.gi.vpt.AddTicketTest.rows;
import static com.gi.vpt.AddTicketTest.save;
import static com.gi.vpt.AddTicketTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import vptserver.VPTServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    VPTServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server whose counter starts at 1000, so the first ticket it accepts
        // is 1001, which the assertions rely on.
        server = new VPTServer(0, folder.newFolder("photos"));
        serverURL(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Static so other tests can point the app at any address; commit() makes the write
     * synchronous, so an activity launched next reads it.
     */
    static void serverURL(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE).edit().putString("ServerURL", url).commit();
    }

    /** Presses Upload Tickets and waits for the upload thread to hand back to the main thread. */
    static AlertDialog upload(addticket a) throws InterruptedException {
        a.findViewById(R.id.btnVPTRUploadTickets).performClick();
        assertFalse(a.findViewById(R.id.btnVPTRUploadTickets).isEnabled());
        long deadline = System.currentTimeMillis() + 30000;
        // The progress row stays visible while the upload thread runs. Idling the main looper
        // every 20 ms runs whatever that thread posted back. The 30 s deadline ends the wait, so a
        // stuck upload fails the next assertion instead of hanging.
        while (a.findViewById(R.id.rowVPTProgress).getVisibility() == View.VISIBLE && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.findViewById(R.id.btnVPTRUploadTickets).isEnabled());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Ticket 1: one photo; ticket 2: a portrait and a landscape photo. */
    static void twoTickets(addticket a) throws Exception {
        ready(a);
        // Saves ticket 1 with the registration typed in lower case; the first test expects it to
        // be sent as AB12CDE.
        save(a, "ab12cde", "Blue van");
        // Ticket 2 gets a new position, two photos of opposite shape and the type at index 2, and
        // is saved with no registration or comments.
        fix(a, 52.25, -1.5);
        photo(a, 300, 400, true);
        photo(a, 400, 300, true);
        chooseType(a, 2);
        save(a, "", "");
    }

    @Test
    public void uploadSendsTicketsAndPhotosAndTheResultIsShared() throws Exception {
        addticket a = launch(true);
        // With nothing stored, the click only sets an info message.
        a.findViewById(R.id.btnVPTRUploadTickets).performClick();
        assertEquals("No tickets to upload", text(a, R.id.tvAR5Info));

        twoTickets(a);
        AlertDialog result = upload(a);

        // Online numbers come from the server's counter in save order, 1001 then 1002, while
        // TicketNo is the app's own number, 1.
        Map<String, String> first = server.tickets.get("1001");
        assertEquals("Void", first.get("UID"));
        assertEquals("1", first.get("TicketNo"));
        assertEquals("51.5", first.get("Lat"));
        assertEquals("AB12CDE", first.get("RegNo"));
        assertEquals("Disabled Space Abuse", first.get("TicketType"));
        assertEquals("Blue van", first.get("Comments"));
        assertEquals("Keep Clear Markings", server.tickets.get("1002").get("TicketType"));
        assertEquals(2, server.tickets.size());
        // Photos are filed as <online number>_<photo number>.jpg, so 1002_2 is ticket 2's second
        // photo. Three files mean every photo of both tickets arrived.
        assertTrue(new File(server.photoFolder, "1001_1.jpg").length() > 0);
        assertTrue(new File(server.photoFolder, "1002_2.jpg").length() > 0);
        assertEquals(3, server.photoFolder.list().length);
        assertTrue(rows().isEmpty());
        assertEquals("0 ticket(s) stored, waiting to upload", text(a, R.id.tvUploadInfo));

        assertEquals("Upload complete", text(result, R.id.tvResultHeading));
        assertEquals("2 of 2 tickets sent", text(result, R.id.tvVPTUpload_Result1));
        assertEquals("Ticket numbers: 1001, 1002", text(result, R.id.tvVPTUpload_Result2));
        result.findViewById(R.id.btnShareVPT).performClick();
        // Share goes through a chooser whose EXTRA_INTENT carries the ACTION_SEND intent checked
        // below.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Virtual Parking Tickets issued: 1001, 1002\nSee your Virtual Parking Tickets at www.vpt-service.example", share.getStringExtra(Intent.EXTRA_TEXT));
        result.findViewById(R.id.btnSURL).performClick();
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://www.vpt-service.example"), site.getData());
        result.findViewById(R.id.btnCloseResult).performClick();
        assertFalse(result.isShowing());
    }

    @Test
    public void noServerKeepsTheTicketAndItsPhoto() throws Exception {
        // The server is stopped before launch, so every connection fails; nothing gets numbered,
        // and the saved row and its photo file must survive.
        server.stop();
        addticket a = launch(true);
        ready(a);
        save(a, "", "");
        AlertDialog result = upload(a);

        assertEquals("Upload failed", text(result, R.id.tvResultHeading));
        assertEquals("0 of 1 tickets sent", text(result, R.id.tvVPTUpload_Result1));
        String[] row = rows().get(0);
        assertEquals("0", row[2]);
        assertTrue(new File(a.getFilesDir(), row[12]).exists());
    }

    @Test
    public void refusedTicketStaysStored() throws Exception {
        addticket a = launch(true);
        fix(a, 51.5, -0.12);
        photo(a, 400, 300, true);
        chooseType(a, 5);
        // Choosing type 5 opens a confirmation dialog. Its positive button is pressed and the
        // looper idled so the choice takes effect before saving.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save(a, "", "");
        AlertDialog result = upload(a);

        assertEquals("Upload failed", text(result, R.id.tvResultHeading));
        // The server answers 0 for this ticket, which the app reports as a refusal naming its
        // local number.
        assertEquals("Error:Ticket 1 refused by the server", text(result, R.id.tvVPTUpload_Result2));
        assertTrue(server.tickets.isEmpty());
        assertEquals("0", rows().get(0)[2]);
    }

    @Test
    public void failurePartWayKeepsWhatIsLeftAndTheRetrySendsOnlyThat() throws Exception {
        addticket a = launch(true);
        twoTickets(a);
        // The new photo folder is still empty, so delete() succeeds. The server then numbers
        // ticket 1 as 1001 but cannot write its photo and answers 500, and ticket 2 is not
        // numbered.
        server.photoFolder.delete();
        AlertDialog result = upload(a);

        assertEquals("Upload failed", text(result, R.id.tvResultHeading));
        // Ticket 1 got a number but counts as not sent because its photo failed. Its row keeps
        // 1001 and the photo name, while ticket 2 stays at 0.
        assertEquals("0 of 2 tickets sent", text(result, R.id.tvVPTUpload_Result1));
        List<String[]> rows = rows();
        assertEquals("1001", rows.get(0)[2]);
        assertFalse(rows.get(0)[12].isEmpty());
        assertEquals("0", rows.get(1)[2]);
        assertEquals(1, server.tickets.size());

        // On retry the server's ticket count goes only from 1 to 2, so ticket 1 is not numbered
        // again; only its photo is sent, while ticket 2 is sent whole as 1002.
        server.photoFolder.mkdir();
        result = upload(a);
        assertEquals("Upload complete", text(result, R.id.tvResultHeading));
        assertEquals("Ticket numbers: 1001, 1002", text(result, R.id.tvVPTUpload_Result2));
        assertEquals(2, server.tickets.size());
        assertEquals(3, server.photoFolder.list().length);
        assertTrue(rows().isEmpty());
    }
}
