package tv.wizzard.podcastapp.Utils;

import androidx.fragment.app.Fragment;

/**
 * Finds what a fragment is nested in.
 */
public class FragmentUtils {

    /**
     * With no interface given, returns the direct parent: the parent fragment when nested,
     * otherwise the activity. With an interface, returns the nearest parent fragment implementing
     * it, then the activity if it does, else null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
        if (callbackInterface == null) {
            Fragment parentFragment = frag.getParentFragment();
            if (parentFragment != null)
                return (T) parentFragment;
            return (T) frag.getActivity();
        }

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
