package tv.wizzard.podcastapp.MainViews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

/**
 * Base for fragments that drive the player: binds MediaPlayerService while started and hands the
 * service to subclasses through onMediaPlayerConnected and serviceBound.
 */
public abstract class LibsynMediaFragment extends Fragment implements ServiceConnection {
    private static final String TAG = "LibsynMediaFragment";

    /**
     * Kept after unbinding, so subclasses can still pause the player from onDestroy.
     */
    protected MediaPlayerService mMediaPlayerService;
    private boolean mBound = false;

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(LibsynApp.getContext(), MediaPlayerService.class);
        mBound = LibsynApp.getContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mBound) {
            LibsynApp.getContext().unbindService(this);
            mBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (!(service instanceof MediaPlayerService.MediaBinder))
            return;

        // The service is handed over first, then serviceBound lets the subclass refresh its views.
        onMediaPlayerConnected(((MediaPlayerService.MediaBinder) service).getService());
        serviceBound();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        mMediaPlayerService = null;
    }

    public void onMediaPlayerConnected(MediaPlayerService service) {
        mMediaPlayerService = service;
    }

    /**
     * Called once the service is connected and mMediaPlayerService is set.
     */
    protected void serviceBound() {
    }
}
