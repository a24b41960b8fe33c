/*
 * A button preset with a "Save to Gallery" label, the ripple background and the primary text
 * colour, whichever constructor builds it.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import tv.wizzard.podcastapp.R;

public class SaveGalleryButton extends Button {
    public SaveGalleryButton(Context context) {
        super(context);
        init();
    }

    public SaveGalleryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SaveGalleryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SaveGalleryButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * This runs after the superclass constructor, so these values replace any text or background
     * given in layout attributes.
     */
    private void init() {
        setText("Save to Gallery");
        // setBackground only exists from API 16 (Jelly Bean), so older systems set the same
        // drawable through setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button_ripple));
        else
            setBackground(getResources().getDrawable(R.drawable.color_button_ripple));
        setTextColor(getResources().getColor(R.color.text_primary));
    }
}
