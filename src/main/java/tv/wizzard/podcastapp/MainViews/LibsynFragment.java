package tv.wizzard.podcastapp.MainViews;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Base fragment for the app's single screens.
 */
public class LibsynFragment extends Fragment {

    /**
     * Implemented by activities that can zoom an image to full size. A fragment hands over the
     * image view that should zoom when tapped.
     */
    public interface setMaximizeImage {
        void onSetMaximizeImage(ImageView imageView);
    }
}
