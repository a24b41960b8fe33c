/*
 * A CheckBox that carries an episode Item, lets a callback veto clicks, and recolors its
 * checked-state image. When built from XML with an android:button state list, the constructor
 * pulls the checked and default images out of it by reflection. It then copies the checked bitmap,
 * paints every pixel close to FROM_COLOR with the accent color, and installs a new two-state list.
 * Subclasses read mItem directly.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class LibsynInfoButton extends CheckBox {

    public Item getItem() {
        return mItem;
    }

    public void setItem(Item mItem) {
        this.mItem = mItem;
    }

    protected Item mItem;
    private CheckChangedCallback mCheckChangedCallback;
    /**
     * match accepts a pixel only if each of its red, green and blue values differs by less than
     * 100 from the matching FROM_COLOR entry.
     */
    private static final int THRESHOLD = 100;
    private static final int[] FROM_COLOR = {0xfc, 0xd4, 0x04};


    /**
     * Returning false makes performClick return false without toggling; the argument is the
     * checked state before the click.
     */
    public interface CheckChangedCallback {
        boolean allowCheckChange(boolean isChecked);
    }

    public void setCheckChangedCallback(CheckChangedCallback cb) {
        mCheckChangedCallback = cb;
    }

    public LibsynInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorizeCheckBoxDrawable(attrs);
    }

    public LibsynInfoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        colorizeCheckBoxDrawable(attrs);
    }

    public LibsynInfoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        colorizeCheckBoxDrawable(attrs);
    }

    public LibsynInfoButton(Context context) {
        super(context);
    }

    /**
     * Toggles through CheckBox directly, skipping the callback check in performClick.
     */
    public boolean overrideClick() {
        return super.performClick();
    }

    @Override
    public boolean performClick() {
        if (mCheckChangedCallback != null) {
            if (mCheckChangedCallback.allowCheckChange(isChecked())) {
                return super.performClick();
            } else {
                return false;
            }
        }
        return super.performClick();
    }

    private void colorizeCheckBoxDrawable(AttributeSet attrs) {
        // Reads the raw android:button resource id; with no such attribute the result is -1 and
        // the default button drawable stays.
        int buttonResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "button", -1);
        if (buttonResId == -1) return;

        Drawable d = getResources().getDrawable(buttonResId);

        if (!(d instanceof StateListDrawable)) {
            return;
        }

        StateListDrawable drawable = (StateListDrawable) d;
        getDrawableState();
        Drawable current = null, other = null;
        try {
            // These StateListDrawable methods are looked up by reflection; if either lookup or
            // call throws, the button is left as it was.
            Method getStateDrawableIndex = StateListDrawable.class.getMethod(
                    "getStateDrawableIndex", int[].class);
            Method getStateDrawable = StateListDrawable.class.getMethod(
                    "getStateDrawable", int.class);
            // The index for {state_checked} picks the checked image, and the index for an empty
            // state set picks the default one.
            current = (Drawable) getStateDrawable.invoke(drawable,
                    getStateDrawableIndex.invoke(drawable, (Object) new int[]{android.R.attr.state_checked}));
            other = (Drawable) getStateDrawable.invoke(drawable,
                    getStateDrawableIndex.invoke(drawable, (Object) new int[]{}));

        } catch (Exception e) {
            return;
        }

        // A StateListDrawable uses the first entry that matches and an empty set matches any
        // state, so the checked entry must be added first.
        drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_checked}, adjust(current));
        drawable.addState(new int[]{}, other);

        setButtonDrawable(drawable);
    }

    private Drawable adjust(Drawable current) {
        // change mutable version of drawable to selected color

        Bitmap src = ((BitmapDrawable) current).getBitmap();
        // adjust expects a BitmapDrawable, and the copy is made mutable because setPixel works
        // only on mutable bitmaps.
        Bitmap resultBitmap = src.copy(Bitmap.Config.ARGB_8888, true);
        int selectedColor = LibsynApp.getContext().getResources().getColor(R.color.accent);
        // Each pixel is tested one by one, so the cost grows with width times height; this runs
        // once for each colorized constructor.
        for (int x = 0; x < resultBitmap.getWidth(); x++) {
            for (int y = 0; y < resultBitmap.getHeight(); y++) {
                if (match(resultBitmap.getPixel(x, y)))
                    resultBitmap.setPixel(x, y, selectedColor);
            }
        }

        return new BitmapDrawable(LibsynApp.getContext().getResources(), resultBitmap);
    }

    /**
     * Alpha is not compared, and setPixel writes the accent color with its own alpha.
     */
    private boolean match(int pixel) {
        return Math.abs(Color.red(pixel) - FROM_COLOR[0]) < THRESHOLD
                && Math.abs(Color.green(pixel) - FROM_COLOR[1]) < THRESHOLD
                && Math.abs(Color.blue(pixel) - FROM_COLOR[2]) < THRESHOLD;
    }
}
