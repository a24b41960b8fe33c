/*
 * A Robolectric shadow of Resources whose getText returns the string stored in sStrings for that
 * id when the id is a key there, and otherwise calls the real Resources.getText directly through a
 * reflector so the shadow does not call itself again.
 */
package tv.wizzard.podcastapp.Settings;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Lets a test run another build (single-show, private, no init token) by replacing build strings. */
@Implements(Resources.class)
public class ShadowBuildStrings extends ShadowResources {
    /**
     * Static, so an entry applies to every Resources instance until it is removed.
     */
    public static final Map<Integer, String> sStrings = new HashMap<>();
    @RealObject private Resources mRealResources;

    @Implementation
    protected CharSequence getText(int id) {
        if (sStrings.containsKey(id)) return sStrings.get(id);
        return reflector(ResourcesReflector.class, mRealResources).getText(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        CharSequence getText(int id);
    }
}
