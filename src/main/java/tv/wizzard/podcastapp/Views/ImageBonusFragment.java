/*
 * Shows a bonus wallpaper image for an item, or for its show when the item has none, together with
 * a title line. When the host is ShowBonusActivity, it also adds a button that saves the shown
 * bitmap to the gallery. updateStaticWidgets picks the source: a local URI when the item's
 * wallpaper is downloaded, otherwise a remote URL that Glide loads and whose callbacks refresh the
 * title. Saving checks the write-storage permission first, and request code 1 links the permission
 * result back to saveImage. Success and failure are reported as system-message broadcasts.
 */
package tv.wizzard.podcastapp.Views;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

public class ImageBonusFragment extends ItemDetailFragment {
    private static final String TAG = "ImageBonusFragment";

    /**
     * The element id is fixed at 0, so the arguments carry only the show id. They use the same
     * list_element_id key that ItemDetailActivity reads from its intent.
     */
    public static ImageBonusFragment newInstance(long showId) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id", 0l);
        args.putSerializable("tv.wizzard.podcastapp.list_show_id", showId);

        ImageBonusFragment bonusImage = new ImageBonusFragment();
        bonusImage.setArguments(args);
        return bonusImage;
    }

    @Override
    protected void updateStaticWidgets() {
        // Hands the image view to a host that implements setMaximizeImage before the image is
        // filled.
        if (getActivity() instanceof LibsynFragment.setMaximizeImage) {
            ((LibsynFragment.setMaximizeImage) getActivity()).onSetMaximizeImage(mImageView);
        }

        if (mImageView != null) {
            String wallpaperUrl = null;
            // The order of choice is the item's wallpaper first (its local file if downloaded,
            // else its URL), then the show's wallpaper URL. If neither exists, no Glide load
            // starts.
            if (mItem != null && !Utils.empty(mItem.getWallpaper())) {
                if (!Utils.empty(mItem.getDownloaded()))
                    mImageView.setImageURI(mItem.getBonusWallpaperUri());
                else
                    wallpaperUrl = mItem.getWallpaper();
            } else if (mShow != null && !Utils.empty(mShow.getWallpaperUrl())) {
                wallpaperUrl = mShow.getWallpaperUrl();
            }

            if (!Utils.empty(wallpaperUrl)) {
                // The launcher icon shows while loading and on failure. Both listener methods
                // return false, so Glide still puts the error drawable or the loaded bitmap into
                // the view after the title is set.
                Glide.with(getActivity()).load(wallpaperUrl).asBitmap()
                        .placeholder(R.drawable.ic_launcher)
                        .error(R.drawable.ic_launcher)
                        .listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                setupTitle();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                setupTitle();
                                return false;
                            }
                        }).into(mImageView);
            }

            if (getActivity() instanceof ShowBonusActivity) {
                SaveGalleryButton saveButton = new SaveGalleryButton(getActivity());

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mImageView != null) {
                            // Without the permission, only the request is made, and the save
                            // happens later in onRequestPermissionsResult. With the permission,
                            // the save runs at once and a false result posts the error.
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);
                            } else if (!saveImage()) {
                                postError();
                            }
                        } else
                            postError();
                    }
                });

                // Places the button centred at the bottom of the root container with a 10 px
                // bottom margin.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.setMargins(0, 0, 0, 10);

                mRootContainer.addView(saveButton, layoutParams);
            }
        }

        // Setting the title here also covers the local-URI case and the case where no Glide load
        // starts, since neither reaches the listener.
        if (mTitle != null)
            setupTitle();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 1, the one the save button uses, is handled. An empty or denied result does
        // nothing and posts no error.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!saveImage()) {
                        postError();
                    }
                }
                break;
            }
        }
    }

    private void postError() {
        // The title and message travel in the bundle under the SYSTEM_MESSAGE action for whichever
        // receiver shows system messages.
        LibsynBroadcast libsynBroadcast = new LibsynBroadcast(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString("title", "Error");
        bundle.putString("message", "Unable to save Image.");
        libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
    }


    private boolean saveImage() {
        // Takes the bitmap from the view's drawable as a BitmapDrawable and inserts it into
        // MediaStore with no title or description. A null URI means the insert failed, and the
        // method returns false so the caller posts the error.
        String uri = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), ((BitmapDrawable) mImageView.getDrawable()).getBitmap(), null, null);
        if (uri != null) {
            // Report success shortly after saving
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    LibsynBroadcast libsynBroadcast = new LibsynBroadcast(getActivity());
                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Image Saved");
                    bundle.putString("message", "Image saved to Gallery");
                    libsynBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
                }
            }, 100);
            return true;
        }

        return false;
    }

    @Override
    protected void updateDynamicWidgets() {

    }

    @Override
    protected String getFragmentTitleText() {
        // Returns no base-class title text, because setupTitle fills the title view instead.
        return null;
    }

    private void setupTitle() {
        // The prefix is always shown. The item's bonus wallpaper title is appended only when an
        // item is loaded, so a show-only wallpaper shows just "Bonus Image: ".
        String bonusTitle = "Bonus Image: ";
        if (mItem != null)
            bonusTitle += mItem.getBonusWallpaperTitle();
        mTitle.setText(bonusTitle);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_image_bonus;
    }

}
