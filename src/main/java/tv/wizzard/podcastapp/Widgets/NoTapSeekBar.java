/*
 * Makes the seek bar ignore taps and respond only to drags. A press and the moves after it are
 * held back, and they are replayed to the standard SeekBar handling only once the gesture is
 * clearly a drag.
 */
package tv.wizzard.podcastapp.Widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;

public class NoTapSeekBar extends SeekBar {
    private static final String TAG = "NoTapSeekBar";

    private ArrayList<MotionEvent> pendingMotion = new ArrayList<>();
    /**
     * This is true from a press until the held events are replayed. A cancel leaves it set until
     * the next press.
     */
    private boolean mQueuing = false;

    public NoTapSeekBar(Context context) {
        super(context);
    }

    public NoTapSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoTapSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NoTapSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The press plus up to nine moves are queued, and the tenth move replays all ten held
        // events followed by itself. After that, moves and the release go straight through. A
        // release while still queuing drops the whole gesture, so a tap never moves the thumb. Any
        // other action is not consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pendingMotion.clear();
                mQueuing = true;
                // A copy is stored for later replay, as the framework recycles the event after
                // dispatch.
                pendingMotion.add(MotionEvent.obtain(event));
                return true;
            case MotionEvent.ACTION_UP:
                if (mQueuing) {
                    pendingMotion.clear();
                    return true;
                }
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_CANCEL:
                pendingMotion.clear();
                // A drag already passed on is ended in the seek bar too.
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mQueuing && pendingMotion.size() < 10) {
                    pendingMotion.add(MotionEvent.obtain(event));
                    return true;
                } else if (mQueuing) {
                    mQueuing = false;
                    for (MotionEvent e : pendingMotion) {
                        super.onTouchEvent(e);
                    }
                    pendingMotion.clear();
                    super.onTouchEvent(event);
                    return true;
                }
                super.onTouchEvent(event);
                return true;
        }
        return false;
    }
}
