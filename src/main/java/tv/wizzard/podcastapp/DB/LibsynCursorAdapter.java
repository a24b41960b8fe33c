package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Cursor adapter base for the main lists. Subclasses keep their typed cursor in step with the
 * adapter's cursor through refill, and map rows to database objects.
 */
public abstract class LibsynCursorAdapter extends CursorAdapter {

    public LibsynCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    /**
     * Swaps in a newly loaded cursor.
     */
    public abstract void refill(Cursor c);

    /**
     * Turns the rows' edit controls (remove, reorder) on or off.
     */
    public abstract void setEditMode(boolean mode);

    /**
     * The database object for the row at the given adapter position.
     */
    public abstract Object getObjectAtPosition(int position);

    /**
     * The adapter position of the row with the given libsyn id, or -1 when none has it.
     */
    public abstract int getPositionWithLibsynId(long libsynId);

    /**
     * The view inside a row used for a shared-element transition, or null for none.
     */
    public abstract View extractTransitionViewFromView(View view);
}
