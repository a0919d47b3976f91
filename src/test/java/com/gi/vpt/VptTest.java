package com.gi.vpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * vpt's own screen, which the launcher passes through on its way to addticket.
 */
@RunWith(RobolectricTestRunner.class)
public class VptTest {

    /** The camera writes VPT2.jpg, width x height, with that EXIF orientation (0: none); returns PorL and the sizes vpt saves. */
    static String taken(vpt v, int width, int height, int orientation) throws Exception {
        File big = new File(v.sPath, "VPT2.jpg");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", big);
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(big.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        v.onActivityResult(v.CAMERA_PIC_REQUEST, Activity.RESULT_OK, null);
        return v.PorL + " " + size(v, "VPTm.jpg") + " " + size(v, "VPTs.jpg");
    }

    static String size(vpt v, String name) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(v.sPath, name).getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    @Test
    public void photoIsTurnedAndSizedByItsOrientation() throws Exception {
        vpt v = Robolectric.buildActivity(vpt.class).create().get();
        assertTrue(v.screenScale > 0);
        // Turned a quarter by its EXIF tag: portrait once.
        assertEquals("2 768x1024 93x124", taken(v, 400, 300, 6));
        // No tag, portrait: the ratio is kept.
        assertEquals("2 614x1024 74x124", taken(v, 300, 500, 0));
        // Tagged upright and landscape: a landscape thumbnail.
        assertEquals("1 1024x768 124x93", taken(v, 400, 300, 1));
    }
}
