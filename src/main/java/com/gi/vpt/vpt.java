/*
 * Runs a single-screen parking-ticket app: the user picks a ticket type, can enter a registration,
 * takes a camera photo and waits for a GPS fix. The ticket is then sent to a SOAP web service, and
 * the resized photo is posted over HTTP. onCreate builds one custom view whose startVPT measures
 * the screen, prepares paints, starts GPS updates and loads saved counters. Touches go through
 * onTouchEvent to per-state handlers, while onDraw paints the current state and also moves
 * Startup1 to Startup2 and Sending to Result. The camera writes VPT2.jpg, and onActivityResult
 * derives VPTm.jpg (uploaded) and VPTs.jpg (drawn as a thumbnail) from it. Outer fields such as
 * gotpic, TicketType, dLon and PorL are shared by the button logic, drawing and sending code.
 */
package com.gi.vpt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Objects;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class vpt extends Activity {

    /**
     * The only content view; onDestroy uses its location manager and listener to stop GPS updates.
     */
    private VirtualParkingTicketsView mVirtualParkingTicketsView;

    /**
     * URI passed to the camera as EXTRA_OUTPUT so the full-size picture lands in VPT2.jpg under
     * sPath.
     */
    Uri outputFileUri;
    /**
     * iExifWidth and iExifHeight are filled by getExifOrientation from the EXIF size tags;
     * iSmallWidth and iSmallHeight are target sizes computed from them in onActivityResult.
     */
    int iSmallWidth,iSmallHeight,iExifWidth,iExifHeight;
    /**
     * Only results with this code are processed; the location-settings screens are started with
     * code 0, so their return never reaches the photo path.
     */
    final int CAMERA_PIC_REQUEST = 1;
    /**
     * Holds the decoded photo; onActivityResult turns it into 1024 by 768, 768 by 1024 or a
     * ratio-kept size with a long side of 1024, then saves it as the medium picture.
     */
    Bitmap fullsize;
    Bitmap smallPic;
    /**
     * Set once the camera returns OK and cleared by "Issue Another Ticket"; it gates the issue
     * button, the thumbnail drawing and the photo upload.
     */
    boolean gotpic = false;
    /**
     * TicketNo comes from preferences (default 1) and is incremented and saved only after a
     * successful SOAP call. width_tmp and height_tmp are left by decodeFile as the halved image
     * size.
     */
    int TicketNo = 0,width_tmp,height_tmp;
    /**
     * "*Optional" is a placeholder: it is drawn and sent as it stands until the user enters a
     * registration.
     */
    String RegNo="*Optional";
    String TextPhotoSendResult="Photo not sent.";
    /**
     * "1" landscape, "2" portrait, "0" before any photo has been processed.
     */
    String PorL="0";
    String sPhotoState="Take Photo";
    File smallPicture,mediumPicture,bigPicture;
    /**
     * Set when the camera returns no intent, meaning the picture exists only in the file; nothing
     * in this class sets it back to false.
     */
    Boolean isExif=false;
    long mediumbytes;
    /**
     * The app's internal files directory, set in onCreate before any photo can be taken; all three
     * picture files live here.
     */
    String sPath;
    /**
     * Recomputed by SetIssueButtonText; TestTextEntry compares it to pick the action of the bottom
     * button, and onDraw compares it to pick its colour.
     */
    String IssueButtonText="Select Ticket Type";

    /**
     * Both stay 0.0 until the first fix and return to 0.0 when the provider is disabled; dLon == 0
     * is read as "no fix yet".
     */
    Double dLat=0.0, dLon=0.0;
    String TicketType="Select Type...";
    /**
     * Pixels per layout unit: the layout is drawn in a 240-unit-wide design space. 0 means not yet
     * measured. For example, a 720-pixel-wide screen gives 3.0, so Scaled(40) is 120 pixels.
     */
    float screenScale = 0;
    /**
     * Free text used as the ticket type when "Other" is chosen; it is persisted in preferences.
     */
    String TicketTypeOther="";


    /**
     * Handles only a successful camera result. It decodes a downsampled copy of VPT2.jpg and
     * orients and scales it to a long side of 1024. It saves that copy as VPTm.jpg, then writes a
     * screen-sized thumbnail to VPTs.jpg for onDraw.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {

            try {
                // When the camera returns no intent, the picture is only in VPT2.jpg, so its EXIF
                // tags decide the orientation further down.
                if (data != null) {
                    Bitmap photo = (Bitmap) data.getExtras().get("data");

                } else {
                    isExif=true;

                    sPhotoState="Change Photo "+String.valueOf(getBitmapRotation(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set before processing so that the recomputed button text moves past "Take a
            // Picture".
            gotpic = true;
            SetIssueButtonText();
            sPhotoState="Change Photo";

            bigPicture = new File(sPath, "/VPT2.jpg");
            mediumPicture = new File(sPath, "/VPTm.jpg");
            smallPicture = new File(sPath, "/VPTs.jpg");

            // decodeFile also sets width_tmp and height_tmp, which the non-EXIF branch below uses
            // to choose portrait or landscape.
            fullsize = decodeFile(bigPicture);
            int Orientation=0;
            int Rotation=0;

            if (isExif) {
                Orientation = getExifOrientation();
                if (Orientation > 10) {
                    if (iExifHeight > iExifWidth) {
                        iSmallWidth = 1024*iExifWidth/iExifHeight;
                        iSmallHeight = 1024;
                        PorL = "2";
                    } else {
                        iSmallWidth = 1024;
                        iSmallHeight = 1024*iExifHeight/iExifWidth;
                        PorL = "1";
                    }
                    fullsize = Bitmap.createScaledBitmap(fullsize, iSmallWidth, iSmallHeight, true);

                } else {

                    // Tag 6 turns 90, 8 turns 270 and 3 turns 180; any other tag in 1 to 8 turns
                    // 0.
                    Rotation=getBitmapRotation(Orientation);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(Rotation);
                    fullsize = Bitmap.createScaledBitmap(fullsize, 1024, 768, true);
                    // Turning a 1024 by 768 bitmap by 90 or 270 yields a 768 by 1024 bitmap, which
                    // the switch below then sizes and marks as portrait.
                    fullsize = Bitmap.createBitmap(fullsize, 0, 0, 1024, 768, matrix, true);

                }

                Matrix matrix = new Matrix();

            // Quarter turns mark the picture portrait ("2"), while 0 and 180 mark it landscape
            // ("1"). PorL goes to the server as a header, and onDraw uses "2" to pick the portrait
            // thumbnail frame. The picture was turned above, so the matrix stays unturned, and
            // pictures sized by their ratio keep their size and PorL.
            if (Orientation <= 10) switch(Rotation) {
                case 90:
                case 270:
                    try {
                        fullsize = Bitmap.createScaledBitmap(fullsize, 768, 1024, true);
                        fullsize = Bitmap.createBitmap(fullsize, 0, 0, 768, 1024, matrix, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PorL = "2";
                    break;
                case 0:
                case 180:
                    try {
                        fullsize = Bitmap.createScaledBitmap(fullsize, 1024, 768, true);
                        fullsize = Bitmap.createBitmap(fullsize, 0, 0, 1024, 768, matrix, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PorL = "1";
                    break;
                }
            }
            else {
                // Without EXIF, the shape of the downsampled image decides the orientation; equal
                // sides count as portrait.
                if (width_tmp > height_tmp) {
                    // decodeFile returns null when the file cannot be read; requireNonNull turns
                    // that into a NullPointerException, which no catch in this method handles.
                    fullsize = Bitmap.createScaledBitmap(Objects.requireNonNull(fullsize), 1024, 768, true);
                    PorL = "1";
                } else {
                    fullsize = Bitmap.createScaledBitmap(fullsize, 768, 1024, true);
                    PorL = "2";
                }
            }


            //Save medium picture

            try {
                // JPEG quality 70. This file is the one sendPicture posts after the ticket is
                // issued.
                FileOutputStream out = new FileOutputStream(mediumPicture);
                fullsize.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.close();
                mediumbytes = mediumPicture.length();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Save Small Picture.

            try {
                // This step and the next both write VPTs.jpg, so onDraw shows the output of the
                // last step that succeeds.
                if (PorL.equals("1")) {
                    smallPic = Bitmap.createScaledBitmap(fullsize, Scaled(80), Scaled(60), true);
                } else {
                    smallPic = Bitmap.createScaledBitmap(fullsize, Scaled(60), Scaled(80), true);
                }

                FileOutputStream out2 = new FileOutputStream(smallPicture);
                smallPic.compress(Bitmap.CompressFormat.JPEG, 70, out2);
                out2.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Save super small picture.

            try {
                // Ratio-kept thumbnail with a long side of 186; for example, 3264 by 2448 gives
                // 186 by 139, since 186*2448/3264 is 139.5 and is truncated. The non-EXIF path
                // leaves Orientation at 0 and takes the fixed sizes instead.
                if (Orientation > 10){
                        if (iExifHeight > iExifWidth) {
                            iSmallWidth = 186*iExifWidth/iExifHeight;
                            iSmallHeight = 186;
                        } else {
                            iSmallWidth = 186;
                            iSmallHeight = 186*iExifHeight/iExifWidth;
                        }

                        smallPic = Bitmap.createScaledBitmap(fullsize, iSmallWidth, iSmallHeight, true);

                }
                else{
                    if (PorL.equals("1")) {
                        smallPic = Bitmap.createScaledBitmap(fullsize, 186, 140, true);
                    } else {
                        smallPic = Bitmap.createScaledBitmap(fullsize, 140, 186, true);
                    }
                }

                FileOutputStream out3 = new FileOutputStream(smallPicture);
                smallPic.compress(Bitmap.CompressFormat.JPEG, 70, out3);
                out3.close();
                // The final thumbnail is rescaled by half of the shorter screen side over 240. For
                // example, a 1080 by 1920 screen gives 4.5, so a 186 by 140 thumbnail becomes 418
                // by 315 pixels.
                int smallPicWidth = smallPic.getWidth();
                int smallPicHeight = smallPic.getHeight();

                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width,height;
                width = size.x;
                height = size.y;
                double smallPicScale;
                if(width>height){
                    smallPicScale = height / 240.0;
                }
                else
                    smallPicScale = width / 240.0;


                Bitmap b = Bitmap.createScaledBitmap(smallPic,(int)(smallPicWidth*smallPicScale/2) ,(int)( smallPicHeight*smallPicScale/2) ,true);
                final FileOutputStream out4;

                try {
                    out4 = new FileOutputStream(smallPicture);
                    b.compress(Bitmap.CompressFormat.JPEG, 70, out4);
                    out4.close();
                }
                catch (Exception e){
                    e.getMessage();
                }




            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    private int getExifOrientation(){
        int Orientation= 99;
        try {
            ExifInterface intf = new ExifInterface(sPath + "/VPT2.jpg");
            Orientation = intf.getAttributeInt(ExifInterface.TAG_ORIENTATION,0);
            iExifWidth=Integer.parseInt(intf.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            iExifHeight = Integer.parseInt(intf.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));

            // No orientation tag: 11 marks portrait, 88 landscape
            if (Orientation==0){
                if (iExifWidth<iExifHeight){

                    Orientation=11;
                }
                else
                    Orientation=88;
            }
        }
        catch (IOException e){
            return 99;
        }
        return Orientation;
    }

    /**
     * Reads only the orientation tag, defaulting to 1 when it is absent and returning 99 when the
     * file cannot be opened.
     */
    private int getExifOrientation2(){
        int Orientation= 99;
        try {
            ExifInterface intf = new ExifInterface(sPath + "/VPT2.jpg");
            Orientation = intf.getAttributeInt(ExifInterface.TAG_ORIENTATION,1);

        }
        catch (IOException e){
            return 99;
        }
        return Orientation;
    }

    /**
     * Maps EXIF orientation to degrees: 6 gives 90, 8 gives 270 and 3 gives 180, while 99 passes
     * through unchanged. Everything else, including 1, 11 and 88, gives 0.
     */
    private int getBitmapRotation(int Orientation){
        if (Orientation==6)
            return (90);
        if (Orientation==8)
            return (270);
        if (Orientation==3)
            return(180);
        if (Orientation==99)
            return(99);
        return(0);
    }


    /**
     * Two passes: the first reads only the bounds, and the second decodes with a sample size.
     * scale counts halvings plus one rather than a power of two. For example, 4000 by 3000 halves
     * five times to 125 by 93 and stops, since 62 would fall below 70, leaving scale 6. Returns
     * null if either read throws.
     */
    private Bitmap decodeFile(File f){
        Bitmap b = null;
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try{
            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();
        }
        catch(IOException e)
        {
            return null;
        }

        //Find the correct scale value.
        final int REQUIRED_SIZE=70;
        int scale=1;

        width_tmp=o.outWidth;
        height_tmp=o.outHeight;

        while(true){
            if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
                break;
            width_tmp/=2;
            height_tmp/=2;
            scale++;
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize=scale;
        try{
            FileInputStream fis2 = new FileInputStream(f);
            b=BitmapFactory.decodeStream(fis2, null, o2);
            fis2.close();
        }
        catch(IOException e)
        {
            return null;
        }

        return b;
    }


    /**
     * Posts the bytes of VPTm.jpg as the raw request body, with the ticket number from the SOAP
     * reply and PorL as headers. It runs on the worker thread started in onDraw. The copy loop
     * sizes each read by available(), capped at 1 MiB, and stops when a read returns 0 or -1. Any
     * completed exchange, whatever its status code, sets "Photo uploaded OK" and returns true;
     * only an exception gives "Error:" and false.
     */
    private boolean sendPicture(File filename)    {


        String StoredPath = sPath+"/VPTm.jpg";
        TextPhotoSendResult="Sending photo...";

        try{

            FileInputStream f = new FileInputStream(new File(StoredPath));
            HttpURLConnection con = (HttpURLConnection) new URL("https://www.vpt-service.example/photosVPT/picupload.aspx").openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data");
            con.setRequestProperty("VPTNo", TextNewVPTNo);
            con.setRequestProperty("PorL",PorL);

            DataOutputStream dos = new DataOutputStream(con.getOutputStream());
            int bytesA = f.available();
            int bufferSize = Math.min(bytesA, 1024 * 1024);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = f.read(buffer, 0, bufferSize);

            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesA = f.available();
                bufferSize = Math.min(bytesA, 1024 * 1024);
                bytesRead = f.read(buffer, 0, bufferSize);
            }

            // Reading the response code makes the connection send the request and wait for the
            // reply.
            con.getResponseCode();
            con.getResponseMessage();

            f.close();
            dos.flush();
            dos.close();
            TextPhotoSendResult = "Photo uploaded OK";
            return(true);
        } catch (Exception e)
        {
            TextPhotoSendResult = "Error:"+e.getMessage();
            return(false);
        }
    }


    /**
     * The view must exist before startVPT. sPath is set here so that TakeAPhoto and
     * onActivityResult can build file paths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVirtualParkingTicketsView = new VirtualParkingTicketsView(this);

        setContentView(mVirtualParkingTicketsView);


        sPath=getFilesDir().toString();
        mVirtualParkingTicketsView.startVPT();

    }

    /**
     * mlocManager is assigned in startVPT before the permission check, so the check only guards
     * against startVPT not having run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVirtualParkingTicketsView.mlocManager != null)
            mVirtualParkingTicketsView.mlocManager.removeUpdates(mVirtualParkingTicketsView.locListen);
    }

    /**
     * Each resume, including the first one after onCreate, starts the addticket activity and
     * finishes this one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this,addticket.class);
        startActivity(intent);
        finish();

    }


    /**
     * Converts layout units to pixels, truncating; it returns 0 for every input until startVPT
     * sets screenScale.
     */
    public int Scaled(int x){
        return (int)(x * screenScale);
    }

    /**
     * Priority order: photo, then ticket type, then GPS, then ready. Calls made inside the view or
     * its listener resolve to the view's own method of the same name, which also redraws; this
     * outer one is reached from onActivityResult.
     */
    public void SetIssueButtonText(){
        if (gotpic==false){
            IssueButtonText="Take a Picture";
            return;
        }
        if (TicketType=="Select Type..."){
            IssueButtonText="Select Ticket Type";
            return;
        }
        // A fix at exactly longitude 0 would also read as "Waiting on GPS".
        if (dLon==0){
            IssueButtonText="Waiting on GPS";
            return;
        }
        IssueButtonText="Issue Ticket!";
    }

    /**
     * Ticket number returned by the SOAP call. It is sent as the VPTNo header, and "0" suppresses
     * the photo upload.
     */
    String TextNewVPTNo;
    /**
     * Message drawn under "Server Response :"; it goes from the wait text to the server reply,
     * then to the decorated result set by the worker thread.
     */
    String TextDataSendResult;

    /**
     * Full-screen custom view with a small state machine: iState selects both what onDraw paints
     * and how touches are interpreted.
     */
    class VirtualParkingTicketsView extends View {

        /**
         * Startup1 is left on the first draw and Startup2 shows the splash screen; a touch in
         * either goes to TextEntry. Sending is drawn once and then becomes Result. Touches during
         * Sending are ignored.
         */
        final int STATE_Startup1=1;
        final int STATE_Startup2=2;
        final int STATE_TextEntry=3;
        final int STATE_Sending=4;
        final int STATE_Result=5;

        int iState = STATE_Startup1;

        int TouchX, TouchY;
        int screenX,screenY,animIter,maxIter;
        boolean rightInOne;

        Display display = getWindowManager().getDefaultDisplay();
        Paint textPaint1 = new Paint();
        Paint textPaint2 = new Paint();
        Paint textPaint3 = new Paint();
        Paint textPaintFrank = new Paint();
        Paint linePaint1= new Paint();
        Paint linePaint2= new Paint();
        Paint linePaint3= new Paint();

        String GPSState = "Waiting on GPS...";
        /**
         * Guards the Result state so that only the first Result draw starts the network thread;
         * "Issue Another Ticket" clears it.
         */
        boolean VPTSent=false;

        /**
         * Preferences file holding the keys "TicketNo" and "TicketTypeOther".
         */
        public static final String thePrefs = "MyPrefs";
        LocationManager mlocManager;
        LocationListener locListen;

        float GPSAccuracy;

        /**
         * Seven decimal places with grouping; for example, 51.5 is drawn as 51.5000000.
         */
        DecimalFormat df7 = new DecimalFormat("#,###,###,##0.0000000");

        public VirtualParkingTicketsView(Context context){
            super(context);
        }

        /**
         * Sizes depend on screenScale, so this must run after it is set; startVPT calls it only
         * once, when the scale is first computed.
         */
        public void setPaintStuff(){

            if (screenX>screenY){
                maxIter=screenX;
            }
            else
                maxIter=screenY;
            textPaint1.setARGB(255, 255, 255, 255);
            textPaint1.setTextSize(Scaled(12));
            textPaint2.setARGB(255, 0, 255, 128);
            textPaint2.setTextSize(Scaled(12));
            textPaint3.setARGB(255, 255, 255, 0);

            textPaint3.setTextSize(Scaled(14));
            textPaint3.setTextAlign(Paint.Align.CENTER);

            Typeface frankfurt = Typeface.createFromAsset(getAssets(),"Franks.ttf");
            textPaintFrank.setTypeface(frankfurt);

            textPaintFrank.setTextAlign(Paint.Align.CENTER);
            textPaintFrank.setARGB(255, 0, 0, 0);

            linePaint1.setARGB(255, 64, 255, 255);
            linePaint1.setStrokeWidth(Scaled(6));

            linePaint2.setARGB(255, 255, 255, 0);
            linePaint2.setStyle(Paint.Style.STROKE);
            linePaint2.setStrokeWidth(Scaled(2));

            linePaint3.setStyle(Paint.Style.FILL);


        }

        /**
         * Order matters: the screen is measured, the scale is set and the paints are prepared
         * before any draw uses Scaled. If neither location permission is granted, it returns
         * before requesting GPS updates and before loading the preferences, leaving TicketNo at 0
         * and TicketTypeOther empty.
         */
        public void startVPT(){
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenX = size.x;
            screenY = size.y;
            if (screenScale == 0){
                screenScale = screenX/240f;
                setPaintStuff();

            }

            mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locListen = new GPSLocationListener();
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                return;
            }
            // A minimum time and distance of 0 ask for every update the GPS provider produces.
            mlocManager.requestLocationUpdates(LocationManager. GPS_PROVIDER, 0, 0, locListen);

            SharedPreferences sp = getSharedPreferences(thePrefs, MODE_PRIVATE);
            TicketNo = sp.getInt("TicketNo", 1);
            TicketTypeOther = sp.getString("TicketTypeOther", "Other");

            invalidate();
        }

        /**
         * Writes the shared coordinates read by SetIssueButtonText, onDraw and SendVirtualTicket.
         */
        public class GPSLocationListener implements LocationListener {

            @Override
            public void onLocationChanged(Location location) {
                dLat = location.getLatitude();
                dLon = location.getLongitude();
                GPSAccuracy=location.getAccuracy();
                GPSState="Received :-";
                // Resolves to the view's version, which also invalidates, so the new coordinates
                // are redrawn.
                SetIssueButtonText();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                GPSState="GPS Enabled";
            }

            @Override
            public void onProviderDisabled(String provider) {
                GPSState="GPS Disabled";

                // Zeroing dLon makes the next button recomputation read as "Waiting on GPS".
                dLat=0.0;dLon=0.0;
            }
        }

        /**
         * Returning true for every event keeps the gesture stream coming, so ACTION_UP arrives;
         * only the lift acts.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int eventX = (int) event.getX();
            int eventY = (int) event.getY();
            if (event.getAction() == MotionEvent.ACTION_UP) {
                TouchX = eventX;
                TouchY = eventY;
                TestActionUp(eventX, eventY);
                invalidate();
            }
            return true;
        }

        public void TestActionUp(int eventX, int eventY){
            switch (iState){
                case STATE_Startup1:
                    iState=STATE_TextEntry;
                    break;
                case STATE_Startup2:
                    iState=STATE_TextEntry;
                    break;
                case STATE_TextEntry:
                    TestTextEntry(eventX,eventY);
                    break;
                case STATE_Result:
                    TestResult(eventX,eventY);
                    break;
            }

        }

        /**
         * Only the Y coordinate is tested, in layout units: 140 to 170 starts another ticket, 180
         * to 210 opens location settings and 220 to 250 exits. For example, at scale 3 a lift at
         * y=450 falls between 420 and 510 and starts another ticket. Ticket type, registration and
         * PorL are kept for the next ticket.
         */
        public void TestResult(int eventX,int eventY){
            if (eventY> Scaled(140) && eventY<Scaled(170)) {
                iState=STATE_TextEntry;
                VPTSent=false;
                gotpic=false;
                sPhotoState="Take Photo";
            }
            if (eventY> Scaled(180) && eventY<Scaled(210)) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
            }
            if (eventY> Scaled(220) && eventY<Scaled(250))
                ExitEase();

        }

        /**
         * Y bands in layout units match the boxes drawn in onDraw: 40 to 70 ticket type, 79 to 109
         * registration, 180 to 210 photo, 220 to 250 issue and 260 to 290 exit. X is ignored. When
         * the issue band reads "Waiting on GPS", nothing happens.
         */
        public void TestTextEntry(int eventX,int eventY){
            if (eventY>Scaled(40) && eventY<Scaled(70)) {
                ChangeTicketType();

                return;
            }
            if (eventY>Scaled(79) && eventY<Scaled(109)) {
                ChangeRegistration();

                return;
            }
            if (eventY>Scaled(180) && eventY<Scaled(210)) {
                TakeAPhoto();
                return;
            }

            if (eventY>Scaled(220) && eventY<Scaled(250)) {
                if (Objects.equals(IssueButtonText, "Select Ticket Type")){
                    ChangeTicketType();
                    return;
                }
                if (IssueButtonText== "Take a Picture"){
                    TakeAPhoto();
                    return;
                }
                // The Sending frame draws the wait message and then switches to Result. The first
                // Result draw starts the network calls on their own thread.
                if (IssueButtonText== "Issue Ticket!"){
                    TextDataSendResult="Please wait... sending to server.";
                    iState=STATE_Sending;
                    invalidate();
                    return;
                }
                return;
            }
            if (eventY>Scaled(260) && eventY<Scaled(290)) {
                ExitEase();
                return;

            }

        }

        /**
         * The camera writes straight to VPT2.jpg, and the result returns through onActivityResult
         * with CAMERA_PIC_REQUEST. The button text recomputed here still reflects the previous
         * photo state, since gotpic changes only when the result arrives.
         */
        public void TakeAPhoto(){
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                String bigPath = sPath + "/VPT2.jpg";
                bigPicture = new File(bigPath);
                outputFileUri = PhotoProvider.UriFor(bigPicture);


            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(takePictureIntent, CAMERA_PIC_REQUEST);
            SetIssueButtonText();
            return;
        }

        /**
         * Ends the process at once, without the activity lifecycle callbacks such as onDestroy.
         */
        public void ExitEase(){
            System.exit(0);
        }

        /**
         * Item 0 is pre-selected, but nothing is stored until the user taps an item. Choosing
         * "Other" opens the free-text dialog right after this one closes.
         */
        public void ChangeTicketType(){
            final CharSequence[] items = { "Disabled Space Abuse", "Parent & Child Space Abuse", "Keep Clear Markings", "Keep Clear (School)", "Drop Off Zone Abuse","Other"};
            AlertDialog.Builder builder = new AlertDialog.Builder(mVirtualParkingTicketsView.getContext());
            builder.setTitle("Select Ticket Type");
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    TicketType=items[item].toString();
                    dialog.dismiss();
                    SetIssueButtonText();
                    if (TicketType=="Other")
                        TicketTypeOther();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        /**
         * The text field is pre-filled only when a custom type was saved before. Ok trims and
         * persists the text, and an empty entry is allowed. Cancel reopens the type chooser, while
         * TicketType stays "Other".
         */
        public void TicketTypeOther(){

            AlertDialog.Builder builder = new AlertDialog.Builder(mVirtualParkingTicketsView.getContext());
            final EditText input = new EditText(mVirtualParkingTicketsView.getContext());
            if(TicketTypeOther!="Other")
                input.setText(TicketTypeOther);
            builder.setMessage("Enter Ticket Type (max. 50 Characters)");
            // The filter caps the entry at 30 characters.
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
            builder.setView(input);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString().trim();
                    TicketTypeOther=value;
                    SharedPreferences sp = getSharedPreferences(thePrefs, MODE_PRIVATE);
                    SharedPreferences.Editor speditor = sp.edit();
                    speditor.putString("TicketTypeOther",TicketTypeOther);
                    speditor.apply();
                    invalidate();

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    dialog.cancel();
                    ChangeTicketType();
                }
            });
            builder.show();

        }

        /**
         * Entry is limited to one line of 15 characters and stored trimmed and upper-cased; unlike
         * the custom type, it is not persisted.
         */
        public void ChangeRegistration(){

            AlertDialog.Builder builder = new AlertDialog.Builder(mVirtualParkingTicketsView.getContext());
            final EditText input = new EditText(mVirtualParkingTicketsView.getContext());
            if (RegNo!="*Optional")
                input.setText(RegNo);
            input.setSingleLine();
            input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
            input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            builder.setMessage("Enter Registration Number");
            builder.setView(input);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString().trim();
                    RegNo=value.toUpperCase();
                    invalidate();

                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                    dialog.cancel();
                }
            });
            builder.show();

        }

        /**
         * Busy-waits by polling the clock rather than sleeping, keeping the calling thread fully
         * occupied for the given milliseconds.
         */
        public void mPause(int milliseconds){
            long timeStart;
            timeStart = System.currentTimeMillis();
            while (System.currentTimeMillis()<timeStart+milliseconds){
            }
        }

        public void SetIssueButtonText(){
            if (gotpic==false){
                IssueButtonText="Take a Picture";
                invalidate();
                return;
            }
            if (TicketType=="Select Type..."){
                IssueButtonText="Select Ticket Type";
                invalidate();
                return;
            }
            if (dLon==0){
                IssueButtonText="Waiting on GPS";
                invalidate();
                return;
            }
            IssueButtonText="Issue Ticket!";
            invalidate();
        }

        /**
         * Runs on the worker thread started by the Result state. The reply text becomes both the
         * shown result and the ticket number for the photo upload. TicketNo is incremented and
         * saved only on success. Any Throwable, including a reply that is not a SoapPrimitive,
         * sets the fixed error text, which the worker matches exactly.
         */
        public void SendVirtualTicket(){
            final String NAMESPACE = "https://www.vpt-service.example/";
            final String METHOD_NAME = "VirtualParkingTicket";
            final String SOAP_ACTION = NAMESPACE + METHOD_NAME;
            final String URL = "https://www.vpt-service.example/WebServiceVPT.asmx";


            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("UID","Void");
            Request.addProperty("Lat",String.valueOf(dLat));
            Request.addProperty("Lon",String.valueOf(dLon));
            Request.addProperty("TicketNo",String.valueOf(TicketNo));
            Request.addProperty("RegNo",RegNo);
            // For "Other", the free text the user typed is sent instead of the word itself.
            if (TicketType=="Other"){
                Request.addProperty("TicketType",TicketTypeOther);
            }
            else
                Request.addProperty("TicketType",TicketType);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // Makes ksoap2 format the body the way an ASP.NET .asmx service expects.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(Request);

            HttpTransportSE HttpTransport = new HttpTransportSE(URL);
            try {
                HttpTransport.call(SOAP_ACTION, soapEnvelope);
                SoapPrimitive response = (SoapPrimitive)soapEnvelope.getResponse();
                TextDataSendResult= response.toString();
                TextNewVPTNo=TextDataSendResult;
                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
                SharedPreferences sp = getSharedPreferences(thePrefs, MODE_PRIVATE);
                SharedPreferences.Editor speditor = sp.edit();
                TicketNo++;
                speditor.putInt("TicketNo",TicketNo);
                speditor.apply();

                return;
            }
            catch(Throwable e) {
                e.printStackTrace();
                TextDataSendResult ="Contact with server error.";
                e.getMessage();
                postInvalidate();
                return;
            }
        }

        /**
         * Counts failed GPS checks: reaching 2 stops checking, either because GPS is on (set
         * directly to 2) or because the second failure finishes the activity.
         */
        private int gps=0;

        /**
         * Called on every Startup2 draw. With GPS off, the first call shows the dialog and sets
         * gps to 1. A later check that still finds GPS off finishes the activity, while finding it
         * on sets gps to 2 and stops further checks. An exception counts the same as a disabled
         * provider.
         */
        private void CheckEnableGPS() {
            if ((gps>=2)){
                return;
            }
            try {
                if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    gps++;
                    if (gps<2)
                        CheckGPS();
                    else
                        vpt.this.finish();
                }
                else
                    gps=2;
            }
            catch (Exception ex){
                gps++;
                if (gps<2)
                    CheckGPS();
                else
                    vpt.this.finish();
            }
        }

        /**
         * The dialog cannot be dismissed by Back. Settings is opened with request code 0, so its
         * return is ignored by the photo handling.
         */
        private void CheckGPS(){
            AlertDialog.Builder builder = new AlertDialog.Builder(mVirtualParkingTicketsView.getContext());
            builder.setMessage("Your GPS is disabled, you need to enable it for the app to work.")
                    .setCancelable(false)
                    .setPositiveButton("Go to Location Settings", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                            dialog.dismiss();
                                    }

                                })
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                            ExitEase();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * The paints are shared and mutated per frame, so each state sets the colours and sizes it
         * relies on before drawing.
         */
        @Override
        protected void onDraw(Canvas canvas){
            switch (iState) {
                case STATE_Startup1:
                    // Nothing is painted in this state; the immediate invalidate makes the next
                    // frame draw the splash screen.
                    iState=STATE_Startup2;
                    invalidate();
                    break;
                case STATE_Startup2:
                    linePaint3.setARGB(255, 255, 255, 0);
                    textPaintFrank.setTextSize(Scaled(40));
                    canvas.drawRect(0,0,screenX,screenY,linePaint3);
                    canvas.drawText("Virtual", Scaled(120), Scaled(90), textPaintFrank);
                    canvas.drawText("Parking", Scaled(120), Scaled(130), textPaintFrank);
                    canvas.drawText("Ticket", Scaled(120), Scaled(170), textPaintFrank);

                    linePaint3.setARGB(255, 0, 0, 0);
                    // x runs 0, 2, ..., 22, giving 12 steps that each draw two offset black
                    // squares, 10 units wide, per band. This forms checkered strips at the top (0
                    // to 22) and bottom (260 to 282).
                    for (int x = 0; x < 24; x = x + 2) {
                        canvas.drawRect(Scaled(x*10), 0,Scaled((x+1)*10), Scaled(10), linePaint3);
                        canvas.drawRect(Scaled((x+1)*10), Scaled(11),Scaled((x+2)*10), Scaled(22), linePaint3);
                        canvas.drawRect(Scaled((x+1)*10), Scaled(260),Scaled((x+2)*10), Scaled(271), linePaint3);
                        canvas.drawRect(Scaled(x*10), Scaled(272),Scaled((x+1)*10), Scaled(282), linePaint3);
                    }

                    CheckEnableGPS();

                    textPaintFrank.setTextSize(Scaled(15));
                    canvas.drawText("Start...", Scaled(120), Scaled(220), textPaintFrank);


                    break;
                case STATE_TextEntry:
                    // VPTs.jpg is decoded from disk on every draw and drawn at its own pixel size
                    // inside a 60 by 80 (portrait) or 80 by 60 (landscape) frame.
                    if (gotpic) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap bitmap = BitmapFactory.decodeFile(smallPicture.toString(), options);
                        if (PorL.equals("2")) {
                            canvas.drawRect(Scaled(160), Scaled(130), Scaled(220), Scaled(210), linePaint2);
                            canvas.drawBitmap(bitmap, Scaled(160), Scaled(130), null);
                        }
                        else {
                            canvas.drawRect(Scaled(150), Scaled(150), Scaled(230), Scaled(210), linePaint2);
                            canvas.drawBitmap(bitmap, Scaled(150), Scaled(150), null);
                        }

                    }

                    textPaintFrank.setARGB(255, 255, 255, 0);
                    textPaintFrank.setTextSize(Scaled(30));

                    canvas.drawText("VPT", Scaled(40), Scaled(25), textPaintFrank);
                    linePaint3.setARGB(255, 255, 255, 0);
                    // x runs 8 to 22 in steps of 2: 8 steps of checkered squares across the top
                    // right, beside the title.
                    for (int x = 8; x < 24; x = x + 2) {
                        canvas.drawRect(Scaled(x*10), Scaled(2),Scaled((x+1)*10), Scaled(12), linePaint3);
                        canvas.drawRect(Scaled((x+1)*10), Scaled(13),Scaled((x+2)*10), Scaled(24), linePaint3);
                    }

                    textPaint2.setTextSize(Scaled(12));

                    canvas.drawText("Type of Ticket: ", Scaled(10), Scaled(55), textPaint1);
                    if (TicketType=="Other"){

                        canvas.drawText(TicketTypeOther, Scaled(10), Scaled(70), textPaint2);
                    }
                    else
                        canvas.drawText(TicketType, Scaled(10), Scaled(70), textPaint2);
                    canvas.drawText("Car Reg No: ", Scaled(10), Scaled(90), textPaint1);
                    canvas.drawText(RegNo, Scaled(10), Scaled(105), textPaint2);
                    canvas.drawText("GPS State: " + GPSState, Scaled(10), Scaled(130), textPaint1);
                    canvas.drawText("Lat: " + df7.format(dLat), Scaled(40), Scaled(145), textPaint2);
                    canvas.drawText("Lon: " + df7.format(dLon), Scaled(40), Scaled(160), textPaint2);

                    textPaint2.setTextSize(Scaled(14));

                    canvas.drawText("Change", Scaled(200), Scaled(58), textPaint3);
                    canvas.drawRect(Scaled(170), Scaled(40), Scaled(230), Scaled(69), linePaint2);
                    canvas.drawText("Change", Scaled(200), Scaled(97), textPaint3);
                    canvas.drawRect(Scaled(170), Scaled(80), Scaled(230), Scaled(108), linePaint2);
                    canvas.drawText(sPhotoState, Scaled(90), Scaled(200), textPaint3);
                    canvas.drawRect(Scaled(40), Scaled(180), Scaled(140), Scaled(210), linePaint2);

                    // Red for any state that is not ready, green when the ticket can be issued.
                    if (IssueButtonText != "Issue Ticket!") {
                        textPaint3.setARGB(255, 255, 0, 0);
                    } else
                        textPaint3.setARGB(255, 0, 255, 0);

                    canvas.drawText(IssueButtonText, Scaled(120), Scaled(240), textPaint3);


                    // Restored to yellow because textPaint3 also draws the Exit label here and
                    // every button label in the Result state.
                    textPaint3.setARGB(255, 255, 255, 0);
                    canvas.drawRect(Scaled(40), Scaled(220), Scaled(200), Scaled(250), linePaint2);
                    canvas.drawText("Exit", Scaled(120), Scaled(280), textPaint3);
                    canvas.drawRect(Scaled(40), Scaled(260), Scaled(200), Scaled(290), linePaint2);



                    break;

                case STATE_Sending:

                    textPaintFrank.setARGB(255, 255, 255, 0);
                    textPaintFrank.setTextSize(Scaled(30));

                    canvas.drawText("VPT", Scaled(40), Scaled(35), textPaintFrank);
                    linePaint3.setARGB(255, 255, 255, 0);
                    for (int x = 8; x < 24; x = x + 2) {
                        canvas.drawRect(Scaled(x*10), Scaled(12),Scaled((x+1)*10), Scaled(22), linePaint3);
                        canvas.drawRect(Scaled((x+1)*10), Scaled(23),Scaled((x+2)*10), Scaled(34), linePaint3);
                    }

                    canvas.drawText("Server Response :", Scaled(20), Scaled(55), textPaint1);
                    // Shows the wait text set by TestTextEntry.
                    canvas.drawText(TextDataSendResult, Scaled(20), Scaled(75), textPaint2);

                    iState=STATE_Result;
                    invalidate();

                    break;
                case STATE_Result:

                    textPaintFrank.setARGB(255, 255, 255, 0);
                    textPaintFrank.setTextSize(Scaled(30));

                    canvas.drawText("VPT", Scaled(40), Scaled(35), textPaintFrank);
                    linePaint3.setARGB(255, 255, 255, 0);
                    for (int x = 8; x < 24; x = x + 2) {
                        canvas.drawRect(Scaled(x*10), Scaled(12),Scaled((x+1)*10), Scaled(22), linePaint3);
                        canvas.drawRect(Scaled((x+1)*10), Scaled(23),Scaled((x+2)*10), Scaled(34), linePaint3);
                    }

                    if (VPTSent==false){
                        // The platform refuses network calls on this thread. The wait message
                        // stays until the sends end and the result is drawn.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SendVirtualTicket();
                                // The exact string set by the catch in SendVirtualTicket marks
                                // failure. Otherwise the reply is wrapped, so a reply of 1234
                                // shows "Ticket 1234 Issued!". The photo is posted only when a
                                // photo exists and the reply is not "0".
                                if (TextDataSendResult.equals("Contact with server error.")) {
                                    TextDataSendResult="Server error - sorry!";
                                }
                                else {
                                    TextDataSendResult = "Ticket " + TextDataSendResult + " Issued!";
                                    if (!TextNewVPTNo.equals("0")){
                                        if (gotpic) {
                                            TextPhotoSendResult="Photo not sent";
                                            sendPicture(mediumPicture);
                                        }
                                    }
                                }
                                // Redraws from the worker thread once both sends finish; the
                                // repeated Result draw skips the send because VPTSent is already
                                // set.
                                postInvalidate();
                            }
                        }).start();
                        // Set once the sending has started so that later redraws of the Result
                        // state don't send the ticket again.
                        VPTSent=true;
                    }

                    canvas.drawText("Server Response :", Scaled(20), Scaled(55), textPaint1);
                    canvas.drawText(TextDataSendResult, Scaled(20), Scaled(75), textPaint2);
                    // Still shows the initial "Photo not sent." when no upload was attempted.
                    canvas.drawText(TextPhotoSendResult, Scaled(20), Scaled(90), textPaint2);
                    canvas.drawText("See your Virtual Parking Tickets", Scaled(20), Scaled(115), textPaint2);
                    canvas.drawText("at www.vpt-service.example", Scaled(20), Scaled(130), textPaint2);



                    // Box positions match the Y bands tested in TestResult.
                    canvas.drawText("Issue Another Ticket", Scaled(120), Scaled(160), textPaint3);
                    canvas.drawRect(Scaled(40), Scaled(140), Scaled(200), Scaled(170), linePaint2);

                    canvas.drawText("Open GPS Settings", Scaled(120), Scaled(200), textPaint3);
                    canvas.drawRect(Scaled(40), Scaled(180), Scaled(200), Scaled(210), linePaint2);

                    canvas.drawText("Exit VPT", Scaled(120), Scaled(240), textPaint3);
                    canvas.drawRect(Scaled(40), Scaled(220), Scaled(200), Scaled(250), linePaint2);



                    break;

            }
        }

        /**
         * Returns true without the base click handling; onTouchEvent does its own dispatch and
         * does not call this.
         */
        @Override
        public boolean performClick() {
            return true;
        }

    }

}
