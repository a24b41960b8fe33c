/*
 * Downloads a show's RSS feed, parses it into one map of show fields and a list of per-item maps,
 * and hands those out through fetchItems. fetchShow turns the id into a number, looks up the feed
 * URL, downloads it and runs ParseRss. ParseRss sends each start and end tag to processElement and
 * endElement. The flags insideItem, insideChannelOwner and insideChannelImage, with itemIndex,
 * decide whether a tag's text goes to parsedResponse or to the current item's map. fetchShow must
 * run before fetchItems, because it sets cutoffTime, rssDestId and parsedItems.
 */
package tv.wizzard.podcastapp.Network;

import android.util.Log;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.Managers.ExternalShowManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class RSSMobileBackend extends MobileBackend {
    private static final String TAG = "RSSMobileBackend";
    
	/**
	 * Set at the start of each fetchShow; the second pass of fetchItems passes it to the
	 * unupdated-items query along with rssDestId.
	 */
	private Date cutoffTime;
	/**
	 * True between an item's opening and closing tags; it routes shared tag names such as title,
	 * link and description to the item map instead of the show map.
	 */
	private boolean insideItem = false;
	/**
	 * The owner and image flags are only set or cleared outside items, so an image or owner tag
	 * inside an item does not change them.
	 */
	private boolean insideChannelOwner = false;
	private boolean insideChannelImage = false;

	/**
	 * Position in parsedItems of the item being parsed; ParseRss resets it to 0 and each closing
	 * item tag increments it.
	 */
	private int itemIndex;
	private ArrayList<Map> parsedItems = null;
	/**
	 * The current item's single role: created by prepareItemUpdate, filled from enclosure and
	 * itunes:duration, and wrapped in the item's roles list when the item closes.
	 */
	private HashMap<String, Object> itemRole = null;
	/**
	 * Numeric feed id from the last fetchShow, used for the feed URL lookup and the second-pass
	 * query.
	 */
	private long rssDestId = 0;

	public RSSMobileBackend() {
	}

	@Override
	public boolean fetchShow(String feedStringId) {
		try {
			// A non-numeric id throws NumberFormatException here, which the catch below turns into
			// a false return.
			long feedId = Long.parseLong(feedStringId);
			rssDestId = feedId;
			// Every fetch starts from empty results, so nothing of an earlier feed is kept.
			parsedResponse = null;
			parsedItems = new ArrayList<Map>();
			cutoffTime = new Date(System.currentTimeMillis());

			String feedUrl = PodcastAppDatabaseHelper.get().queryExternalShowFeed(rssDestId);
			// With no stored feed URL the call still returns true, leaving parsedResponse null and
			// parsedItems empty.
			if (feedUrl !=	null) {
				String rssResponse = getUrl(feedUrl);
                Log.i(TAG, "response is " + rssResponse);
				ParseRss(rssResponse);
				// Counts every map in parsedItems, including empty ones padded in by
				// addToParsedItemArray.
				addToParsedResponseDict("item_count", parsedItems.size());
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Failed to fetch show", e);
			return false;
		}
	}

	@Override
	public boolean fetchItems(String baseUrl, int page, boolean secondPass) {
		Map itemMap = null;

		if (page == 1) {
			if (secondPass) {
				// mark items not touched by this fetch as updated now
				ItemDatabase.ItemCursor cursor = PodcastAppDatabaseHelper.get().queryUnupdatedItems(cutoffTime, rssDestId);
				cursor.moveToFirst();
				parsedResponse = new ArrayList();
				Item item = cursor.getItem();
				while (item != null) {
					// The UTC "yyyy-MM-dd HH:mm:ss" pattern matches the one used for release_date
					// in processElement.
					SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
					String dateString = dateFormatGmt.format(Calendar.getInstance().getTime());

					itemMap = new HashMap(); 
					// The long id is narrowed to int, so only ids within int range keep their
					// value.
					itemMap.put("item_id", (int)item.getItemId());
					itemMap.put("last_updated", dateString);
					((ArrayList)parsedResponse).add(itemMap);
					cursor.moveToNext();
					item = cursor.getItem();
				}
				cursor.close();
			} else {
				// First pass hands out the items parsed in fetchShow; pages other than 1
				// return false.
				parsedResponse = parsedItems;
			}
			return true;
		}
		return false;
	}

	private void ParseRss(String rss) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces off, getName returns prefixed names as written, such as "itunes:image",
		// and processElement compares against those literal strings.
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(rss));

		insideItem = false;
		itemIndex = 0;
		// Returns the type of current event: START_TAG, END_TAG, etc..
		int eventType = xpp.getEventType();
		// Only tags are dispatched. Text is pulled by processElement through nextText, which moves
		// the parser onto the element's end tag. The next() below then steps past that end tag, so
		// endElement never sees it.
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				processElement(xpp);
			} else if (eventType == XmlPullParser.END_TAG) {
				endElement(xpp);
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Tag names are compared without regard to case. Tags not listed here are ignored, but their
	 * children are still visited.
	 */
	private void processElement(XmlPullParser xpp) throws Exception {
		if (xpp.getName().equalsIgnoreCase("item")) {
			// Each item tag starts a fresh role map and sets insideItem.
			prepareItemUpdate();
		} else if(xpp.getName().equalsIgnoreCase("itunes:owner")) {
			if (!insideItem) {
				insideChannelOwner = true;
			}
		} else if(xpp.getName().equalsIgnoreCase("itunes:image")) {
			// An href inside an item sets that item's image_url, otherwise the show's. A channel
			// image url also writes the show's image_url, so whichever comes later wins.
			final int attrCount = xpp.getAttributeCount();

			for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
				final String attrName = xpp.getAttributeName(attrIndex);
				final String attrValue = xpp.getAttributeValue(attrIndex);

                Log.i(TAG, "Attribute name:" + attrName + "value:" + attrValue);
				if (attrName.equalsIgnoreCase("href")) {
					if(insideItem) {
						addToParsedItemArray("image_url", attrValue);
					} else {
						addToParsedResponseDict("image_url", attrValue);
					}
				}
			}
		} else if(xpp.getName().equalsIgnoreCase("image")) {
			if (!insideItem) {
				insideChannelImage = true;
			}
		} else if(xpp.getName().equalsIgnoreCase("title")) {
			String title = xpp.nextText();
			if(insideItem) {
				addToParsedItemArray("item_title", title);
			} else if (!insideChannelImage) {
				addToParsedResponseDict("title", title);
			}
		} else if(xpp.getName().equalsIgnoreCase("description")) {
			String desc = xpp.nextText();
			if(insideItem) {
				addToParsedItemArray("item_body", desc);
				addToParsedItemArray("item_body_full", desc);
			} else {
				addToParsedResponseDict("show_description", desc);
			}
		} else if(xpp.getName().equalsIgnoreCase("link")) {
			String link = xpp.nextText();
			if(insideItem) {
				addToParsedItemArray("permalink_url", link);
			} else if (!insideChannelImage) {
				addToParsedResponseDict("contact_website", link);
			}
		} else if(xpp.getName().equalsIgnoreCase("itunes:email")) {
			String email = xpp.nextText();
			// Only an email inside the channel's itunes:owner becomes contact_email; others are
			// read and discarded.
			if (insideChannelOwner) {
				addToParsedResponseDict("contact_email", email);
			}
		} else if(xpp.getName().equalsIgnoreCase("url")) {
			String url = xpp.nextText();
			if (insideChannelImage) {
				addToParsedResponseDict("image_url", url);
			}
		} else if(xpp.getName().equalsIgnoreCase("pubDate")) {
			// Outside an item the text is not read at all. Inside, an RFC 822 date is rewritten in
			// UTC as "yyyy-MM-dd HH:mm:ss".
			if(insideItem) {
				String dateText = xpp.nextText();
				Date date = Utils.parseRfc822DateString(dateText);
				SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				String dateString = dateFormatGmt.format(date);
				addToParsedItemArray("release_date", dateString);
			}
		} else if(xpp.getName().equalsIgnoreCase("enclosure")) {
			// Enclosure attributes go straight into itemRole rather than the item map. The url
			// fills both content_url and clean_url.
			if(insideItem) {
				final int attrCount = xpp.getAttributeCount();

				for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
					final String attrName = xpp.getAttributeName(attrIndex);
					final String attrValue = xpp.getAttributeValue(attrIndex);

					Log.i(TAG, "Attribute name:" + attrName + "value:" + attrValue);
					if (attrName.equalsIgnoreCase("url")) {
						itemRole.put("content_url", attrValue);
						itemRole.put("clean_url", attrValue);
					} else if (attrName.equalsIgnoreCase("type")) {
						String fileClass = null;
						// The type is matched by substring in this order: "audio/mpeg" gives audio
						// and "application/pdf" gives pdf. Any other type keeps the empty
						// file_class set in prepareItemUpdate.
						if (attrValue.contains("audio")) {
							fileClass = "audio";
						} else if (attrValue.contains("video")) {
							fileClass = "video";
						} else if (attrValue.contains("pdf")) {
							fileClass = "pdf";
						}
						if (fileClass != null) {
							itemRole.put("file_class", fileClass);
						}
					}
				}
			}
		} else if(xpp.getName().equalsIgnoreCase("itunes:duration")) {
			// The text is consumed even outside items, but a duration is stored only for an item.
			String durationString = xpp.nextText();
			if(insideItem) {
				double duration = 0;
				// An empty or non-numeric duration counts as 0 rather than ending the parse.
				try {
					duration = secondsForTimeString(durationString);
				} catch (NumberFormatException e) {
				}
				itemRole.put("duration", duration);
			}
		} else if(xpp.getName().equalsIgnoreCase("guid")) {
			String guid = xpp.nextText();
			if(insideItem) {
				addToParsedItemArray("item_guid", guid);
			}
		}
	}

	/**
	 * Splits on colons and weights the parts from the left: "1:02:03" gives 3600 + 120 + 3 = 3723,
	 * "5:30" gives 330, and "90" gives 90. Four or more parts return 0. An empty or non-numeric
	 * part throws NumberFormatException, because "" splits into one empty part.
	 */
	private double secondsForTimeString(String durationString) {
		double duration = 0;
		String[] parts = durationString.split(":");
		switch (parts.length) {
			case 1:
				duration += Double.parseDouble(parts[0]);
				break;
			case 2:
				duration += 60 * Double.parseDouble(parts[0]);
				duration += Double.parseDouble(parts[1]);
				break;
			case 3:
				duration += 60 * 60 * Double.parseDouble(parts[0]);
				duration += 60 * Double.parseDouble(parts[1]);
				duration += Double.parseDouble(parts[2]);
				break;
			default:    // unsupported format
				return 0;
		}
		return duration;
	}

	/**
	 * Defaults ensure each role has these keys even when the item has no enclosure; role_tag is
	 * fixed to high_quality.
	 */
	private void prepareItemUpdate() {
		insideItem = true;
		itemRole = new HashMap<String, Object>();
		itemRole.put("content_url", "");
		itemRole.put("clean_url", "");
		itemRole.put("file_class", "");
		itemRole.put("file_size", new Double(0));
		itemRole.put("role_tag", "high_quality");
	}

	/**
	 * Pads parsedItems with empty maps until index itemIndex exists, then stores the value, with
	 * strings trimmed. For example, itemIndex 2 on an empty list adds three maps.
	 */
	private void addToParsedItemArray(String field, Object value) {
		if (parsedItems == null) {
			parsedItems = new ArrayList<Map>();
		}
		while (parsedItems.size() <= itemIndex) {
			parsedItems.add(new HashMap());
		}
		Map item = parsedItems.get(itemIndex);
		if (item != null) {
			if (value instanceof String) {
				item.put(field, ((String)value).trim());
			} else {
				item.put(field, value);
			}
		}
	}

	/**
	 * Creates the show map on first use. If parsedResponse currently holds a list (after
	 * fetchItems), the value is silently dropped.
	 */
	private void addToParsedResponseDict(String field, Object value) {
		if (parsedResponse == null) {
			parsedResponse = new HashMap<String, Object>();
		}
		if (parsedResponse instanceof Map) {
			Map map = (Map) parsedResponse;
			if (value instanceof String) {
				value = ((String)value).trim();
			}
			map.put(field, value);
		}
	}

	private void endElement(XmlPullParser xpp) {
		// The item is finalized before itemIndex advances, so completeItemUpdate still writes to
		// this item's map.
		if (xpp.getName().equalsIgnoreCase("item")){
			completeItemUpdate();
			itemIndex++;
		} else if (xpp.getName().equalsIgnoreCase("itunes:owner")) {
			if (!insideItem) {
				insideChannelOwner = false;
			}
		} else if(xpp.getName().equalsIgnoreCase("image")) {
			if (!insideItem) {
				insideChannelImage = false;
			}
		}
	}
    
	private void completeItemUpdate() {
		// Reads the map that addToParsedItemArray built at the current index.
		Map item = parsedItems.get(itemIndex);
		String itemBody = (String) item.get("item_body");
		String itemTitle = (String) item.get("item_title");
		String itemGuid = (String) item.get("item_guid");
		// Guid, title and body are used together to match the item to an existing id; a missing
		// one is passed as empty.
		long itemId = ExternalShowManager.retrieveItemId(itemGuid != null ? itemGuid : "",
				itemTitle != null ? itemTitle : "", itemBody != null ? itemBody : "");
        Log.i(TAG, "item is:" + itemId);
		// The id from retrieveItemId is stored as an int next to the parsed fields.
		addToParsedItemArray("item_id", (int)itemId);

		// Each item gets a one-element roles list holding the role built from its enclosure and
		// duration.
		ArrayList roles = new ArrayList();
		roles.add(itemRole); 

		addToParsedItemArray("roles", roles);
		insideItem = false;
	}
}
