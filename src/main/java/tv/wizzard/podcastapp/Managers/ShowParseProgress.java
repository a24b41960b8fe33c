/*
 * Carries one show's feed-parse state between components as a Parcelable. The destination id and
 * refresh type are fixed when the object is built; everything else can be changed later. The
 * changeable state covers which media kinds were seen, an episode count, a cutoff date, an update
 * start time, a deleted-processing flag and a page number. writeToParcel and readFromParcel must
 * keep exactly the same field order and types, because the parcel stores no field names. Null
 * dates travel as -1, and booleans travel as the ints 1 and 0.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ShowParseProgress implements Parcelable{
    /**
     * Android looks up this static CREATOR field to rebuild the object from a parcel, through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){
        public ShowParseProgress createFromParcel(Parcel source){
            return new ShowParseProgress(source);
        }
        public ShowParseProgress[] newArray(int size){
            return new ShowParseProgress[size];
        }
    };

    private long mDestId;
    private int mRefreshType;
    /**
     * A null cutoff date is written to the parcel as -1.
     */
    private Date mCutoffDate = null;
    /**
     * The media flags below all start false and stay false unless a setter is called.
     */
    private boolean mShowHasAudio = false;
    private boolean mShowHasBonus = false;
    private boolean mShowHasPremium = false;
    private boolean mShowHasVideo = false;
    private boolean mShowHasPdf = false;
    private boolean mShowHasText = false;

    private int mEpisodeCount;

    private Date mUpdateStartTime;
    private boolean mProcessDeleted;
    private int mPageNumber;

    /**
     * Every other field keeps its default: dates null, flags false, the episode count and page
     * number 0.
     */
    public ShowParseProgress(long destId, int refreshType){
        mDestId = destId;
        mRefreshType = refreshType;
    }

    /**
     * Fills every field from the parcel, in the order writeToParcel wrote them.
     */
    public ShowParseProgress(Parcel in){
        readFromParcel(in);
    }

    public long getDestId(){
        return mDestId;
    }

    public int getRefreshType(){
        return mRefreshType;
    }

    public Date getCutoffDate(){
        return mCutoffDate;
    }

    public void setCutoffDate(Date cutoffDate){
        mCutoffDate = cutoffDate;
    }

    public boolean showHasAudio(){
        return mShowHasAudio;
    }

    public void setShowHasAudio(boolean hasAudio){
        mShowHasAudio = hasAudio;
    }

    public boolean showHasBonus(){
        return mShowHasBonus;
    }

    public void setShowHasBonus(boolean hasBonus){
        mShowHasBonus = hasBonus;
    }

    public boolean showHasPremium(){
        return mShowHasPremium;
    }

    public void setShowHasPremium(boolean hasPremium){
        mShowHasPremium = hasPremium;
    }

    public boolean showHasVideo(){
        return mShowHasVideo;
    }

    public void setShowHasVideo(boolean hasVideo){
        mShowHasVideo = hasVideo;
    }

    public boolean showHasPdf(){
        return mShowHasPdf;
    }

    public void setShowHasPdf(boolean hasPdf){
        mShowHasPdf = hasPdf;
    }

    public boolean showHasText(){
        return mShowHasText;
    }

    public void setShowHasText(boolean hasText){
        mShowHasText = hasText;
    }

    public int getEpisodeCount(){
        return mEpisodeCount;
    }

    public void setEpisodeCount(int count){
        mEpisodeCount = count;
    }

    public Date getUpdateStartTime(){
        return mUpdateStartTime;
    }

    public void setUpdateStartTime(Date updateStartTime){
        mUpdateStartTime = updateStartTime;
    }

    public boolean processingDeleted(){
        return mProcessDeleted;
    }

    public void setProcessingDeleted(boolean processDeleted){
        mProcessDeleted = processDeleted;
    }

    public int getPageNumber(){
        return mPageNumber;
    }

    public void setPageNumber(int pageNumber){
        mPageNumber = pageNumber;
    }

    @Override
    public int describeContents(){
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        dest.writeLong(mDestId);

        dest.writeInt(mRefreshType);

        // A date is written as its epoch milliseconds, and null as -1. As a result, a Date whose
        // time is exactly -1 ms also reads back as null.
        dest.writeLong((mCutoffDate != null ? mCutoffDate.getTime() : -1));
        dest.writeInt(mShowHasAudio ? 1 : 0);
        dest.writeInt(mShowHasBonus ? 1 : 0);
        dest.writeInt(mShowHasPremium ? 1 : 0);
        dest.writeInt(mShowHasVideo ? 1 : 0);
        dest.writeInt(mShowHasPdf ? 1 : 0);
        dest.writeInt(mShowHasText ? 1 : 0);

        dest.writeInt(mEpisodeCount);

        dest.writeLong((mUpdateStartTime != null ? mUpdateStartTime.getTime() : -1));
        dest.writeInt(mProcessDeleted ? 1 : 0);

        dest.writeInt(mPageNumber);
    }

    /**
     * Reads fields in exactly the order they were written; reordering either method silently
     * shifts every later field. Any nonzero int reads back as true.
     */
    private void readFromParcel(Parcel source){
        mDestId = source.readLong();
        mRefreshType = source.readInt();

        long dateLong;

        dateLong = source.readLong();
        mCutoffDate = (dateLong == -1 ? null : new Date(dateLong));
        mShowHasAudio = (source.readInt() != 0);
        mShowHasBonus = (source.readInt() != 0);
        mShowHasPremium = (source.readInt() != 0);
        mShowHasVideo = (source.readInt() != 0);
        mShowHasPdf = (source.readInt() != 0);
        mShowHasText = (source.readInt() != 0);

        mEpisodeCount = source.readInt();

        dateLong = source.readLong();
        mUpdateStartTime = (dateLong == -1 ? null : new Date(dateLong));
        mProcessDeleted = (source.readInt() != 0);

        mPageNumber = source.readInt();
    }
}
