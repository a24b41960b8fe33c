/*
 * Shows one fragment in a frame that can be placed and sized from intent extras, on top of a
 * screen-sized container that closes the activity when tapped. Subclasses supply the fragment
 * through createFragment and may override the layout. onCreate first offsets the frame with the
 * top and left spacers, then sizes the outer container and the frame, and last adds the fragment.
 * The fragment is added only when the fragment manager has not already restored one.
 */
package tv.wizzard.podcastapp.Views;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class FloatingSingleFragmentActivity extends LibsynActionBarActivity {
    /**
     * onCreate reads all four keys as int extras, and -1 marks a key as not given.
     */
    public static final String FLOATING_LEFT = "tv.wizzard.podcastapp.floating_left";
    public static final String FLOATING_TOP = "tv.wizzard.podcastapp.floating_top";
    public static final String FLOATING_WIDTH = "tv.wizzard.podcastapp.floating_width";
    public static final String FLOATING_HEIGHT = "tv.wizzard.podcastapp.floating_height";

    protected abstract Fragment createFragment();
    protected int getLayoutResId() { return R.layout.floating_activity_fragment; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        Bundle b = getIntent().getExtras();
        int top = b.getInt(FLOATING_TOP, -1);
        int left = b.getInt(FLOATING_LEFT, -1);

        int floatingWidth = b.getInt(FLOATING_WIDTH, -1);
        int floatingHeight = b.getInt(FLOATING_HEIGHT, -1);


        // Offsets apply only when top and left are both given. For example, top 200 and left 40
        // make the top spacer 200 px tall and the left spacer 40 px wide, which moves the fragment
        // frame down and right by those amounts.
        if (left != -1 && top != -1) {
            View topspacer = findViewById(R.id.topSpacer);
            ViewGroup.LayoutParams layoutParams = topspacer.getLayoutParams();
            layoutParams.height = top;
            topspacer.setLayoutParams(layoutParams);

            View leftspacer = findViewById(R.id.leftSpacer);
            layoutParams = leftspacer.getLayoutParams();
            layoutParams.width = left;
            leftspacer.setLayoutParams(layoutParams);
        }

        // The container is as wide as the screen and as tall as the screen minus the status bar. A
        // tap that lands on the container itself finishes the activity.
        Point screenSize = Utils.getScreenSize();
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.main_container);
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        layoutParams.width = screenSize.x;
        layoutParams.height = screenSize.y - Utils.getStatusBarHeight();
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fragmentContainer);
        layoutParams = frameLayout.getLayoutParams();

        // Width and height must both be given. Otherwise the frame takes the full screen size, and
        // unlike the container it does not subtract the status bar.
        if (floatingWidth != -1 && floatingHeight != -1) {
            layoutParams.width = floatingWidth;
            layoutParams.height = floatingHeight;
        } else {
            layoutParams.width = screenSize.x;
            layoutParams.height = screenSize.y;
        }

        frameLayout.setLayoutParams(layoutParams);


        FragmentManager fm = getSupportFragmentManager();
        // After the activity is recreated, the fragment manager puts back the earlier fragment, so
        // a new one is created only when none is found. A null from createFragment leaves the
        // frame empty.
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            fragment = createFragment();
            if (fragment == null)
                return;
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }

}
