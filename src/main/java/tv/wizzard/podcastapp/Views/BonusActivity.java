/*
 * Shows an item's bonus info screen. When an image is zoomed from its thumbnail, it adds a button
 * that saves the shown bitmap to the device gallery. The save first needs storage-write
 * permission, requested with code 1, and onRequestPermissionsResult completes the save once it is
 * granted. Outcomes are reported as system-message broadcasts. The button is removed when the
 * image is restored, and any configuration change reaching the activity finishes it.
 */
package tv.wizzard.podcastapp.Views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

public class BonusActivity extends InfoButtonActivity {

    private RelativeLayout mMainContainer;
    private ImageView mImageView;
    private SaveGalleryButton mButton;

    /**
     * The info fragment is a BonusFragment built for the given item id through the
     * InfoButtonFragment factory.
     */
    Fragment createInfoFragment(long itemid)
    {
        return InfoButtonFragment.newInstance(BonusFragment.class, itemid);
    }

    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Kept because zoomImageFromThumb adds the save button to this container.
        mMainContainer = (RelativeLayout)findViewById(R.id.main_container);
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rather than re-laying out, the activity closes on any configuration change delivered to
        // it.
        finish();
    }

    private void postError()
    {
        // Display message
        LibsynBroadcast broadcast = new LibsynBroadcast(this);
        Bundle b = new Bundle();
        b.putString("title", "Error");
        b.putString("message", "Unable to save Image.");
        broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
    }

    private boolean saveImage() {
        boolean saved = false;

        // The expanded image's drawable is cast to BitmapDrawable. The bitmap is inserted with no
        // title or description, and a null result from the media store counts as a failed save.
        Bitmap bitmap = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
        String result = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
        if (result != null) {
            // The success message is posted 100 ms later on a Handler bound to the current
            // thread's looper, rather than sent at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Display message
                    LibsynBroadcast broadcast = new LibsynBroadcast(BonusActivity.this);
                    Bundle b = new Bundle();
                    b.putString("title", "Image Saved");
                    b.putString("message", "Image saved to Gallery");
                    broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
                }
            }, 100);
            saved = true;
        }

        return saved;
    }

    protected void zoomImageFromThumb(final View thumbView)
    {
        super.zoomImageFromThumb(thumbView);

        // The expanded image view is looked up only after the parent's zoom has run.
        mImageView = (ImageView) findViewById(R.id.expanded_image);

        mButton = new SaveGalleryButton(this);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mImageView != null) {
                    // Without the permission, a request with code 1 is made and the save continues
                    // in onRequestPermissionsResult. With it, the image is saved at once, and an
                    // error is broadcast if the save fails.
                    if (ContextCompat.checkSelfPermission(BonusActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BonusActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    } else {
                        if (saveImage())
                            return;
                        postError();
                    }
                }
                else
                    postError();
            }
        });

        // Places the button centred horizontally at the bottom of the container, with a 10-pixel
        // bottom margin.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.setMargins(0, 0, 0, 10);

        mImageView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mMainContainer.addView(mButton, params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty or denied result does nothing, so no error message is shown when permission
            // is refused.
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (saveImage())
                        return;
                    postError();
                }
            }
        }
    }

    protected void imageRestored()
    {
        super.imageRestored();

        // Removing and clearing the button lets the next zoom add a new one without two stacking
        // in the container.
        if (mButton != null) {
            mMainContainer.removeView(mButton);
            mButton = null;
        }
    }
}
