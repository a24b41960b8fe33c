/*
 * Holds a saved playlist's filter settings and display data, and turns those filters into a
 * ListDescriptor. A playlist tied to a show maps to that show's downloaded-only or starred-only
 * descriptor. A playlist with no show gets a global descriptor that carries its filter fields.
 * Reordering stores the new position on the playlist and saves it through PlaylistManager.
 */
package tv.wizzard.podcastapp.DB;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;

public class Playlist extends BaseDBElem {
    /**
     * Also the value getLibsynId returns, and, plus 1000, the first ListDescriptor argument for
     * playlists with no show.
     */
    private long mId;
    private String  mName;
    private boolean mIncludePlayed;
    private boolean mIncludeAudio;
    private boolean mIncludeVideo;
    private boolean mIncludePremium;
    private Date mIncludeNewerThan;
    private boolean mIncludeStarredOnly;
    private boolean mIncludeDownloadedOnly;
    /**
     * Zero means the playlist is not tied to a show; determineListDescriptor branches on this
     * value.
     */
    private long mDestId;
    private String mFilterTerm;
    private Date mTimeStamp;
    private long mListOrder;

    /**
     * Held for display only; no method here computes these values.
     */
    private long mPlaylistDuration;
    private long mPlaylistCount;

    private String mNextShowTitle;
    private String mNextShowUrl;
    private String mNextEpisodeTitle;

    public Playlist() {

    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date date) {
        mTimeStamp = date;
    }

    public boolean getIncludeDownloadedOnly() {
        return mIncludeDownloadedOnly;
    }

    public void setIncludeDownloadedOnly(boolean val) {
        mIncludeDownloadedOnly = val;
    }

    public boolean getIncludeStarredOnly() {
        return mIncludeStarredOnly;
    }

    public void setIncludeStarredOnly(boolean val) {
        mIncludeStarredOnly = val;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        mDestId = destId;
    }

    /**
     * Returns null when a show is set but neither flag is on. Downloaded-only is checked first, so
     * a show playlist with both flags gets the downloaded descriptor. With no show, the first
     * argument is the id plus 1000 cast to int, so playlist 5 gives 1005, and the filter fields
     * are copied across.
     */
    public ListDescriptor determineListDescriptor() {
        ListDescriptor listDescriptor = null;
        if(this.mDestId != 0) {
            // Show-specific lists: 2 for downloaded only, 1 for starred only
            if(this.mIncludeDownloadedOnly) {
                listDescriptor = new ListDescriptor(2, this.mDestId);
            } else if(this.mIncludeStarredOnly) {
                listDescriptor = new ListDescriptor(1, this.mDestId);
            }
        } else {
            listDescriptor = new ListDescriptor((int)this.mId+1000, 0);
            listDescriptor.setIsStar(this.mIncludeStarredOnly);
            listDescriptor.setIsDownload(this.mIncludeDownloadedOnly);
            listDescriptor.setSearchText(this.mFilterTerm);
            // The cutoff is passed as epoch milliseconds; when no date is set, setIncludeNewerThan
            // is not called.
            if(mIncludeNewerThan != null) {
                listDescriptor.setIncludeNewerThan(mIncludeNewerThan.getTime());
            }

            listDescriptor.setIsPlayed(this.isIncludePlayed());
            listDescriptor.setIncludeVideo(this.isIncludeVideo());
            listDescriptor.setIncludeAudio(this.isIncludeAudio());
            listDescriptor.setIncludePremium(this.isIncludePremium());


        }
        return listDescriptor;
    }


    @Override
    public long getLibsynId() {
        return this.getId();
    }

    /**
     * The descriptor is ignored: only this playlist's own list order changes, and the whole
     * playlist is then saved.
     */
    @Override
    public void setDisplayOrder(int order, LibsynListDescriptor listDescriptor) {
        this.setListOrder(order);
        PlaylistManager.get().updatePlaylist(this);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isIncludePlayed() {
        return mIncludePlayed;
    }

    public void setIncludePlayed(boolean includePlayed) {
        mIncludePlayed = includePlayed;
    }

    public boolean isIncludeAudio() {
        return mIncludeAudio;
    }

    public void setIncludeAudio(boolean includeAudio) {
        mIncludeAudio = includeAudio;
    }

    public boolean isIncludeVideo() {
        return mIncludeVideo;
    }

    public void setIncludeVideo(boolean includeVideo) {
        mIncludeVideo = includeVideo;
    }

    public Date getIncludeNewerThan() {
        return mIncludeNewerThan;
    }

    public void setIncludeNewerThan(Date includeNewerThan) {
        mIncludeNewerThan = includeNewerThan;
    }

    public String getFilterTerm() {
        return mFilterTerm;
    }

    public void setFilterTerm(String filterTerm) {
        mFilterTerm = filterTerm;
    }

    public boolean isIncludePremium() {
        return mIncludePremium;
    }

    public void setIncludePremium(boolean includePremium) {
        mIncludePremium = includePremium;
    }

    public long getListOrder() {
        return mListOrder;
    }

    public void setListOrder(long listOrder) {
        mListOrder = listOrder;
    }

    public long getPlaylistDuration() {
        return mPlaylistDuration;
    }

    public void setPlaylistDuration(long playlistDuration) {
        mPlaylistDuration = playlistDuration;
    }

    public long getPlaylistCount() {
        return mPlaylistCount;
    }

    public void setPlaylistCount(long playlistCount) {
        mPlaylistCount = playlistCount;
    }

    public String getNextShowTitle() {
        return mNextShowTitle;
    }

    public void setNextShowTitle(String nextShowTitle) {
        mNextShowTitle = nextShowTitle;
    }

    public String getNextShowUrl() {
        return mNextShowUrl;
    }

    public void setNextShowUrl(String nextShowUrl) {
        mNextShowUrl = nextShowUrl;
    }

    public String getNextEpisodeTitle() {
        return mNextEpisodeTitle;
    }

    public void setNextEpisodeTitle(String nextEpisodeTitle) {
        mNextEpisodeTitle = nextEpisodeTitle;
    }
}
