/*
 * Opens the Photo activity from an image intent that points at a JPEG written to the cache
 * directory, then waits until the decoded bitmap reaches imageView. It checks the size and the
 * source label, then checks that back sends a stop broadcast, finishes the activity and clears the
 * photo-session flag once it is destroyed.
 */
package com.hpplay.player;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hpplay.happyplay.AirPlaySession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @Test
    public void anAirPlayPhotoIsShownAndBackStopsTheSlider() throws Exception {
        File jpeg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo-key");
        // ImageIO from the desktop JDK writes a real 320 × 240 JPEG, because the activity reads
        // the image from the path given in the IMAGE extra.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Intent intent = new Intent("com.hpplaysdk.photo.C_IMAGE")
                .putExtra("IMAGE", jpeg.getPath())
                .putExtra("TYPE", "AIRPLAY")
                .putExtra("SOURCE", "iPhone");
        ActivityController<Photo> controller = Robolectric.buildActivity(Photo.class, intent).setup();
        Photo photo = controller.get();
        assertTrue(AirPlaySession.getInstance().photoViewerActive);
        // The image arrives after the looper is idled, so this waits up to 100 rounds of 20 ms,
        // idling the main looper each time so the result can be posted.
        for (int i = 0; i < 100 && photo.imageView.getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) photo.imageView.getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
        // The source label is taken as the second child of the image view's parent.
        TextView source = (TextView) ((ViewGroup) photo.imageView.getParent()).getChildAt(1);
        assertEquals("iPhone", source.getText().toString());

        photo.onBackPressed();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Takes the last broadcast, so any broadcast sent after onBackPressed would be checked
        // here in its place.
        Intent stop = sent.get(sent.size() - 1);
        assertEquals("com.hpplaysdk.photo.AIRPLAY_STOP_SLIDER_BY_USER", stop.getAction());
        assertEquals("stopped", stop.getStringExtra("STATUS"));
        assertTrue(photo.isFinishing());
        controller.pause().stop().destroy();
        // hasPhotoSession is false only after the activity has been destroyed.
        assertFalse(AirPlaySession.getInstance().hasPhotoSession);
    }
}
