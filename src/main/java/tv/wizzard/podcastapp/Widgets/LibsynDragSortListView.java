/*
 * Passes every touch to the drag-sort list unchanged, while telling an optional listener when a
 * press starts and when it ends.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.mobeta.android.dslv.DragSortListView;

public class LibsynDragSortListView extends DragSortListView {
    private String TAG = LibsynDragSortListView.class.getSimpleName();
    private OnTouchListener mTouchListener;
    public LibsynDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(OnTouchListener touchListener) {
        mTouchListener = touchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index, so a second finger's down or up becomes a pointer
        // action and takes the default branch.
        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case (MotionEvent.ACTION_DOWN):
                Log.d(TAG, "Action was DOWN");
                if (mTouchListener != null) {
                    mTouchListener.onTouchDown();
                }

                return super.onTouchEvent(event);
            case (MotionEvent.ACTION_MOVE):
                Log.d(TAG, "Action was MOVE");
                return super.onTouchEvent(event);
            case (MotionEvent.ACTION_UP):
                Log.d(TAG, "Action was UP");
                if (mTouchListener != null) {
                    mTouchListener.onTouchUp();
                }

                return super.onTouchEvent(event);
            // A cancelled gesture also reports onTouchUp, so a down seen by the listener gets an
            // end even when no UP arrives.
            case (MotionEvent.ACTION_CANCEL):
                Log.d(TAG, "Action was CANCEL");
                if (mTouchListener != null) {
                    mTouchListener.onTouchUp();
                }

                return super.onTouchEvent(event);
            case (MotionEvent.ACTION_OUTSIDE):
                Log.d(TAG, "Movement occurred outside bounds of current screen element");
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Both callbacks run before the list handles the event and return nothing, so they cannot stop
     * it.
     */
    public interface OnTouchListener {
        void onTouchDown();

        void onTouchUp();
    }
}
