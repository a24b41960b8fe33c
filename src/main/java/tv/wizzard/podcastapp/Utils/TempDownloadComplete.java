package tv.wizzard.podcastapp.Utils;

/**
 * Told by TempPDFDownloader, on the main thread, where a finished download was saved and how many
 * bytes it has.
 */
public interface TempDownloadComplete {
    void tempDownloadComplete(String filename, int bytes);
}
