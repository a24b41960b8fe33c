/*
 * A small replacement for the TourGuide library, which is not served here. It has only the members
 * the app calls.
 */
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;

/** The text box shown next to the highlighted view; gravity says on which side. */
public class ToolTip {
    String mTitle;
    String mDescription;
    int mBackgroundColor = Color.parseColor("#3498db");
    int mGravity = Gravity.CENTER;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }
}
