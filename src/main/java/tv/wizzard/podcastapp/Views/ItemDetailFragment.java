/*
 * Shows the detail screen for one episode, with a header image that shrinks as the content
 * scrolls. newInstance picks a subclass from the item's file class, and subclasses supply the
 * layout and the title text. onCreate loads the item and its show from the arguments, marks the
 * item as no longer new and registers two database broadcast receivers. onCreateView binds the
 * widgets and click handlers, then calls updateDisplay, which fills the static title, description
 * and image, then the dynamic buttons. The receivers later reload mItem and refresh only the
 * dynamic buttons, while onScrollChanged resizes the image container against the spacer height
 * measured at layout.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.LibsynMediaFragment;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.FragmentUtils;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.CustomDetailsLayout;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynSmallButton;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;
import tv.wizzard.podcastapp.Widgets.ObservableScrollView;
import tv.wizzard.podcastapp.Widgets.ScrollViewListener;
import tv.wizzard.podcastapp.Widgets.WebTextView;

public abstract class ItemDetailFragment extends LibsynMediaFragment implements ScrollViewListener {
	private final static String TAG = "ItemDetailFragment";
	
	public static final String EXTRA_LIST_ELEMENT_ID =
            "tv.wizzard.podcastapp.list_element_id";
    public static final String EXTRA_LIST_POSITION =
            "tv.wizzard.podcastapp.list_position";
    public static final String EXTRA_LIST_SHOW_ID =
            "tv.wizzard.podcastapp.list_show_id";

	protected Show mShow;
	protected Item mItem;
	private WebTextView mDescription;
	private View mSpacer;
	private TextView mTextView;
	protected TextView mTitle;
	protected LibsynImageView mImageView;
	private LibsynSmallDownloadButton mDownloadButton;
    private LibsynInfoButton mPremiumButton;
	private LibsynSmallButton mFavoriteButton;
    protected LibsynSmallButton mCommentButton;
    protected LibsynSmallButton mShareButton;
	protected LibsynSmallButton mBonusButton;
	protected ViewGroup mRootContainer;
	/**
	 * Largest image container height seen so far; the spacer is kept this tall and scrolling
	 * subtracts from it.
	 */
	private int mSpacerHeight;
	private CustomDetailsLayout mImageContainer;
	private ObservableScrollView mScrollView;
	private LibsynShareManager mShareManager;
	private View mActionBarSpacer;


	/**
	 * Returns null for an id of 0 or an id ItemManager cannot find, so callers must handle a
	 * missing fragment. Otherwise "audio", "video" and "pdf" map to their own subclasses and any
	 * other file class falls back to the text fragment. The Bundle holds only the item id, which
	 * onCreate reads back.
	 */
	public static ItemDetailFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_LIST_ELEMENT_ID, itemId);
		if (itemId == 0)
			return null;
		
		Item item = ItemManager.get().getItem(itemId);

		if (item == null)
			return null;

        ItemDetailFragment fragment;
		if (item.getFileClass().equals("audio")) {
			fragment = new AudioItemDetailFragment();	
		} else if (item.getFileClass().equals("video")) {
			fragment = new VideoItemDetailFragment();	
		} else if (item.getFileClass().equals("pdf")) {
			fragment = new PdfItemDetailFragment();	
		} else {
			fragment = new TextItemDetailFragment();	
		}

		fragment.setArguments(args);
		
		return fragment;
	}

    protected Item loadItem(long itemId) {
        return ItemManager.get().getItem(itemId);
    }

	private Show loadShow(long showId) {
		return ShowManager.get().getShow(showId);
	}
	
	@Override
	protected void serviceBound() {
			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An element id of 0 means a show-only view, so the show is loaded from the show id
		// argument and mItem stays null.
		if (getArguments() != null) {
			long itemId = (Long)getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
			if (itemId == 0) {
				mShow = loadShow((Long)getArguments().getSerializable(EXTRA_LIST_SHOW_ID));	
			} else {
				mItem = loadItem(itemId);
				// A deleted item leaves mItem and mShow null, so the view shows nothing.
				if (mItem != null) {
					mShow = loadShow(mItem.getDestId());
	
					// Opening the detail clears the item's new flag and writes it back to the
					// database at once.
					mItem.setIsNew(false);
					ItemManager.get().updateItem(mItem);
				}
			}			
		} else {
			mItem = null;
			mShow = null;
		}
		
		// Both receivers are registered on the application context with a required permission, so
		// only senders holding that permission reach them. onDestroy must unregister both, or the
		// application context keeps the fragment alive.
		IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
		LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, intentFilter, 
				"com.workforce180.android.talentmagnet.PRIVATE", null);

		intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
		LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, intentFilter, 
				"com.workforce180.android.talentmagnet.PRIVATE", null);
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
		LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		// Layouts without an image container have nothing to collapse. Example: with a spacer
		// height of 600 and a scroll offset y of 200, the container is asked for 400 pixels, and
		// at y = 600 it is asked for 0.
		if (mImageContainer != null) {
			mImageContainer.setRequestedHeight(mSpacerHeight - y);
			mImageContainer.requestLayout();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutResId(), parent, false);

		// The parent container is kept because its height sizes the description and its screen
		// position places the bonus overlay.
		mRootContainer = parent;
		mTextView = (TextView)view.findViewById(R.id.textView);
		mTitle = (TextView)view.findViewById(R.id.itemTitle);
		mImageView = (LibsynImageView)view.findViewById(R.id.itemImage);

		mDescription = (WebTextView)view.findViewById(R.id.itemDescription);
		mFavoriteButton = (LibsynSmallButton) view.findViewById(R.id.favoriteButton);
		mDownloadButton = (LibsynSmallDownloadButton) view.findViewById(R.id.downloadButton);
        mCommentButton = (LibsynSmallButton)view.findViewById(R.id.commentButton);
		mBonusButton = (LibsynSmallButton)view.findViewById(R.id.bonusButton);
		mShareButton = (LibsynSmallButton)view.findViewById(R.id.shareButton);
        mPremiumButton = (LibsynInfoButton)view.findViewById(R.id.premiumButton);
		mSpacer = view.findViewById(R.id.descriptionSpacer);
		mImageContainer = (CustomDetailsLayout)view.findViewById(R.id.imageContainer);
		mScrollView = (ObservableScrollView)view.findViewById(R.id.observableScrollview);
		if (mScrollView != null)
			mScrollView.setScrollViewListener(this);
		// With no image container there is no header to scroll under, so the spacer is flattened
		// to zero height.
		if (mImageContainer == null) {
			if (mSpacer != null) {
				ViewGroup.LayoutParams params = mSpacer.getLayoutParams();
				params.height = 0;
				mSpacer.setLayoutParams(params);
			}
		} else {
			// This is needed for proper scrolling (want to make the spacer as tall as the image)
			ViewTreeObserver vto = mSpacer.getViewTreeObserver();
			// The listener stays attached and runs on every layout pass, so the spacer only ever
			// grows, to the tallest height the image container has reached.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewGroup.LayoutParams layoutParams = mSpacer.getLayoutParams();
					if (mImageContainer.getHeight() > mSpacerHeight) {
						mSpacerHeight = mImageContainer.getHeight();
						layoutParams.height = mSpacerHeight;
						mSpacer.setLayoutParams(layoutParams);
					}

					// make the description at least fill the space below the collapsed image
					int minHeight = mRootContainer.getHeight() - mImageContainer.getMinLayoutHeight() ;
					ViewGroup.LayoutParams descriptionParams = mDescription.getLayoutParams();
					if (mDescription.getHeight() < minHeight) {
						descriptionParams.height = minHeight;
						mDescription.setLayoutParams(descriptionParams);
					}
				}
			});

		}

        if (mCommentButton != null && mItem != null) {
            // The comment button is hidden for locked items or when there is no comment URL, but
            // its click handler is still attached.
            if (mItem.locked() || Utils.empty(mItem.getCommentUrl())) {
                mCommentButton.setVisibility(View.GONE);
            }

            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCommentButton.invert();
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.setData(Uri.parse(mItem.getCommentUrl()));
                    intent.putExtra("comment_title", mItem.getTitle());
                    startActivity(intent);
                }
            });
            }

		if (mBonusButton != null && mItem != null) {
			// Because && binds tighter than ||, the button is hidden when the item is locked, or
			// when bonus, pdf and wallpaper are all empty. A single non-empty extra keeps it
			// visible for an unlocked item.
			if (mItem.locked() || Utils.empty(mItem.getBonus()) && Utils.empty(mItem.getPdf())
				&& Utils.empty(mItem.getWallpaper())) {
				mBonusButton.setVisibility(View.GONE);	
			}

			mBonusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBonusButton.invert();

					final Rect r = new Rect();
					// The visible display frame's top is the status bar offset; subtracting it
					// turns the screen position into window coordinates for the overlay activity.
					getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					int heightOffset = r.top; //gives heightOffset of status bar

					// The overlay is sized to the scroll view when the layout has one, otherwise
					// to the whole parent container.
					View viewToUse = mScrollView == null ? mRootContainer:mScrollView;
					
			        int[] location = new int[2];
			        viewToUse.getLocationOnScreen(location);
			        int left = location[0];
			        int top = location[1] - heightOffset;

			        Intent bonusIntent = new Intent(getActivity(), BonusActivity.class);
					bonusIntent.putExtra("tv.wizzard.podcastapp.info_item_id", mItem.getItemId());
			        bonusIntent.putExtra("tv.wizzard.podcastapp.floating_left", left);
			        bonusIntent.putExtra("tv.wizzard.podcastapp.floating_top", top);
			        bonusIntent.putExtra("tv.wizzard.podcastapp.floating_width", viewToUse.getWidth());
			        bonusIntent.putExtra("tv.wizzard.podcastapp.floating_height", viewToUse.getHeight());
		            startActivity(bonusIntent);
		            getActivity().overridePendingTransition(R.anim.fastfadein, 0);

						
				}
			});
		}
		
		// A value of "1" in the is_private string resource hides sharing for every item, whatever
		// its lock state.
		if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
			if (mShareButton != null) {
				mShareButton.setVisibility(View.GONE);	
			}
		} else {
			if (mShareButton != null) {

				// A show-only view (no item) has nothing to share either.
				if (mItem == null || mItem.locked()) {
					mShareButton.setVisibility(View.GONE);
				}


				mShareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Use built-in android share mechanism
						String url = "";
						// The item's permalink is preferred, then the show's website; when both
						// are empty the message carries no link.
						if (!Utils.empty(mItem.getPermalink()))
							url = " via web: " + mItem.getPermalink();
						else {
							if (!Utils.empty(mShow.getWebsite()))
								url = " via web: " + mShow.getWebsite();
						}

						// Example: a 40-character url suffix leaves 230 characters for the quoted
						// title. A quoted title of 250 characters becomes its first 227 characters
						// plus ...", which is 231 characters and keeps the opening quote.
						int remainingSize = 270 - url.length();
						String title =  mItem.getTitle();
						title = "\"" + title + "\"";
						if (title.length() > remainingSize) {
							title = title.substring(0, remainingSize - 3) + "...\"";
						}

						String message = "Check out " + title + url;
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						startActivity(Intent.createChooser(shareIntent, "Share " + mItem.getTitle()));
					}
				});
			}

		}

		updateDisplay();

		setHasOptionsMenu(true);
		
		return view;
	}

	@Override
	public void onStop() {
		// Lets the share manager finish with the stopping activity, then drops it so a later stop
		// does not repeat the call.
		super.onStop();

		if (mShareManager != null) {
			mShareManager.activityStopping();
			mShareManager = null;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The bonus and comment buttons were inverted on click; they get restoreBitmap when the
		// fragment resumes after the launched activity.
		if (mBonusButton != null)
			mBonusButton.restoreBitmap();
        if (mCommentButton != null)
            mCommentButton.restoreBitmap();
		// Title updates are checked from both onResume and setUserVisibleHint because either may
		// come last when paging; only the call that finds both visible and resumed posts the
		// update.
		checkTitleUpdate();
	}

	private void checkTitleUpdate() {
		// for multi-media shows, we will override the title while the detail type fragment
		// is active
		if (getUserVisibleHint() && isResumed() && mShow != null && mShow.hasMultipleMediaTypes()) {
			// The title is set 100 ms later, and the activity is checked again because the
			// fragment may have been detached during the delay.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String title = getFragmentTitleText();

					if (title != null) {
						Activity activity = getActivity();
						if (activity != null) {
							activity.setTitle(title);
						}
					}

				}
			}, 100);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		checkTitleUpdate();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The spacer action view pads the action bar to the fragment's width.
		inflater.inflate(R.menu.spacer, menu);

		MenuItem actionItem = menu.findItem(R.id.menu_spacer);
		mActionBarSpacer = actionItem.getActionView().findViewById(R.id.spacer_view);

		// show the whole action bar if not in ItemPagerActivity environment
	 	Activity parent = FragmentUtils.getParent(this, null);
		// Inside the item pager or item detail activity the spacer gets zero width.
		if (parent instanceof ItemPagerActivity || parent instanceof ItemDetailActivity) {
	     	RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(
							0,
							ViewGroup.LayoutParams.WRAP_CONTENT);
	     	mActionBarSpacer.setLayoutParams(params);	     	
		} else {
			// if this runs before the fragment is shown, it will return a 0 width!
	     	new Handler().postDelayed(new Runnable(){
			    @Override
			    public void run() {
                    View view = getView();
                    if (view != null) {
                        int viewWidth = view.getWidth();
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams(
                                        viewWidth,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                        mActionBarSpacer.setLayoutParams(params);
                    }
			    }
			}, 0);

		}

	}


    /**
     * Runs from updateDisplay and from both broadcast receivers, so every visibility and listener
     * here is reset from the current mItem each time. Listeners set here replace those from
     * earlier calls.
     */
    protected void updateDynamicWidgets() {

        // The premium button appears only for locked items and explains the lock instead of
        // toggling.
        if (mPremiumButton != null && mItem != null) {
            if (mItem.locked()) {
                mPremiumButton.setVisibility(View.VISIBLE);
            } else {
                mPremiumButton.setVisibility(View.GONE);
            }

            mPremiumButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
                @Override
                public boolean allowCheckChange(boolean isChecked) {
                    if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) ||
                        mShow.getInstallPosition() >= 0) {
                        // A logged-in user who still sees a locked item can ask for the
                        // registration email to be resent. The result is announced through a
                        // system message broadcast.
                        if (LoginFragment.isLoggedIn()) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("No Access")
                                    .setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
                                    .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            MobileBackend mobile = new MobileBackend();
                                            mobile.sendRegistration(LoginFragment.getLoginEmail(), "" + mShow.getDestId());

                                            Bundle tbundle = new Bundle();
                                            tbundle.putString("title", "Resend Requested");
                                            tbundle.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");
                                            LibsynBroadcast broadcast = new LibsynBroadcast(LibsynApp.getContext());
                                            broadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", tbundle);

                                        }
                                    })
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        } else {
                            // A user who is not logged in is sent to login, with the item's
                            // destination id passed as a string.
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
                            getActivity().startActivity(intent);
                        }
                        return false;
                    }

                    // Otherwise the user is asked to install the show first; Yes installs it and
                    // then opens login for the item's destination.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Locked episodes are for existing members only")
                            .setMessage("Existing members, tap Yes to add the show to \"My Shows\" and login.")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mShow.installShow(getActivity());

                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    intent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
                                    getActivity().startActivity(intent);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .show();

                    return false;
                }
            });
        }

        if (mDownloadButton != null && mItem != null) {
            String source = mItem.getDownloaded();
            String mediaType = mItem.getFileClass();
            boolean isDownloaded = !Utils.empty(source);

            // A locked item keeps its download button only if it is already downloaded, and only
            // audio, video and pdf items ever show one. Example: a locked downloaded "text" item
            // still has the button hidden by the media type check.
            if (mItem.locked() && !isDownloaded) {
                mDownloadButton.setVisibility(View.GONE);
            } else if (!mediaType.equals("audio") && !mediaType.equals("video") &&
                    !mediaType.equals("pdf")) {
                mDownloadButton.setVisibility(View.GONE);
            } else {
                mDownloadButton.setVisibility(View.VISIBLE);
                mDownloadButton.setItem(mItem);
            }
        }

        if (mFavoriteButton != null && mItem != null) {
            if (mItem.locked()) {
                mFavoriteButton.setVisibility(View.GONE);
            } else {
                mFavoriteButton.setVisibility(View.VISIBLE);

                // The star icon is filled or outlined from the item's current favorite flag each
                // time the dynamic widgets refresh.
                boolean isFavorite = mItem.isStar();
                if (isFavorite)
                    mFavoriteButton.setImageResource(R.drawable.ic_star_filled);
                else
                    mFavoriteButton.setImageResource(R.drawable.ic_star);

                mFavoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When askToggle returns true the toggle happens here at once. The
                        // listener passed to it performs the same toggle, to the negation of the
                        // current star flag, whenever askToggle invokes it.
                        boolean approved = FavoritesManager.get().askToggle(getActivity(), mItem.isStar(), mItem,  new FavoritesManager.yesToggleListener() {
                            @Override
                            public void askToggleYes() {
                                FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                            }
                        });

                        if (approved) {
                            FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                        }
                    }
                });
            }
        }

    }

	/**
	 * Fills only the content that does not change with database updates, and does nothing when
	 * there is no item, even if a show is loaded.
	 */
	protected void updateStaticWidgets() {
        if (mItem != null) {
            if (mTitle != null) {
                Log.i(TAG, "updating title to " + mItem.getTitle());
                mTitle.setText(mItem.getTitle());
            }

            if (mDescription != null) {
                // Lifting the line limit lets the full HTML body show, which the description
                // minimum height sizing depends on.
                mDescription.setHTMLText(mItem.getBodyDirty());
                mDescription.setMaxLines(Integer.MAX_VALUE);
            }

            // Use the item's thumbnail, falling back to the show image
            String url = mItem.getThumb();
            if (Utils.empty(url) && mShow != null)
                url = mShow.getUrl();

            if (mImageView != null) {
				// The transition name exists only from Lollipop on, and including the item id
				// keeps each image's shared-element name unique.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					String transitionName = "TransitionImage" + mItem.getItemId();
					mImageView.setTransitionName(transitionName);
				}

                // Without an item thumbnail or show URL no load is started, so the image view
                // keeps whatever it had.
                if (!Utils.empty(url)) {
                    mImageView.imageLoadUrl(getActivity(), url, 750, 750, R.drawable.ic_launcher, R.drawable.ic_launcher);
                }
            }

            if (mTextView != null)
                mTextView.setText(mItem.getReleased());
        }
	}

	protected void updateDisplay()	{
		// Both updates are skipped when neither an item nor a show loaded, such as for a deleted
		// item.
		if (mItem != null || mShow != null) {
			updateStaticWidgets();
            updateDynamicWidgets();
		}
	}

	/**
	 * Needs arguments holding an element id, as newInstance sets; an item id of 0 here marks a
	 * show-only view.
	 */
	public long getItemId() {
		return (Long)getArguments().getSerializable(EXTRA_LIST_ELEMENT_ID);
	}

	/**
	 * Refreshes the buttons when the broadcast names this fragment's item.
	 */
	private BroadcastReceiver mOnDbItemUpdatedNotification=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long itemId = intent.getLongExtra("itemId", 0);
			
			// A missing itemId extra reads as 0 and is ignored, as are updates for other items and
			// show-only views.
			if ((mItem == null) || (itemId == 0) || (itemId != mItem.getItemId())) {
				return;
			}

			// If the reload returns null, mItem becomes null, the dynamic widgets are left as they
			// are, and later broadcasts are ignored.
			mItem = loadItem(itemId);

			updateDynamicWidgets();
		}
	};

	/**
	 * After a bulk database update, the item is reloaded by id and the buttons are refreshed.
	 */
	private BroadcastReceiver mOnDbUpdateCompleteNotification=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mItem == null)
				return;
			
			Item item = loadItem(mItem.getItemId());

			// Unlike the single-item receiver, a failed reload keeps the previous item, so the
			// fragment keeps responding to later broadcasts.
			if (item != null) {
			 	mItem = item;
				updateDynamicWidgets();
			}
		}
	};

	// abstract functions
	protected abstract String getFragmentTitleText();
	/**
	 * Subclasses return the layout to inflate. Any of its widget ids may be absent, since each
	 * widget is null-checked before use; the spacer is needed when the layout has an image
	 * container.
	 */
	protected abstract int getLayoutResId();

}
