/*
 * Swaps the button's bitmap for a recoloured copy and back. invert builds the copy once: every
 * pixel with any opacity becomes transparent, and every fully transparent pixel takes the accent
 * colour. restoreBitmap puts the saved original back.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class LibsynSmallButton extends ImageButton {
    private Bitmap mOrigBitmap;
    private Bitmap mInvertBitmap;

    public LibsynSmallButton(Context context) {
        super(context);
    }

    public LibsynSmallButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibsynSmallButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LibsynSmallButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * A pixel counts as part of the shape when its alpha is above 0, so even faint edge pixels
     * turn into holes.
     */
    private boolean match(int p) {
        if (Color.alpha(p) > 0) return true;
        else return false;
    }

    public void invert() {
        int c = LibsynApp.getContext().getResources().getColor(R.color.accent);
        // The current drawable must be a BitmapDrawable, or the cast fails. A second invert finds
        // the inverted copy showing and keeps the original saved before.
        Bitmap current = ((BitmapDrawable) getDrawable()).getBitmap();
        if (current != mInvertBitmap) {
            mOrigBitmap = current;
        }
        // The copy is made only on the first call and reused afterwards, even if a different
        // bitmap has since been set.
        if (mInvertBitmap == null) {
            mInvertBitmap = mOrigBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Each pixel is read and written one at a time, so the cost grows with the bitmap's
            // area.
            for (int x = 0; x < mInvertBitmap.getWidth(); x++) {
                for (int y = 0; y < mInvertBitmap.getHeight(); y++) {
                    if (!match(mInvertBitmap.getPixel(x, y))) {
                        mInvertBitmap.setPixel(x, y, c);
                    } else {
                        mInvertBitmap.setPixel(x, y, LibsynApp.getContext().getResources().getColor(android.R.color.transparent));
                    }
                }
            }
        }
        setImageBitmap(mInvertBitmap);
    }

    /**
     * This does nothing until invert has saved an original.
     */
    public void restoreBitmap() {
        if (mOrigBitmap != null) {
            setImageBitmap(mOrigBitmap);
        }
    }
}
