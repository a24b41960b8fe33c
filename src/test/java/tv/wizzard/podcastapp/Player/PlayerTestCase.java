package tv.wizzard.podcastapp.Player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.TaskStackBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

import tv.wizzard.podcastapp.AppTestCase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Network.BackendService;

/** Episodes from a refresh against the stand-in, their media registered with the shadowed player, and a bound service. */
@Config(shadows = {HostShadows.SpeedMediaPlayer.class, HostShadows.RoutedMediaSession.class, HostShadows.RoutedTransportControls.class})
public abstract class PlayerTestCase extends AppTestCase {
    protected Application mApp;
    protected MediaPlayerService mService;
    /** The last MediaPlayer the app created, and its shadow. */
    protected MediaPlayer mMediaPlayer;
    protected ShadowMediaPlayer mPlayer;

    /** Port 8765 is shared with other runs on this host: wait for it rather than fail. */
    @Override
    @Before
    public void startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                super.startServer();
                break;
            } catch (java.io.UncheckedIOException e) {
                if (i > 1200) throw e;
                Thread.sleep(250);
            }
        }
        mApp = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            mMediaPlayer = player;
            mPlayer = shadow;
        });
    }

    /** Refreshes one show as the backend does, following its queued page intents. */
    protected void refresh(long destId) throws Exception {
        Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent = new Intent(mApp, BackendService.class).putExtra(BackendService.EXTRA_DESTID, destId);
        while (intent != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(BackendService.class.getName())) {
                handle.invoke(Robolectric.buildService(BackendService.class, intent).create().get(), intent);
            }
            intent = shadowOf(mApp).getNextStartedService();
        }
    }

    /** Registers the item's streams (both qualities) with the shadowed MediaPlayer, as the host serves them. */
    protected Item media(long itemId, int durationSec) {
        Item item = ItemManager.get().getItem(itemId);
        for (String url : new String[]{item.getUrl(), item.getLowUrl()}) {
            if (url != null) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationSec * 1000, 200));
            }
        }
        return item;
    }

    /** Creates the service and lets bindService() reach it, as Android does. */
    protected MediaPlayerService startService() {
        mService = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, MediaPlayerService.class), mService.onBind(new Intent()));
        return mService;
    }

    /** Plays an episode as its detail screen does (MediaItemDetailFragment). */
    protected PlaybackItem play(long itemId, ListDescriptor descriptor) {
        Item item = ItemManager.get().getItem(itemId);
        Show show = ShowManager.get().getShow(item.getDestId());
        PlaybackItem playbackItem = new PlaybackItem(1, item.getPlaybackUri(), itemId, item.getFileClass().equals("audio"),
                show.getTitle(), item.getTitle(), item.getThumb(), descriptor);
        mService.play(playbackItem);
        advance(500);
        return playbackItem;
    }

    /** Opens an episode's detail as its list does, with the now-playing panel below it. */
    protected ActivityController<ItemPagerActivity> openDetail(ListDescriptor descriptor, long itemId) {
        TaskStackBuilder stack = RestoreViewManager.get().buildBackStackFromList(descriptor, itemId);
        ActivityController<ItemPagerActivity> controller = Robolectric.buildActivity(ItemPagerActivity.class,
                stack.editIntentAt(stack.getIntentCount() - 1)).setup();
        advance(1000);
        return controller;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected long playing() {
        return mService.getPlaybackItem().getAssociatedItemId();
    }

    protected static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
