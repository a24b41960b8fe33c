/*
 * Builds the bonus screen as a tab host with one tab for each bonus the item has: a media tab
 * (video or audio, chosen by the bonus file class), a PDF tab and an image tab. Each tab fragment
 * receives the item id under the list element key. When exactly one tab results, its indicator is
 * hidden and the content margins are zeroed so the single page fills the space.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynFragmentTabHost;
import tv.wizzard.podcastapp.Utils.Utils;

public class BonusFragment extends InfoButtonFragment {

    private LibsynFragmentTabHost mTabHost;
    private FrameLayout mTabContent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_bonus, container, false);

        mTabHost = (LibsynFragmentTabHost)v.findViewById(android.R.id.tabhost);
        mTabContent = (FrameLayout)v.findViewById(android.R.id.tabcontent);
        mTabHost.setup(getActivity(), getChildFragmentManager(), android.R.id.tabcontent);

        Bundle b = new Bundle();
        // Every tab is given this same bundle, so each child fragment sees the same item id.
        b.putLong("tv.wizzard.podcastapp.list_element_id", mItem.getItemId());


        if (!Utils.empty(mItem.getBonus())) {
            // Only the exact, case-sensitive string "video" selects the video tab; any other class
            // falls to audio. Both tabs use the tag "media".
            if (mItem.getBonusFileClass().equals("video")) {
                mTabHost.addTab(mTabHost.newTabSpec("media").setIndicator(getTabIndicatorView(getActivity(), "Video", R.drawable.ic_icon_video)), VideoBonusFragment.class, b);
            } else {
                mTabHost.addTab(mTabHost.newTabSpec("media").setIndicator(getTabIndicatorView(getActivity(), "Audio", R.drawable.ic_icon_audio)), AudioBonusFragment.class, b);
            }
        }

        if (!Utils.empty(mItem.getPdf())) {
            mTabHost.addTab(mTabHost.newTabSpec("pdf").setIndicator(getTabIndicatorView(getActivity(), "Pdf", R.drawable.ic_icon_pdf)), PdfBonusFragment.class, b);
        }
        if (!Utils.empty(mItem.getWallpaper())) {
            mTabHost.addTab(mTabHost.newTabSpec("image").setIndicator(getTabIndicatorView(getActivity(), "Image", R.drawable.ic_bonus_image)), ImageBonusFragment.class, b);
        }

        // A tab count of zero or of more than one leaves the tab bar and margins unchanged.
        if (mTabHost.getTabWidget().getTabCount() == 1) {
            View noTabIndicator = mTabHost.getTabWidget().getChildAt(0);
            noTabIndicator.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mTabContent.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mTabContent.setLayoutParams(params);
        }

        return v;
    }

    private View getTabIndicatorView(Context context, String title, int iconId)
    {
        // Each call inflates a new indicator view holding the title text and a white-tinted icon.
        View tabView = LayoutInflater.from(context).inflate(R.layout.tab_info_widget, null);

        TextView tv = (TextView)tabView.findViewById(R.id.tabIndicatorText);
        tv.setText(title);

        ImageView iv = (ImageView)tabView.findViewById(R.id.tabIndicatorIcon);
        // Tint the tab icon white
        iv.setColorFilter(LibsynApp.getContext().getResources().getColor(android.R.color.white));
        iv.setImageResource(iconId);

        return tabView;
    }

    protected int getLayoutResId()
    {
        return R.layout.fragment_bonus;
    }

}
