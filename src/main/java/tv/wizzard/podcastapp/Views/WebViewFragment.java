/*
 * Shows a web page or a PDF on one screen, with reload, back, forward and open-in buttons. Plain
 * URLs load in the WebView: mailto links turn into email intents, and every other link loads in
 * the same view. A URL containing ".pdf" is downloaded by TempPDFDownloader, which calls
 * tempDownloadComplete with the local file; local file URLs go there directly. From then on
 * mPDFFileName marks PDF mode, and pages are drawn one at a time into an image view. Back and
 * forward move through the PDF's pages first and fall back to web history at either end, and the
 * instance is retained so the PDF and its page survive rotation.
 */
package tv.wizzard.podcastapp.Views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.TempDownloadComplete;
import tv.wizzard.podcastapp.Utils.TempPDFDownloader;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public class WebViewFragment extends SimpleWebViewFragment implements TempDownloadComplete {

    private ImageButton mReloadButton;
    private ImageButton mBackButton;
    private ImageButton mForwardButton;
    private ImageButton mOpenInButton;
    private LibsynImageView mPdfImage;
    private TempPDFDownloader mTempDownloader;
    /**
     * Page count of the open PDF, refreshed on every render; it limits forward paging.
     */
    private int mPDFPages;
    /**
     * Zero-based index of the page on show; reset to 0 for each new file.
     */
    private int mPDFCurrentPage;
    /**
     * Local path of the PDF on show; null means web mode.
     */
    private String mPDFFileName;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_webview;
    }

    public static WebViewFragment newInstance(Uri uri) {
        Bundle args = new Bundle();
        // The Uri goes into the arguments, so a recreated fragment still has it.
        args.putParcelable("tv.wizzard.podcastapp.webview_uri", uri);
        WebViewFragment f = new WebViewFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Retain the instance across configuration changes unless nested in another fragment */
        if (!(FragmentUtils.getParent(this, null) instanceof Fragment)) {
            // A retained instance skips onCreate on rotation, so the reset below runs once per
            // instance and the PDF state survives.
            setRetainInstance(true);
        }

        mPDFFileName = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mReloadButton = (ImageButton) view.findViewById(R.id.webReload);
        mBackButton = (ImageButton) view.findViewById(R.id.webBack);
        mForwardButton = (ImageButton) view.findViewById(R.id.webForward);
        mOpenInButton = (ImageButton) view.findViewById(R.id.webOpenIn);

        mPdfImage = (LibsynImageView) view.findViewById(R.id.pdfImage);

        mWebView.setWebViewClient(new WebViewClient () {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each page loads, the button states follow the WebView's history.
                mBackButton.setEnabled(view.canGoBack());
                mForwardButton.setEnabled(view.canGoForward());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A mailto link goes to an email app and the page reloads; any other URL loads
                // here. Returning true tells the WebView the load is already handled.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = newEmailIntent(getActivity(), mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                    view.reload();
                    return true;
                } else {
                    view.loadUrl(url);
                }

                return true;
            }

            public Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL and EXTRA_CC take String arrays, so each single address is wrapped;
                // the rfc822 type limits the choice to mail apps.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (cc != null)
                    intent.putExtra(Intent.EXTRA_CC, new String[]{ cc });
                intent.setType("message/rfc822");
                return intent;
            }
        });

        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: on page 2, back shows page 1; on page 0, or in web mode, it goes back
                // in web history.
                if (mPDFFileName != null && mPDFCurrentPage > 0) {
                    mPDFCurrentPage--;
                    pdfRenderPage();
                } else {
                    mWebView.goBack();
                }
            }
        });

        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 5 pages, forward stops at index 4, and after that it goes forward in web
                // history.
                if (mPDFFileName != null && mPDFCurrentPage < mPDFPages - 1) {
                    mPDFCurrentPage++;
                    pdfRenderPage();
                } else {
                    mWebView.goForward();
                }
            }
        });

        mOpenInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPDFFileName != null) {
                    File file = new File(mPDFFileName);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // A content Uri from the app's file provider that the viewer may read, with
                    // NO_HISTORY, so the viewer is not left on the back stack.
                    intent.setDataAndType(FileProvider.getUriForFile(getActivity(),
                            getActivity().getPackageName() + ".fileprovider", file), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent intentChooser = Intent.createChooser(intent, "Open File");
                    try {
                        startActivity(intentChooser);
                    } catch (ActivityNotFoundException e) {
                        // If no installed app can open PDFs, a system message broadcast goes out
                        // instead of the exception escaping.
                        Bundle b = new Bundle();
                        b.putString("title", "PDF");
                        b.putString("message", "No PDF reader installed");
                        LibsynBroadcast lb = new LibsynBroadcast(LibsynApp.getContext());
                        lb.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", b);
                    }
                } else if (mUrl != null) {
                    // With no PDF, the current URL is opened in an outside app.
                    Uri uri = Uri.parse(mUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            }
        });

        // A retained fragment's new view shows the PDF it already has at the same page. Local
        // files are rendered straight away without downloading; the scheme prefix is removed to
        // get a filesystem path.
        if (mPDFFileName != null) {
            mPdfImage.setVisibility(View.VISIBLE);
            pdfRenderPage();
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP &&
                mUrl.contains("file://")) {
            mPdfImage.setVisibility(View.VISIBLE);
            tempDownloadComplete(mUrl.replaceFirst("^file://",""), 0);
        } else if (mUrl.contains(".pdf")) {
            mPdfImage.setVisibility(View.VISIBLE);
            // This fragment is the completion callback, and the image stays empty until the
            // download ends.
            mTempDownloader = new TempPDFDownloader(this);
            mTempDownloader.startDownload(getActivity(), mUrl);
        } else {
            mPdfImage.setVisibility(View.INVISIBLE);
            // For anything that is not a PDF, the image is hidden and the WebView shows the page.
            mWebView.loadUrl(mUrl);
        }

        return view;
    }

    /**
     * The file is reopened for every page and all handles are closed after rendering, also when it
     * fails; the page count is refreshed each time and bounds forward paging.
     */
    private void pdfRenderPage() {
        // Below Lollipop, PdfRenderer is not available and nothing is drawn.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            ParcelFileDescriptor fileDescriptor = null;
            PdfRenderer pdfRenderer = null;
            PdfRenderer.Page currentPage = null;
            try {
                fileDescriptor = ParcelFileDescriptor.open(new File(mPDFFileName),
                        ParcelFileDescriptor.MODE_READ_ONLY);

                pdfRenderer = new PdfRenderer(fileDescriptor);
                mPDFPages = pdfRenderer.getPageCount();

                // openPage throws for an index outside the page count; the catch below then leaves
                // the earlier image in place.
                currentPage = pdfRenderer.openPage(mPDFCurrentPage);
                // The bitmap takes the page's own size, and rendering with no clip or transform
                // fills all of it.
                Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                        Bitmap.Config.ARGB_8888);

                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                mPdfImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Page, renderer and descriptor close in that order, because a renderer cannot
                    // close while one of its pages is open.
                    if (currentPage != null) currentPage.close();
                    if (pdfRenderer != null) pdfRenderer.close();
                    if (fileDescriptor != null) fileDescriptor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    public void tempDownloadComplete(String filename, int bytes) {
        // Switches to PDF mode at the first page, both for downloads and for local files.
        mPDFFileName = filename;
        mPDFCurrentPage = 0;
        pdfRenderPage();
    }
}
