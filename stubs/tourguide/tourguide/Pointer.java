/*
 * A small replacement for the TourGuide library, which is not served here. It has only the members
 * the app calls.
 */
package tourguide.tourguide;

import android.graphics.Color;

/** A dot drawn on the middle of the highlighted view. */
public class Pointer {
    int mColor = Color.WHITE;
}
