/*
 * Stand-in for the image crop library's screen (a UI library not served by any registry here).
 * The rect "l, t, r, b" is the crop frame on the screen; the picture starts, as on the real
 * screen, centred under the frame and scaled just to cover it, and no one moves it here: the
 * part under the frame is cut out at once, written to dest at the frame's size (PNG for a .png
 * dest, JPEG otherwise) and the screen returns RESULT_OK, or RESULT_CANCELED when src can't be
 * read or dest written. The boolean and the open type of createIntent choose options of the
 * real screen's UI and are kept only.
 */
package tech.gaolinfeng.imagecrop.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCropActivity extends Activity {
    private static final String EXTRA_SRC = "src";
    private static final String EXTRA_DEST = "dest";
    private static final String EXTRA_RECT = "rect";
    private static final String EXTRA_FLAG = "flag";
    private static final String EXTRA_OPEN_TYPE = "openType";

    public static Intent createIntent(Activity activity, String src, String dest, String rect, boolean flag, String openType) {
        Intent intent = new Intent(activity, ImageCropActivity.class);
        intent.putExtra(EXTRA_SRC, src);
        intent.putExtra(EXTRA_DEST, dest);
        intent.putExtra(EXTRA_RECT, rect);
        intent.putExtra(EXTRA_FLAG, flag);
        intent.putExtra(EXTRA_OPEN_TYPE, openType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setResult(crop(intent.getStringExtra(EXTRA_SRC), intent.getStringExtra(EXTRA_DEST),
                intent.getStringExtra(EXTRA_RECT)) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    private static boolean crop(String src, String dest, String rect) {
        if (src == null || dest == null || rect == null) {
            return false;
        }
        String[] parts = rect.split(",");
        if (parts.length != 4) {
            return false;
        }
        int frameWidth;
        int frameHeight;
        try {
            frameWidth = Integer.parseInt(parts[2].trim()) - Integer.parseInt(parts[0].trim());
            frameHeight = Integer.parseInt(parts[3].trim()) - Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            return false;
        }
        Bitmap picture = BitmapFactory.decodeFile(src);
        if (picture == null || frameWidth <= 0 || frameHeight <= 0) {
            return false;
        }
        // The picture covers the frame: the larger of the two scales. What lies under the frame
        // is, in the picture's own pixels, the frame's size divided by that scale.
        float scale = Math.max((float) frameWidth / picture.getWidth(), (float) frameHeight / picture.getHeight());
        int width = Math.min(picture.getWidth(), Math.round(frameWidth / scale));
        int height = Math.min(picture.getHeight(), Math.round(frameHeight / scale));
        Bitmap part = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        Bitmap cropped = Bitmap.createScaledBitmap(part, frameWidth, frameHeight, true);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                cropped.compress(dest.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
