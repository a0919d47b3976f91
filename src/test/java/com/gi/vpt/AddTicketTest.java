/*
 * Robolectric tests drive the ticket form through its views and dialogs the way a user would.
 * launch starts the launcher activity vpt and follows its hand-over to addticket, and further
 * helpers simulate GPS fixes, camera results written through the content Uri, type choices and
 * saves. Stored rows are read back with addticket.ReadTickets through a separate DBAdapter, so the
 * indexes follow fetchAllTickets' column order. Most save tests call ready to meet the three
 * conditions SetIssueButtonText checks, and advancing the main looper clock lets the ShowGPS loop
 * redraw the GPS line.
 */
package com.gi.vpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddTicketTest {

    /** Starts the launcher activity as a launcher would and follows its hand-over. */
    static addticket launch(boolean grantLocation) {
        // Granting before launch lets addticket's StartGPS register at once; without it, the
        // activity requests the permission instead.
        if (grantLocation)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The same intent a launcher would send to vpt.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.gi.vpt", "com.gi.vpt.vpt");
        ActivityController<vpt> controller = Robolectric.buildActivity(vpt.class, launcher).setup();
        vpt start = controller.get();
        // The test expects vpt to have finished itself after handing over.
        assertTrue(start.isFinishing());
        // The system then ends the finished activity.
        controller.pause().stop().destroy();
        // The intent vpt started is used to build addticket, so whatever it carries reaches the
        // form.
        Intent next = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(addticket.class.getName(), next.getComponent().getClassName());
        // setup runs onCreate, onStart and onResume, so ShowGPS has already drawn the GPS line
        // once.
        return Robolectric.buildActivity(addticket.class, next).setup().get();
    }

    static void fix(addticket a, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // An accuracy of 5 makes the GPS line read "5.0m" and turn green.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        // Delivered to the registered listener, which is the activity's gpsInfo.
        shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(location);
        // Advancing one second runs the next ShowGPS repost, which redraws the line with the new
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Presses Take Photo; the camera writes a width x height JPEG, or is cancelled. Returns the photo's file. */
    static File photo(addticket a, int width, int height, boolean taken) throws Exception {
        a.findViewById(R.id.btnVPTTakePhoto).performClick();
        // The camera is never really started; the shadow records its intent and request code.
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(1, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is another app, which reaches the app's files only through a content Uri.
        assertEquals(ContentResolver.SCHEME_CONTENT, output.getScheme());
        if (taken)
            try (OutputStream out = a.getContentResolver().openOutputStream(output)) {
                // A blank JPEG of the requested size, so landscape and portrait can be told apart.
                ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
            }
        // Calls onActivityResult as the camera's return would.
        shadowOf(a).receiveResult(camera.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Maps the Uri back to its file the same way PhotoProvider does, by the last path segment.
        return new File(a.getFilesDir(), output.getLastPathSegment());
    }

    static void chooseType(addticket a, int item) {
        a.findViewById(R.id.btnVPTType).performClick();
        // Clicks the list item, then idles the looper so the dismiss and label update finish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(addticket a, String registration, String comments) {
        ((EditText) a.findViewById(R.id.tvVPTRegistrationNo)).setText(registration);
        ((EditText) a.findViewById(R.id.tvVPTComments)).setText(comments);
        a.findViewById(R.id.btnVPTCreateTicket).performClick();
    }

    /** The stored rows, in fetchAllTickets' column order. */
    static List<String[]> rows() {
        // A second adapter, separate from the activity's, reading the same stored tickets.
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        List<String[]> rows = addticket.ReadTickets(db);
        db.close();
        return rows;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static boolean emptySlot(addticket a, int id) {
        // A slot still showing the nophoto resource holds no photo.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.nophoto;
    }

    /** A fix, a photo and a ticket type: all that saving checks for. */
    static void ready(addticket a) throws Exception {
        // A fix away from longitude 0, so the GPS check passes.
        fix(a, 51.5, -0.12);
        photo(a, 400, 300, true);
        chooseType(a, 0);
    }

    @Test
    public void launchShowsTheTicketForm() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.gi.vpt");
        // The launcher resolves the package to vpt, not to the form itself.
        assertEquals("com.gi.vpt.vpt", RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0).activityInfo.name);
        // Launched without location permission; the form still appears.
        addticket a = launch(false);
        assertNotNull(a.findViewById(R.id.btnVPTCreateTicket));
        assertEquals("Select Type...", text(a, R.id.tvVPTTType));
        assertEquals("0 ticket(s) stored, waiting to upload", text(a, R.id.tvUploadInfo));
    }

    @Test
    public void ticketTypeListAndOtherText() {
        addticket a = launch(true);
        // Item 2 is "Keep Clear Markings".
        chooseType(a, 2);
        assertEquals("Keep Clear Markings", text(a, R.id.tvVPTTType));
        // Counts the items in the latest list dialog, which has six options, "Other" among them.
        assertEquals(6, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

        chooseType(a, 5);
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(other).getView()).setText("  Blocking the entrance to the car park");
        other.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Blocking the entrance to the", text(a, R.id.tvVPTTType));
        assertEquals("Blocking the entrance to the", a.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE).getString("TicketTypeOther", null));

        // Reopening "Other" prefills the text saved to preferences.
        chooseType(a, 5);
        assertEquals("Blocking the entrance to the", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void registrationTrimmedUpperCasedAndOptional() throws Exception {
        addticket a = launch(true);
        ready(a);
        // The test expects the registration trimmed and upper-cased.
        save(a, "  ab12 cde ", "Parked across two bays");
        // Needed again because saving cleared the photos and the type; the fix is simply renewed.
        ready(a);
        save(a, "", "");
        List<String[]> rows = rows();
        assertEquals("AB12 CDE", rows.get(0)[6]);
        assertEquals("Parked across two bays", rows.get(0)[16]);
        // An empty registration is stored as "".
        assertEquals("", rows.get(1)[6]);
    }

    @Test
    public void photosFillTheSlotsWithFileTimeAndPosition() throws Exception {
        addticket a = launch(true);
        fix(a, 51.5, -0.12);
        File first = photo(a, 400, 300, true);
        assertTrue(first.exists());
        // A new fix between photos, so each slot records its own position.
        fix(a, 52.25, -1.5);
        File second = photo(a, 300, 400, true);
        assertFalse(emptySlot(a, R.id.VPTReportImage1));
        // The second slot holds a bitmap decoded from the camera's file.
        assertTrue(((ImageView) a.findViewById(R.id.VPTReportImage2)).getDrawable() instanceof BitmapDrawable);
        assertTrue(emptySlot(a, R.id.VPTReportImage3));
        chooseType(a, 1);
        save(a, "", "");

        String[] row = rows().get(0);
        // Photo names sit at indexes 12 to 15, photo times at 8 to 11, and latitude/longitude
        // pairs from 17 onwards.
        assertEquals(first.getName(), row[12]);
        assertEquals(second.getName(), row[13]);
        assertEquals("", row[14]);
        assertFalse(row[8].isEmpty());
        assertEquals("", row[10]);
        assertEquals("51.5", row[17]);
        assertEquals("-0.12", row[18]);
        assertEquals("52.25", row[19]);
        assertEquals("-1.5", row[20]);
        assertEquals("", row[21]);
    }

    @Test
    public void cancelledCameraLeavesTheSlotFreeAndAFifthPhotoIsRefused() throws Exception {
        addticket a = launch(true);
        // Cancelled, so the file is removed and the first slot stays free.
        File cancelled = photo(a, 400, 300, false);
        assertTrue(emptySlot(a, R.id.VPTReportImage1));
        assertFalse(cancelled.exists());

        for (int i = 0; i < 4; i++)
            photo(a, 400, 300, true);
        assertFalse(emptySlot(a, R.id.VPTReportImage4));
        a.findViewById(R.id.btnVPTTakePhoto).performClick();
        // A fifth press starts no camera at all.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("Four photos taken, no room for more", text(a, R.id.tvAR5Info));
    }

    @Test
    public void gpsLineShowsTheFixAndRestartRegistersAgain() {
        addticket a = launch(true);
        TextView gps = a.findViewById(R.id.tvAR3GPS);
        // Before any fix the text and the 999.0 accuracy come from GPSInfo's starting state.
        assertEquals("No GPS info Accuracy: 999.0m", gps.getText().toString());
        assertEquals(a.getColor(R.color.colourRed), gps.getCurrentTextColor());

        fix(a, 51.5, -0.12);
        assertEquals("GPS Lat:51.5 Lon:-0.12 Accuracy: 5.0m", gps.getText().toString());
        assertEquals(a.getColor(R.color.colourGreen), gps.getCurrentTextColor());

        LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
        a.findViewById(R.id.btnVPTRestartGPS).performClick();
        // Restart removes the listener before adding it, so exactly one remains.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        fix(a, 52.25, -1.5);
        assertEquals("GPS Lat:52.25 Lon:-1.5 Accuracy: 5.0m", gps.getText().toString());
    }

    @Test
    public void gpsStartsOnceTheLocationPermissionIsGranted() {
        addticket a = launch(false);
        LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The request was made by StartGPS during onCreate, because launch(false) granted nothing.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine granted, coarse denied: one granted result is enough to start GPS.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void saveStoresOneRowAndClearsTheForm() throws Exception {
        addticket a = launch(true);
        ready(a);
        save(a, "ab12cde", "Blue van");

        List<String[]> rows = rows();
        assertEquals(1, rows.size());
        String[] row = rows.get(0);
        // First ticket number comes from the counter's default of 1, and OnlineNo "0" marks it as
        // not yet uploaded.
        assertEquals("1", row[1]);
        assertEquals("0", row[2]);
        assertEquals("51.5", row[3]);
        assertEquals("-0.12", row[4]);
        assertEquals("Disabled Space Abuse", row[5]);
        assertFalse(row[7].isEmpty());
        // The counter moves on only after the row is stored.
        assertEquals(2, a.getSharedPreferences("MyPrefs", Activity.MODE_PRIVATE).getInt("TicketNo", 0));
        assertEquals("Ticket 1 saved", text(a, R.id.tvAR5Info));
        assertEquals("1 ticket(s) stored, waiting to upload", text(a, R.id.tvUploadInfo));
        assertEquals("Select Type...", text(a, R.id.tvVPTTType));
        assertEquals("", text(a, R.id.tvVPTRegistrationNo));
        assertTrue(emptySlot(a, R.id.VPTReportImage1));
    }

    @Test
    public void saveChecksPhotoThenTypeThenGps() throws Exception {
        addticket a = launch(true);
        // No photo yet, so the first check fails.
        a.findViewById(R.id.btnVPTCreateTicket).performClick();
        assertEquals("Take a Picture", text(a, R.id.tvAR5Info));
        photo(a, 400, 300, true);
        a.findViewById(R.id.btnVPTCreateTicket).performClick();
        assertEquals("Select Ticket Type", text(a, R.id.tvAR5Info));
        // Item 3 chosen, but no fix was ever simulated, so the test expects the GPS check to fail.
        chooseType(a, 3);
        a.findViewById(R.id.btnVPTCreateTicket).performClick();
        assertEquals("Waiting on GPS", text(a, R.id.tvAR5Info));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void cancelEmptiesTheFormAndStoresNothing() throws Exception {
        addticket a = launch(true);
        fix(a, 51.5, -0.12);
        File taken = photo(a, 400, 300, true);
        chooseType(a, 4);
        ((EditText) a.findViewById(R.id.tvVPTRegistrationNo)).setText("AB12CDE");
        ((EditText) a.findViewById(R.id.tvVPTComments)).setText("Blue van");
        // Cancel deletes the photo file and empties every field.
        a.findViewById(R.id.btnVPTCancel).performClick();

        assertEquals("Select Type...", text(a, R.id.tvVPTTType));
        assertEquals("", text(a, R.id.tvVPTRegistrationNo));
        assertEquals("", text(a, R.id.tvVPTComments));
        assertTrue(emptySlot(a, R.id.VPTReportImage1));
        assertFalse(taken.exists());
        // After the cancel, the save checks start again from the photo.
        a.findViewById(R.id.btnVPTCreateTicket).performClick();
        assertEquals("Take a Picture", text(a, R.id.tvAR5Info));
        assertTrue(rows().isEmpty());
    }
}
