/*
 * Collects one parking ticket at a time (up to four camera photos, a type, a registration and
 * comments, each stamped with the current GPS position) and stores it as a row through DBAdapter.
 * A separate upload run later sends the stored rows to a SOAP service and posts their photos. Form
 * state lives in fields: iPhotos indexes the four parallel photo arrays, which ClearForm resets
 * after a save or cancel, while gpsInfo receives fixes from the LocationManager and is read by the
 * GPS line, the save checks and each photo result. UploadTickets snapshots rows on the UI thread,
 * SendTickets works through them on a background thread, and its result comes back through
 * runOnUiThread to ShowResult, whose dialog buttons route back into onClick.
 */
package com.gi.vpt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * The ticket form that vpt hands over to. Tickets are saved offline in VPTData and uploaded later
 * with their photos.
 */
public class addticket extends Activity implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; the tests expect
     * the camera request to use 1.
     */
    final int CAMERA_PIC_REQUEST = 1;
    final int LOCATION_REQUEST = 2;
    /**
     * One preferences file holds the "Other" type text, the TicketNo counter and the ServerURL
     * used for uploads.
     */
    public static final String thePrefs = "MyPrefs";
    /**
     * These buttons are wired to onClick in onCreate and switched off together by
     * SetButtonsEnabled during an upload; the result dialog's buttons are wired separately in
     * ShowResult.
     */
    final int[] FormButtons = {R.id.btnVPTType, R.id.btnVPTTakePhoto, R.id.btnVPTCreateTicket, R.id.btnVPTCancel, R.id.btnVPTRestartGPS, R.id.btnVPTRUploadTickets};

    /**
     * photoInfo keeps only file names, so every photo file is found again as new File(sPath,
     * name).
     */
    String sPath;
    /**
     * "Select Type..." is the value SetIssueButtonText treats as no type chosen, and ClearForm
     * resets to it.
     */
    String TicketType="Select Type...";
    /**
     * Free text that TicketTypeText shows in place of "Other"; loaded from preferences in
     * onCreate.
     */
    String TicketTypeOther;
    /**
     * Written by SetIssueButtonText and read straight after by CreateTicket; only "Issue Ticket!"
     * lets a save through.
     */
    String IssueButtonText;
    DBAdapter dbAdapter;
    LocationManager mlocManager;
    /**
     * One listener object for the whole activity, so StartGPS can remove it and register it again
     * without leaving a duplicate.
     */
    GPSInfo gpsInfo = new GPSInfo();
    /**
     * Main-thread handler that drives the self-reposting ShowGPS loop.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The file the camera is writing for the pending capture; set in TakeAPhoto and read in
     * onActivityResult, so it covers a single capture at a time.
     */
    File photoFile;
    /**
     * Count of filled slots, from 0 to 4, and also the index of the next free slot in photoViews
     * and the photo arrays.
     */
    int iPhotos;
    /**
     * Per photo slot: file name, time taken and GPS position at that time, "" while the slot is free.
     */
    String[] photoInfo = new String[4], photoTime = new String[4], photoLat = new String[4], photoLon = new String[4];
    /**
     * Thumbnails for slots 0 to 3, in the same index order as photoInfo.
     */
    ImageView[] photoViews;
    TextView tvVPTTType, tvAR3GPS, tvAR5Info, tvUploadInfo, tvPBInfo;
    EditText tvVPTRegistrationNo, tvVPTComments;
    View rowVPTProgress;
    /**
     * Latest upload result dialog, closed from onClick by btnCloseResult.
     */
    AlertDialog resultDialog;
    /**
     * Comma-separated online numbers from the last upload run; written on the upload thread and
     * read by the share text and ShowResult.
     */
    String UploadedNumbers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addticket);

        // App-private files directory, where the photos wait for their upload.
        sPath=getFilesDir().toString();
        // Stays open for the activity's lifetime and is closed in onDestroy.
        dbAdapter = new DBAdapter(this);
        dbAdapter.open();
        // Restored so the "Other" dialog is prefilled and TicketTypeText has text before the user
        // types any.
        TicketTypeOther = getSharedPreferences(thePrefs, MODE_PRIVATE).getString("TicketTypeOther", "");

        tvVPTTType = findViewById(R.id.tvVPTTType);
        tvAR3GPS = findViewById(R.id.tvAR3GPS);
        tvAR5Info = findViewById(R.id.tvAR5Info);
        tvUploadInfo = findViewById(R.id.tvUploadInfo);
        tvPBInfo = findViewById(R.id.tvPBInfo);
        tvVPTRegistrationNo = findViewById(R.id.tvVPTRegistrationNo);
        tvVPTComments = findViewById(R.id.tvVPTComments);
        rowVPTProgress = findViewById(R.id.rowVPTProgress);
        // The order here fixes which view is slot 0, 1, 2 and 3.
        photoViews = new ImageView[] {findViewById(R.id.VPTReportImage1), findViewById(R.id.VPTReportImage2), findViewById(R.id.VPTReportImage3), findViewById(R.id.VPTReportImage4)};
        for (int id : FormButtons)
            findViewById(id).setOnClickListener(this);

        // Must run before the photo arrays are used: new String[4] holds nulls, and ClearForm
        // replaces them with "" so Cancel's isEmpty checks and the save can read every slot.
        ClearForm();
        ShowUploadInfo();
        // Either registers for GPS fixes now or asks for the location permission and returns.
        StartGPS();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A single post is enough because each run of ShowGPS schedules the next one.
        handler.post(ShowGPS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the self-reposting loop so the GPS line is not redrawn while the activity is
        // paused.
        handler.removeCallbacks(ShowGPS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mlocManager stays null if permission was never granted, because StartGPS returns before
        // assigning it.
        if (mlocManager != null)
            mlocManager.removeUpdates(gpsInfo);
        dbAdapter.close();
    }

    @Override
    public void onClick(View v) {
        // The result dialog's buttons also land here, since ShowResult sets this activity as their
        // listener.
        switch (v.getId()) {
            case R.id.btnVPTType:
                ChangeTicketType();
                break;
            case R.id.btnVPTTakePhoto:
                TakeAPhoto();
                break;
            case R.id.btnVPTCreateTicket:
                CreateTicket();
                break;
            case R.id.btnVPTCancel:
                // Deletes the photo files of the filled slots before ClearForm forgets their
                // names; free slots hold "" and are skipped.
                for (String name : photoInfo)
                    if (!name.isEmpty())
                        new File(sPath, name).delete();
                ClearForm();
                tvAR5Info.setText("Ticket discarded");
                break;
            case R.id.btnVPTRestartGPS:
                StartGPS();
                break;
            case R.id.btnVPTRUploadTickets:
                UploadTickets();
                break;
            case R.id.btnShareVPT:
                // Shares the online numbers gathered by the last upload as plain text through the
                // system chooser.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "Virtual Parking Tickets issued: " + UploadedNumbers + "\nSee your Virtual Parking Tickets at www.vpt-service.example");
                startActivity(Intent.createChooser(share, "Share"));
                break;
            case R.id.btnSURL:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vpt-service.example")));
                break;
            case R.id.btnCloseResult:
                resultDialog.dismiss();
                break;
        }
    }

    /**
     * Registers gpsInfo afresh for every GPS fix, or asks for the location permission first.
     */
    public void StartGPS(){
        // GPS starts if either fine or coarse location is granted; the permission is requested
        // only when both are missing.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            // The answer arrives in onRequestPermissionsResult, which calls StartGPS again.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
            return;
        }
        mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Removing first means a restart leaves exactly one registration of gpsInfo, rather than
        // two.
        mlocManager.removeUpdates(gpsInfo);
        // minTime 0 and minDistance 0 ask for every fix the GPS provider produces.
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any single granted result is enough: for example, fine granted and coarse denied calls
        // StartGPS, whose check passes because fine is granted.
        for (int result : grantResults)
            if (requestCode == LOCATION_REQUEST && result == PackageManager.PERMISSION_GRANTED) {
                StartGPS();
                return;
            }
    }

    /**
     * Refreshes the GPS line every second while the activity runs. It stays red until the first
     * fix replaces GPSInfo's starting accuracy of 999 metres.
     */
    final Runnable ShowGPS = new Runnable() {
        @Override
        public void run() {
            tvAR3GPS.setText(gpsInfo.GetGPSStatusLabel() + " Accuracy: " + gpsInfo.GetAccuracy() + "m");
            // Red while the accuracy still reads exactly 999.0, green once a fix has replaced it.
            tvAR3GPS.setTextColor(getColor(gpsInfo.GetAccuracy() == 999.0f ? R.color.colourRed : R.color.colourGreen));
            // Reposting from inside run keeps a one-second refresh going until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    public void ChangeTicketType(){
        // Choosing index 5, "Other", opens the free-text dialog.
        final CharSequence[] items = { "Disabled Space Abuse", "Parent & Child Space Abuse", "Keep Clear Markings", "Keep Clear (School)", "Drop Off Zone Abuse","Other"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Ticket Type");
        // Item 0 is only highlighted; TicketType changes only when an item is clicked.
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The label itself is stored, so choosing "Other" stores "Other", and
                // TicketTypeText swaps in the free text.
                TicketType=items[item].toString();
                dialog.dismiss();
                tvVPTTType.setText(TicketTypeText());
                if (TicketType.equals("Other"))
                    TicketTypeOther();
            }
        });
        builder.create().show();
    }

    /**
     * Prefilled with the stored text, which is saved to preferences as "TicketTypeOther".
     */
    public void TicketTypeOther(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText(TicketTypeOther);
        builder.setMessage("Enter Ticket Type (max. 30 Characters)");
        // The 30-character filter also acts on setText, so the stored text is cut to 30 characters
        // before it is shown.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
        builder.setView(input);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Trim runs after the filter: "  Blocking the entrance to the car park" is cut to
                // 30 characters, then trimmed to the 28 characters "Blocking the entrance to the".
                TicketTypeOther=input.getText().toString().trim();
                // Saved at once, so the text survives restarts and is prefilled the next time the
                // dialog opens.
                getSharedPreferences(thePrefs, MODE_PRIVATE).edit().putString("TicketTypeOther",TicketTypeOther).apply();
                tvVPTTType.setText(TicketTypeText());
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                // Cancelling reopens the type list, and TicketType stays "Other".
                ChangeTicketType();
            }
        });
        builder.show();
    }

    String TicketTypeText(){
        // With "Other" chosen, the stored free text is shown and saved even when it is empty.
        return TicketType.equals("Other") ? TicketTypeOther : TicketType;
    }

    /**
     * The camera writes a new file in sPath, and the result returns to onActivityResult under
     * CAMERA_PIC_REQUEST.
     */
    public void TakeAPhoto(){
        // All four slots are full, so no camera is started.
        if (iPhotos==4){
            tvAR5Info.setText("Four photos taken, no room for more");
            return;
        }
        // The name is taken from the current time in milliseconds; PhotoProvider later resolves
        // only this name, inside the files directory.
        photoFile = new File(sPath, "VPT" + System.currentTimeMillis() + ".jpg");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this content Uri, because it cannot reach the app's
        // files directory by path.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.UriFor(photoFile));
        startActivityForResult(takePictureIntent, CAMERA_PIC_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode != CAMERA_PIC_REQUEST)
            return;
        if (resultCode != RESULT_OK) {
            // A cancelled camera leaves the slot free.
            photoFile.delete();
            return;
        }
        // Thumbnail, file name, time and position all go into slot iPhotos, and the increment then
        // moves to the next slot. The position is gpsInfo's value when the result arrives.
        photoViews[iPhotos].setImageBitmap(decodeFile(photoFile));
        photoInfo[iPhotos]=photoFile.getName();
        photoTime[iPhotos]=Now();
        photoLat[iPhotos]=String.valueOf(gpsInfo.GetGPSLat());
        photoLon[iPhotos]=String.valueOf(gpsInfo.GetGPSLon());
        iPhotos++;
    }

    /**
     * A thumbnail decoded with inSampleSize as vpt.decodeFile does: one more per halving that
     * keeps both sides at 70 pixels or more.
     */
    private Bitmap decodeFile(File f){
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the width and height, not the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        int width_tmp=o.outWidth, height_tmp=o.outHeight, scale=1;
        // Worked example for 400x300: 200x150 passes and scale becomes 2, 100x75 passes and scale
        // becomes 3, 50x37 fails, so inSampleSize is 3.
        while (width_tmp/2>=70 && height_tmp/2>=70){
            width_tmp/=2;
            height_tmp/=2;
            scale++;
        }
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize=scale;
        return BitmapFactory.decodeFile(f.getPath(), o2);
    }

    String Now(){
        // Locale.US keeps the digits and separators of the stored timestamp the same on any device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Priority order: photo, then ticket type, then GPS fix, as in vpt.
     */
    public void SetIssueButtonText(){
        if (iPhotos==0){
            IssueButtonText="Take a Picture";
            return;
        }
        // The type check runs only once at least one photo exists.
        if (TicketType.equals("Select Type...")){
            IssueButtonText="Select Ticket Type";
            return;
        }
        // A fix at longitude exactly 0 counts as no fix.
        if (gpsInfo.GetGPSLon()==0){
            IssueButtonText="Waiting on GPS";
            return;
        }
        IssueButtonText="Issue Ticket!";
    }

    public void CreateTicket(){
        // The checks are recomputed on each press, because the photo count, type or fix may have
        // changed since the last one.
        SetIssueButtonText();
        if (!IssueButtonText.equals("Issue Ticket!")){
            tvAR5Info.setText(IssueButtonText);
            return;
        }
        SharedPreferences sp = getSharedPreferences(thePrefs, MODE_PRIVATE);
        // Defaults to 1 on first run, as vpt reads it.
        int TicketNo = sp.getInt("TicketNo", 1);
        String sTicketNo = String.valueOf(TicketNo);
        // Stores OnlineNo "0", the marker SendTickets uses for a ticket the server has not
        // numbered yet. The registration is trimmed and upper-cased, so "  ab12 cde " becomes
        // "AB12 CDE". A return of -1 counts as a failed insert.
        if (dbAdapter.createVPT(sTicketNo, "0", String.valueOf(gpsInfo.GetGPSLat()), String.valueOf(gpsInfo.GetGPSLon()), TicketTypeText(),
                tvVPTRegistrationNo.getText().toString().trim().toUpperCase(), Now(),
                photoInfo[0], photoInfo[1], photoInfo[2], photoInfo[3], photoTime[0], photoTime[1], photoTime[2], photoTime[3],
                tvVPTComments.getText().toString()) == -1){
            tvAR5Info.setText("Ticket not saved");
            return;
        }
        // Photo positions are written by a second call keyed by the ticket number, after the row
        // exists.
        dbAdapter.updatePhotoGPS(sTicketNo, photoLat[0], photoLon[0], photoLat[1], photoLon[1], photoLat[2], photoLon[2], photoLat[3], photoLon[3]);
        // The counter advances only after a successful insert, so a failed save leaves the number
        // for the next attempt.
        sp.edit().putInt("TicketNo", TicketNo+1).apply();
        // ClearForm leaves the photo files on disk; the saved row still names them for the upload.
        ClearForm();
        tvAR5Info.setText("Ticket " + sTicketNo + " saved");
        ShowUploadInfo();
    }

    public void ClearForm(){
        TicketType="Select Type...";
        tvVPTTType.setText(TicketType);
        tvVPTRegistrationNo.setText("");
        tvVPTComments.setText("");
        for (int i=0; i<4; i++){
            photoViews[i].setImageResource(R.drawable.nophoto);
            // Chained assignment sets the slot's name, time, latitude and longitude to "".
            photoInfo[i]=photoTime[i]=photoLat[i]=photoLon[i]="";
        }
        iPhotos=0;
    }

    public void ShowUploadInfo(){
        // Counts every stored row, which covers tickets partly sent in an earlier run.
        Cursor c = dbAdapter.fetchAllTickets();
        tvUploadInfo.setText(c.getCount() + " ticket(s) stored, waiting to upload");
        c.close();
    }

    void SetButtonsEnabled(boolean enabled){
        for (int id : FormButtons)
            findViewById(id).setEnabled(enabled);
    }

    /**
     * Every stored ticket as its fetchAllTickets columns, in that order.
     */
    static List<String[]> ReadTickets(DBAdapter db){
        // Static and passed its adapter, so it can read rows through any open DBAdapter and not
        // only this activity's.
        Cursor c = db.fetchAllTickets();
        List<String[]> tickets = new ArrayList<>();
        while (c.moveToNext()){
            String[] ticket = new String[c.getColumnCount()];
            for (int i=0; i<ticket.length; i++)
                ticket[i]=c.getString(i);
            tickets.add(ticket);
        }
        // The cursor is closed here, so only plain arrays reach the upload thread.
        c.close();
        return tickets;
    }

    public void UploadTickets(){
        // The rows are read on the UI thread before the thread starts; the thread works from this
        // snapshot.
        final List<String[]> tickets = ReadTickets(dbAdapter);
        if (tickets.isEmpty()){
            tvAR5Info.setText("No tickets to upload");
            return;
        }
        // Path names are appended directly to this base, so it needs its trailing slash.
        final String sURL = getSharedPreferences(thePrefs, MODE_PRIVATE).getString("ServerURL", "https://www.vpt-service.example/");
        rowVPTProgress.setVisibility(View.VISIBLE);
        // Keeps the form and a second upload from starting while this run uses the rows;
        // SendTickets turns the buttons back on when it finishes.
        SetButtonsEnabled(false);
        // Network calls run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SendTickets(sURL, tickets);
            }
        }).start();
    }

    /**
     * Runs on the upload thread. Each step is marked in VPTData as it succeeds, and the first
     * failure ends the run, so the next upload sends only what is left. Indexes follow
     * fetchAllTickets: 1 TicketNo, 2 OnlineNo, 3 lat, 4 lon, 5 TicketType, 6 RegNo,
     * 7 DateTimeLogged, 8-11 DateTimePhoto1-4, 12-15 photo1info-photo4info, 16 comments,
     * 17-24 lat and lon of photos 1-4.
     */
    void SendTickets(String sURL, List<String[]> tickets){
        int sent=0;
        String numbers="", error=null;
        try {
            for (String[] ticket : tickets){
                ShowProgress("Uploading ticket " + (sent+1) + " of " + tickets.size());
                // A ticket numbered in an earlier, failed run already has its OnlineNo and goes
                // straight to its photos.
                String OnlineNo=ticket[2];
                if (OnlineNo.equals("0")){
                    OnlineNo=SendVirtualTicket(sURL, ticket);
                    // A reply of "0" is turned into an exception, so the catch below ends the
                    // whole run.
                    if (OnlineNo.equals("0"))
                        throw new IOException("Ticket " + ticket[1] + " refused by the server");
                    // The number is recorded before the photos are sent, so a retry does not
                    // register the ticket again.
                    dbAdapter.updateOnline(ticket[1], OnlineNo);
                }
                for (int PhotoNo=1; PhotoNo<=4; PhotoNo++){
                    // Photo names sit at indexes 12 to 15, which is 11 plus the photo number.
                    String picinfo=ticket[11+PhotoNo];
                    // null or "" means the slot was never filled or was already sent.
                    if (picinfo == null || picinfo.isEmpty())
                        continue;
                    sendPicture(sURL, ticket, PhotoNo, OnlineNo);
                    // The stored name is cleared only after the post succeeds, then the file is
                    // deleted, so a later run resends only the photos that failed.
                    dbAdapter.updatePicinfo(ticket[1], "", String.valueOf(PhotoNo));
                    new File(sPath, picinfo).delete();
                }
                // The finished row is removed by its online number, while the updates above use
                // the local ticket number.
                dbAdapter.deleteVPT(OnlineNo);
                // Builds a list such as "1051, 1052" from the tickets that finished.
                numbers += (numbers.isEmpty() ? "" : ", ") + OnlineNo;
                sent++;
            }
        } catch (Exception e) {
            // A non-null error is what makes ShowResult report a failure.
            error = "Error:" + e.getMessage();
        }
        // sent counts only finished tickets: a failure on the second of three gives "1 of 3
        // tickets sent".
        final String sResult1 = sent + " of " + tickets.size() + " tickets sent", sResult2 = error;
        UploadedNumbers = numbers;
        // View changes and the dialog must run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rowVPTProgress.setVisibility(View.GONE);
                SetButtonsEnabled(true);
                ShowUploadInfo();
                ShowResult(sResult1, sResult2);
            }
        });
    }

    void ShowProgress(final String text){
        // Called from the upload thread, so the label update is posted to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvPBInfo.setText(text);
            }
        });
    }

    /**
     * Sends the ticket as vpt.SendVirtualTicket does, with its comments and time, and returns the
     * server's reply: the ticket's online number, or "0" when it is refused.
     */
    public String SendVirtualTicket(String sURL, String[] ticket) throws Exception {
        final String NAMESPACE = "https://www.vpt-service.example/";
        final String METHOD_NAME = "VirtualParkingTicket";
        // The SOAP action is the namespace followed by the method name.
        final String SOAP_ACTION = NAMESPACE + METHOD_NAME;

        SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
        Request.addProperty("UID","Void");
        Request.addProperty("Lat",ticket[3]);
        Request.addProperty("Lon",ticket[4]);
        Request.addProperty("TicketNo",ticket[1]);
        Request.addProperty("RegNo",ticket[6]);
        Request.addProperty("TicketType",ticket[5]);
        Request.addProperty("Comments",ticket[16]);
        Request.addProperty("DateTimeLogged",ticket[7]);

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Sets ksoap2's .NET-style encoding of the request.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(Request);
        // The endpoint is sURL plus "WebServiceVPT.asmx", which is why sURL needs its trailing
        // slash.
        new HttpTransportSE(sURL + "WebServiceVPT.asmx").call(SOAP_ACTION, soapEnvelope);
        // The reply is taken as text, so SendTickets can compare it with "0".
        return soapEnvelope.getResponse().toString();
    }

    /**
     * Posts the JPEG as vpt.sendPicture does, with the photo's number, time and position as more
     * headers. Anything but HTTP 200 throws.
     */
    private void sendPicture(String sURL, String[] ticket, int PhotoNo, String OnlineNo) throws IOException {
        File photo = new File(sPath, ticket[11+PhotoNo]);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // Only the bounds are decoded, to choose the PorL header.
        BitmapFactory.decodeFile(photo.getPath(), o);

        HttpURLConnection con = (HttpURLConnection) new URL(sURL + "photosVPT/picupload.aspx").openConnection();
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestMethod("POST");
        con.setRequestProperty("Connection", "Keep-Alive");
        con.setRequestProperty("Content-Type", "multipart/form-data");
        con.setRequestProperty("VPTNo", OnlineNo);
        // "1" for landscape, "2" for portrait.
        con.setRequestProperty("PorL", o.outWidth > o.outHeight ? "1" : "2");
        con.setRequestProperty("PhotoNo", String.valueOf(PhotoNo));
        // Header indexes come from the photo number: for photo 2 the time is at 9, the latitude at
        // 19 and the longitude at 20.
        con.setRequestProperty("DateTimePhoto", ticket[7+PhotoNo]);
        con.setRequestProperty("Lat", ticket[15+2*PhotoNo]);
        con.setRequestProperty("Lon", ticket[16+2*PhotoNo]);

        // The body is the raw JPEG bytes, copied in 64 KiB chunks; try-with-resources closes both
        // streams before the response code is read.
        try (FileInputStream f = new FileInputStream(photo); OutputStream dos = con.getOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = f.read(buffer)) > 0)
                dos.write(buffer, 0, bytesRead);
        }
        // Any status other than 200 throws, which ends the run in SendTickets and leaves this
        // photo's name stored for the next upload.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("Photo " + PhotoNo + " of ticket " + OnlineNo + " not sent: HTTP " + con.getResponseCode());
    }

    public void ShowResult(String sResult1, String sError){
        // Inflated afresh for each result, so nothing from an earlier dialog carries over.
        View view = getLayoutInflater().inflate(R.layout.share_alert_dialog, null);
        ((TextView) view.findViewById(R.id.tvResultHeading)).setText(sError == null ? "Upload complete" : "Upload failed");
        ((TextView) view.findViewById(R.id.tvVPTUpload_Result1)).setText(sResult1);
        ((TextView) view.findViewById(R.id.tvVPTUpload_Result2)).setText(sError == null ? "Ticket numbers: " + UploadedNumbers : sError);
        // These ids are handled by this activity's onClick, next to the form buttons.
        view.findViewById(R.id.btnShareVPT).setOnClickListener(this);
        view.findViewById(R.id.btnSURL).setOnClickListener(this);
        view.findViewById(R.id.btnCloseResult).setOnClickListener(this);
        resultDialog = new AlertDialog.Builder(this).setView(view).create();
        resultDialog.show();
    }
}
