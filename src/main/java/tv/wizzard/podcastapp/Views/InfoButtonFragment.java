/*
 * Base fragment for info panels about one item. newInstance creates the given subclass by
 * reflection and stores the item id in its arguments. onCreate loads the Item from ItemManager,
 * and onCreateView inflates the subclass's layout.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;

public abstract class InfoButtonFragment extends LibsynFragment {
    public static final String INFO_ITEM_ID = "tv.wizzard.podcastapp.info_item_id";

    protected Item mItem;

    /**
     * Only a non-zero id produces a fragment; 0 returns null, which FloatingSingleFragmentActivity
     * treats as nothing to add. The class passed in needs an accessible no-argument constructor
     * for Class.newInstance to build it.
     */
    public static InfoButtonFragment newInstance(Class c, long itemId) {
        Bundle args = new Bundle();
        args.putSerializable(INFO_ITEM_ID, itemId);
        InfoButtonFragment fragment = null;
        if (itemId != 0) {
            try {
                fragment = (InfoButtonFragment) c.newInstance();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            fragment.setArguments(args);
        }
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mItem stays null when the arguments are missing or the stored id is 0.
        if (getArguments() != null) {
            long id = ((Long) getArguments().getSerializable(INFO_ITEM_ID)).longValue();
            if (id != 0)
                mItem = ItemManager.get().getItem(id);
        } else
            mItem = null;
    }

    abstract protected int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResId(), parent, false);

        return v;
    }
}
