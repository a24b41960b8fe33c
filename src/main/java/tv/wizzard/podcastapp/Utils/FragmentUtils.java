package tv.wizzard.podcastapp.Utils;

import androidx.fragment.app.Fragment;

/**
 * Finds what a fragment is nested in.
 */
public class FragmentUtils {

    /**
     * With no interface given, returns the activity the fragment is in, nested or not (callers
     * assign it to an Activity). With an interface, returns the nearest parent fragment
     * implementing it, then the activity if it does, else null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
        if (callbackInterface == null)
            return (T) frag.getActivity();

        Fragment parentFragment = frag.getParentFragment();
        while (parentFragment != null) {
            if (callbackInterface.isInstance(parentFragment))
                return (T) parentFragment;
            parentFragment = parentFragment.getParentFragment();
        }

        if (callbackInterface.isInstance(frag.getActivity()))
            return (T) frag.getActivity();
        return null;
    }
}
