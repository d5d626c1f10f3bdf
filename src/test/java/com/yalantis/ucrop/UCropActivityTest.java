package com.yalantis.ucrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UCropActivityTest {

    /** The cover crop: a 400x300 photo cut to 16:9 in its middle and capped at 100x100. */
    @Test
    public void cropWritesTheCentreAtTheAskedRatioAndReturnsItsUri() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        File source = new File(context.getCacheDir(), "source.jpg");
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File output = new File(context.getCacheDir(), "crop.jpg");
        UCrop.Options options = new UCrop.Options();
        options.setToolbarTitle("cover");
        Intent intent = UCrop.of(Uri.fromFile(source), Uri.fromFile(output))
                .withAspectRatio(16, 9)
                .withMaxResultSize(100, 100)
                .withOptions(options)
                .getIntent(context);

        Activity activity = Robolectric.buildActivity(UCropActivity.class, intent).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(UCropActivity.MENU_CROP);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals(Uri.fromFile(output), UCrop.getOutput(result));
        assertTrue(output.length() > 0);
        // 400x300 -> centre 400x225 (16:9, 37 px off the top) -> scaled by 1/4 to fit 100x100
        assertEquals(100, result.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, -1));
        assertEquals(56, result.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, -1));
        assertEquals(37, result.getIntExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, -1));
    }
}
