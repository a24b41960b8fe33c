/*
 * Opens a CommentFragment for the intent's data URI, titled by its "comment_title" string extra.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

public class CommentActivity extends SingleFragmentActivity
{
    @Override
    protected Fragment createFragment() {
        return CommentFragment.newInstance(getIntent().getData(), getIntent().getStringExtra("comment_title"));
    }
}
