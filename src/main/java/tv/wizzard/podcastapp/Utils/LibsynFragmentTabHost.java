package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentTabHost;

/**
 * The tab host used in layouts for tabs whose content is a fragment.
 */
public class LibsynFragmentTabHost extends FragmentTabHost {

    public LibsynFragmentTabHost(Context context) {
        super(context);
    }

    public LibsynFragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
