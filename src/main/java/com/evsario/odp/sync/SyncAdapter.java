/*
 * Runs one background sync against a server whose base URL, app id, language, platform and region
 * come from Storage. onPerformSync calls the stages in a fixed order: app version and
 * registration, main tree, icons, news, content list, images, then log upload. The version check
 * sets two instance flags that decide whether the tree and news are downloaded. Downloaded bodies
 * are written to FileCache and then reloaded into Storage. All requests share one lazily built
 * static HttpClient whose connections are shut down at the end of each sync. Icon and image stages
 * fan out onto pools of 10 threads and block until those finish, and progress and completion go
 * out as broadcast intents.
 */
package com.evsario.odp.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evsario.odp.R;
import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogDB;
import com.evsario.odp.log.LogEntry;
import com.evsario.odp.log.NewItemsDB;
import com.evsario.ussdmenu.data.CardItem;
import com.evsario.ussdmenu.data.Error;
import com.evsario.ussdmenu.data.GroupItem;
import com.evsario.ussdmenu.data.Language;
import com.evsario.ussdmenu.data.MenuItem;
import com.evsario.ussdmenu.data.NewsItem;
import com.evsario.ussdmenu.data.NewsItems;
import com.evsario.ussdmenu.data.ODP;
import com.evsario.ussdmenu.data.OperatorItem;
import com.evsario.ussdmenu.data.Platform;
import com.evsario.utils.Base64;
import com.evsario.utils.ParseUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The two flags carry state from the version check to later stages within one onPerformSync call.
 * The static helpers (URL builders, downloadImage, log upload, getHttpClient) can also be called
 * without a running sync.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = SyncAdapter.class.getName();

	/**
	 * Broadcast from syncAppVersion when the server reports a version code for this platform that
	 * is higher than the installed one.
	 */
	public static final String ACTION_NEW_VERSION_AVAILABLE = "com.evsario.odp.intents.NEW_VERSION";

	public static final String ACTION_PRESYNC_COMPLETE = "com.evsario.odp.PRESYNC_COMPLETE";

	public static final String ACTION_SYNC_BASE = "com.evsario.odp.SYNC_BASE";

	/**
	 * Sent once at the end of a sync, carrying the SyncResult under EXTRA_RESULT.
	 */
	public static final String ACTION_SYNC_COMPLETE = "com.evsario.odp.SYNC_COMPLETE";

	/**
	 * Sent by sendProgress with a percentage under EXTRA_PROGRESS and one of the STAGE_ values
	 * under EXTRA_PROGRESS_STAGE.
	 */
	public static final String ACTION_SYNC_PROGRESS = "com.evsario.odp.SYNC_PROGRESS";

	public static final String EXTRA_RESULT = "result";

	public static final String EXTRA_PROGRESS = "progress";

	public static final String EXTRA_PROGRESS_STAGE = "stage";

	/**
	 * STAGE_IMAGES is reported twice, at 60 and at 75 percent, because the image work spans two
	 * progress steps.
	 */
	public static final int STAGE_APP_VERSION = 1;

	public static final int STAGE_MAIN_TREE = 2;

	public static final int STAGE_ICONS = 3;

	public static final int STAGE_IMAGES = 4;

	public static final int STAGE_NEWS = 5;

	public static final int STAGE_DONE = 6;

	/**
	 * Cleared at the start of syncAppVersion, then set by a newer server tree date, by a
	 * successful registration, or by a manual sync. onPerformSync reads it to decide whether to
	 * fetch the main tree.
	 */
	private boolean needUpdateMainTree;

	/**
	 * Follows the same rules as needUpdateMainTree, but for news: it is set by a newer news date
	 * or a changed news CS value.
	 */
	private boolean needUpdateNews;

	/**
	 * Shared by all instances and static callers. getHttpClient creates it on first use, and
	 * shutdownHttpClient nulls it, so the next use builds a new client.
	 */
	private static HttpClient httpClient;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Log.i(TAG, "Start syncing...");
		// The start time is used only for the final log line, and integer division truncates, so a
		// 2.9 second sync logs as 2.
		long started = System.nanoTime();
		sendProgress(0, STAGE_APP_VERSION);
		// Must run first, because it resets both update flags and may set them from server dates
		// or from a first registration.
		syncAppVersion(syncResult);
		// A manual sync overrides the version check that just ran, so both the tree and the news
		// are fetched whatever the dates say.
		if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)) {
			needUpdateMainTree = true;
			needUpdateNews = true;
		}
		sendProgress(15, STAGE_MAIN_TREE);
		if (needUpdateMainTree) {
			syncMainDataTree(syncResult);
		}
		sendProgress(30, STAGE_ICONS);
		// Icons are taken from whatever tree Storage holds now. That is the freshly loaded tree if
		// syncMainDataTree ran, and otherwise the previously cached one.
		syncIcons(syncResult);
		sendProgress(45, STAGE_NEWS);
		if (needUpdateNews) {
			syncNews(syncResult);
		}
		sendProgress(60, STAGE_IMAGES);
		// The content list and every image stage run on each sync, whatever the flags say, and
		// image stages skip files already in the cache.
		syncFuntone(syncResult);
		syncFeedImages(syncResult);
		sendProgress(75, STAGE_IMAGES);
		syncImages(syncResult);
		// Uses the news Storage holds at this point, which syncNews reloads only when it runs.
		syncNewsImages(syncResult);
		syncLog(syncResult);
		// The last update time is recorded even when stages failed. Failures show up only as
		// counters in syncResult.
		Storage.getInstance().setLastUpdateNow();

		// More than three I/O failures across all stages marks tooManyRetries, which tells the
		// sync framework not to retry this sync. For example, four failed icon downloads give a
		// count of 4 and set the flag.
		if (syncResult.stats.numIoExceptions > 3) {
			syncResult.tooManyRetries = true;
		}
		sendProgress(100, STAGE_DONE);
		Intent intent = new Intent(ACTION_SYNC_COMPLETE);
		// SyncResult is Parcelable, so the whole result travels in the broadcast.
		intent.putExtra(EXTRA_RESULT, syncResult);
		getContext().sendBroadcast(intent);
		// Closes pooled connections and drops the static client, so anything calling getHttpClient
		// later gets a new one.
		shutdownHttpClient();
		Log.i(TAG, String.format("Sync complete in %d seconds", (System.nanoTime() - started) / 1000000000));
	}

	private String getNewsUrl() {
		// Text values are URL-encoded as UTF-8, and the platform is appended raw. If encoding
		// throws, the URL is returned with only the parts appended so far.
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		buffer.append("News.aspx?");
		try {
			buffer.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
			buffer.append("&lang=").append(URLEncoder.encode(Storage.getInstance().getSelectedLanguage(), "utf-8"));
			buffer.append("&pl=").append(Storage.getInstance().getPlatform());
			buffer.append("&region=").append(URLEncoder.encode(Storage.getInstance().getSelectedRegionCode(), "utf-8"));
			// Test data adds test=1 here, whereas getMainTreeUrl switches the endpoint name
			// instead.
			if (Storage.getInstance().isTestData()) {
				buffer.append("&test=1");
			}
		} catch (UnsupportedEncodingException e) {
		}
		return buffer.toString();
	}

	private static String getFuntoneUrl() {
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		buffer.append("ContentProvider.aspx?");
		// param and pl are appended before the try block, so an encoding failure can drop only the
		// language.
		buffer.append("param=funtone");
		buffer.append("&pl=").append(Storage.getInstance().getPlatform());
		try {
			buffer.append("&lang=").append(URLEncoder.encode(Storage.getInstance().getSelectedLanguage(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return buffer.toString();
	}

	public static String getPlatformsUrl() {
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		buffer.append("PlatformNewVer.aspx?");
		try {
			buffer.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
			// The version parameter is the selected type of service and is appended unencoded.
			buffer.append("&ver=").append(Storage.getInstance().getSelectedTypeOfService());
			buffer.append("&lang=").append(URLEncoder.encode(Storage.getInstance().getSelectedLanguage(), "utf-8"));
			buffer.append("&pl=").append(Storage.getInstance().getPlatform());
			buffer.append("&region=").append(URLEncoder.encode(Storage.getInstance().getSelectedRegionCode(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return buffer.toString();
	}

	private String getMainTreeUrl() {
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		// Test data selects a different endpoint name, and the ver parameter is always 0.
		if (Storage.getInstance().isTestData()) {
			buffer.append("MainListTest.aspx?");
		} else {
			buffer.append("MainList.aspx?");
		}
		try {
			buffer.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
			buffer.append("&ver=").append(0);
			buffer.append("&lang=").append(URLEncoder.encode(Storage.getInstance().getSelectedLanguage(), "utf-8"));
			buffer.append("&pl=").append(Storage.getInstance().getPlatform());
			buffer.append("&region=").append(URLEncoder.encode(Storage.getInstance().getSelectedRegionCode(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return buffer.toString();
	}

	private static String getIconUrl(int id) {
		Storage s = Storage.getInstance();
		// Id, platform and density are appended unencoded. The density string is prefixed with
		// "a_", so a density string "hdpi" gives d=a_hdpi.
		return s.getBaseUrl() + "GetIcon.aspx?id=" + id + "&pl=" + s.getPlatform() + "&d=a_" + s.getDensityString();
	}

	public static String getImageUrl(String id, int width, int height) {
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		buffer.append("MainListImage.aspx?");
		// The id is appended as given, without encoding.
		buffer.append("id=").append(id);
		buffer.append("&pl=").append(Storage.getInstance().getPlatform());
		// A width or height of 0 omits that parameter. For example, getImageUrl("g", 720, 0) ends
		// in MainListImage.aspx?id=g&pl=<platform>&w=720.
		if (width != 0) {
			buffer.append("&w=").append(width);
		}
		if (height != 0) {
			buffer.append("&h=").append(height);
		}
		return buffer.toString();
	}

	public static String getNewsImageUrl(String id, int width, int height) {
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		buffer.append("NewsImage.aspx?");
		buffer.append("id=").append(id);
		buffer.append("&pl=").append(Storage.getInstance().getPlatform());
		// downloadNewsImage passes width 0, so for news images only h is sent.
		if (width != 0) {
			buffer.append("&w=").append(width);
		}
		if (height != 0) {
			buffer.append("&h=").append(height);
		}
		return buffer.toString();
	}

	private static String getSendLogEntryURL(LogEntry entry) {
		StringBuilder buffer = new StringBuilder(Storage.getInstance().getBaseUrl());
		buffer.append("LogVisit.aspx?");
		try {
			buffer.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
			// The buffer already ends in the platform, so getLogEntryLine prefixes '&' before
			// path, giving one valid query string.
			buffer.append("&pl=").append(Storage.getInstance().getPlatform());
		} catch (UnsupportedEncodingException e) {
		}
		getLogEntryLine(buffer, entry);
		return buffer.toString();
	}

	/**
	 * Adds '&' only when the buffer already has text. In the batch log body, this means every line
	 * after the first starts with '&'. A line is "path=..&action=..&time=<seconds>&reg=..".
	 */
	private static StringBuilder getLogEntryLine(StringBuilder buffer, LogEntry entry) {
		try {
			if (buffer.length() > 0) {
				buffer.append('&');
			}
			buffer.append("path=").append(URLEncoder.encode(entry.path, "utf-8"));
			buffer.append("&action=").append(URLEncoder.encode(entry.action, "utf-8"));
			// The time is sent as a number, so it is not encoded, unlike path, action and region.
			buffer.append("&time=").append(entry.getSecondsSince1stJan1970());
			buffer.append("&reg=").append(URLEncoder.encode(entry.region, "utf-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return buffer;
	}

	private void syncMainDataTree(SyncResult syncResult) {
		byte[] data = null;
		HttpClient client = getHttpClient();
		HttpEntity entity = null;
		try {
			Log.d(TAG, getMainTreeUrl());
			HttpRequestBase req = new HttpGet(getMainTreeUrl());
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is decompressed when ParseUtils reports gzip, and otherwise read raw.
				// FileCache.readFull reads the whole stream into memory.
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				// A non-200 status leaves data null, so the cached tree file is kept unchanged.
				data = null;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			syncResult.stats.numIoExceptions++;
		} finally {
			// Releases the entity on the exception path too, so the connection goes back to the
			// shared connection manager.
			EntityUtils.consumeQuietly(entity);
		}
		if (data != null) {
			// Runs before the new file is stored and before loadOperator, so Storage.getOperator
			// still returns the previous tree to compare against.
			calculateNewItems(data);
			FileCache.storePermanentFile(FileCache.OPERATOR_FILE_KEY, data);
		}
		// Called even when the download failed, so Storage always reloads from whatever is cached.
		Storage.getInstance().loadOperator();
	}

	/**
	 * Walks the top-level positions of the new tree and counts, for each group, the cards for the
	 * selected type of service whose id is missing from the current tree. It stores that count
	 * under the group id as a string. For example, if group 12 has cards 1, 2 and 3 and the
	 * current tree holds 1 and 3, it stores "12" with count 1.
	 */
	private void calculateNewItems(byte[] data) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new ByteArrayInputStream(data), null);

			ODP odp = new ODP(parser);
			if (odp != null) {
				OperatorItem newOperator = odp.operator;
				OperatorItem currentOperator = Storage.getInstance().getOperator();
				// Both trees must exist, so on the first download, when no current tree is loaded,
				// no counts are stored. Any exception is only printed.
				if (newOperator != null && currentOperator != null) {
					int N = newOperator.getItemsCount();
					for (int i = 0; i < N; i++) {
						final MenuItem item = newOperator.getItemByPosition(i);
						if (item instanceof GroupItem) {
							int count = 0;
							List<CardItem> cards = ((GroupItem) item).getCards(Storage.getInstance().getSelectedTypeOfService());
							for (CardItem card : cards) {
								if (currentOperator.findById(card.getId()) == null) {
									count++;
								}
							}
							NewItemsDB.store(Integer.toString(item.getId()), count);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Counts new news items by guid and stores the total under the fixed key "news".
	 */
	private void calculateNewItemsForNews(byte[] data) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new ByteArrayInputStream(data), null);

			ODP odp = new ODP(parser);
			if (odp != null) {
				NewsItems newNews = odp.news;
				NewsItems currentNews = Storage.getInstance().getNews();
				int count = 0;
				for (NewsItem item : newNews) {
					// With no current news, every item counts as new, so five items in the
					// download store 5.
					if (currentNews == null || currentNews.findItem(item.getGuid()) == null) {
						count++;
					}
				}
				NewItemsDB.store("news", count);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void syncNews(SyncResult syncResult) {
		byte[] data = null;
		HttpClient client = getHttpClient();
		HttpEntity entity = null;
		try {
			HttpRequestBase req = new HttpGet(getNewsUrl());
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				data = null;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			syncResult.stats.numIoExceptions++;
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		// Only a successful download updates the news timestamp, which syncAppVersion compares
		// against the server news date on the next sync.
		if (data != null) {
			calculateNewItemsForNews(data);
			FileCache.storePermanentFile(FileCache.NEWS_FILE_KEY, data);
			Storage.getInstance().setLastUpdateNewsNow();
		}
		// Runs whether or not the download succeeded, so Storage reflects the cached news file.
		Storage.getInstance().loadNews();
	}

	private void syncAppVersion(SyncResult syncResult) {
		// Reset here so flags from an earlier sync of this instance cannot trigger downloads.
		needUpdateMainTree = false;
		needUpdateNews = false;
		byte[] data = null;
		HttpClient client = getHttpClient();
		// Without an app id there is no version check, only registration. A successful
		// registration sets both flags itself.
		if (TextUtils.isEmpty(Storage.getInstance().getAppId())) {
			performRegistration();
		} else {
			HttpEntity entity = null;
			try {
				HttpRequestBase req = new HttpGet(getPlatformsUrl());
				req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
				HttpResponse rs = client.execute(req);
				entity = rs.getEntity();
				if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					if (ParseUtils.isGZipped(entity)) {
						data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
					} else {
						data = FileCache.readFull(entity.getContent());
					}
				} else {
					data = null;
				}
				entity.consumeContent();
			} catch (Exception e) {
				Log.e(TAG, Log.getStackTraceString(e));
				syncResult.stats.numIoExceptions++;
			} finally {
				EntityUtils.consumeQuietly(entity);
			}
			if (data != null) {
				try {
					XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
					parser.setInput(new ByteArrayInputStream(data), null);

					ODP odp = new ODP(parser);
					if (odp != null) {
						// The msisdn is stored from every parsed response, including one that
						// carries an error.
						Storage.getInstance().setMsisdn(odp.msisdn);
					}
					// When the response has an error, only INVALID_APP_ID triggers a new
					// registration. Any other error is ignored, and no other field of the response
					// is read.
					if (odp != null && odp.error != null) {
						if (odp.error.getCode() == Error.INVALID_APP_ID) {
							performRegistration();
						}
					} else {
						if (odp != null && odp.base != null) {
							Date current = odp.base.getDate();
							// The tree is refetched when the server base date is later than the
							// stored operator update time in milliseconds. For example, 1000
							// against a stored 900 sets the flag, and 900 against 900 does not.
							if (current.getTime() > Storage.getInstance().getOperatorUpdateTime()) {
								needUpdateMainTree = true;
							}
						}
						if (odp != null && odp.newsDate != null) {
							Date current = odp.newsDate.getDate();
							if (current.getTime() > Storage.getInstance().getLastUpdateNews()) {
								needUpdateNews = true;
							} else if (odp.newsDate.getCS() != Storage.getInstance().getNewsCS()) {
								needUpdateNews = true;
								Storage.getInstance().setNewsCS(odp.newsDate.getCS());
							}
						}
						if (odp != null && odp.platforms != null) {
							// The first platform entry whose title matches this platform, ignoring
							// case, and whose version is higher sends the broadcast and the
							// notification. break keeps it to one notification per sync.
							for (Platform p : odp.platforms) {
								if (Storage.getInstance().getPlatform().equalsIgnoreCase(p.getTitle())
										&& needUpdateApplication(p.getVersion())) {
									getContext().sendBroadcast(new Intent(ACTION_NEW_VERSION_AVAILABLE));
									notifyUserAboutNewVersion();
									break;
								}
							}
						}
						if (odp != null && odp.configuration != null) {
							try {
								// The session limit is multiplied by 1000, so "300" is stored as
								// 300000. Each field is parsed in its own try, so a bad session
								// limit does not stop the price limit from being set.
								long sessionLimit = Long.parseLong(odp.configuration.getSessionLimit());
								Storage.getInstance().setPasswordSessionLimit(sessionLimit * 1000);
							} catch (NumberFormatException ex) {
								ex.printStackTrace();
							}
							try {
								float priceLimit = Float.parseFloat(odp.configuration.getPriceLimit());
								Storage.getInstance().setPriceLimit(priceLimit);
							} catch (NumberFormatException ex) {
								ex.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					syncResult.stats.numParseExceptions++;
				}
			}
		}
	}

	private void performRegistration() {
		StringBuilder sb = new StringBuilder();
		byte[] data = null;
		HttpEntity entity = null;
		try {
			sb.append(Storage.getInstance().getBaseUrl());
			sb.append("register.aspx?");
			// All four values are URL-encoded. Failures here are only logged, because this method
			// has no SyncResult to count them in.
			sb.append("u=").append(URLEncoder.encode(Storage.getInstance().getUID(), "utf-8"));
			sb.append("&p=").append(URLEncoder.encode(Storage.getInstance().getPlatform(), "utf-8"));
			sb.append("&d=").append(URLEncoder.encode(Storage.getInstance().getDevice(), "utf-8"));
			sb.append("&o=").append(URLEncoder.encode(Storage.getInstance().getOSVersion(), "utf-8"));
			String url = sb.toString();
			HttpRequestBase req = new HttpGet(url);
			HttpClient client = getHttpClient();
			Log.i(TAG, String.format("Performing registration: %s", url));
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				data = null;
			}
			entity.consumeContent();

		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		if (data != null) {
			try {
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new ByteArrayInputStream(data), null);
				ODP odp = new ODP(parser);
				// Success sets both update flags, so a newly registered install downloads the full
				// tree and the news. The stored app id is replaced only when the response carries
				// a non-empty one.
				if (odp.isSuccess()) {
					needUpdateMainTree = true;
					needUpdateNews = true;
					if (odp.appId != null && !TextUtils.isEmpty(odp.appId.getId())) {
						Storage.getInstance().setAppId(odp.appId.getId());
					}
				}
				// Licenses are stored per locale for each language with non-empty license text,
				// whether or not the response reported success.
				for (Language lang : odp.languages) {
					if (!TextUtils.isEmpty(lang.getLicense())) {
						FileCache.storeLicense(lang.getLocale(), lang.getLicense());
					}
				}
			} catch (XmlPullParserException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			} catch (IOException e) {
				Log.e(TAG, Log.getStackTraceString(e));
			}
		}
	}

	/**
	 * The parameter is the server-reported version. It returns true only when that version is
	 * strictly greater than the installed versionCode, so server 15 against installed 14 gives
	 * true and 15 against 15 gives false. A failed package lookup gives false.
	 */
	private boolean needUpdateApplication(int currentVersion) {
		boolean result = false;
		try {
			PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			if (currentVersion > pi.versionCode) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
		return result;
	}

	private void downloadIcon(final int id, SyncResult syncResult) {
		byte[] data = null;
		HttpClient client = getHttpClient();
		HttpEntity entity = null;
		try {
			Log.d(TAG, String.format("Downloading icon: %s", getIconUrl(id)));
			HttpRequestBase req = new HttpGet(getIconUrl(id));
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				data = null;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// Several downloads run on pool threads at once, so the shared counter is updated
			// while holding the SyncResult lock.
			synchronized (syncResult) {
				syncResult.stats.numIoExceptions++;
			}
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		// An empty body is not stored, so the icon stays missing and is requested again on the
		// next sync.
		if (data != null && data.length > 0) {
			Log.d(TAG, String.format("Storing icon: %d", id));
			FileCache.storePermanentFile(FileCache.getIconKey(id), data);
		}
	}

	private void syncIcons(final SyncResult syncResult) {
		List<Integer> iconIds = new ArrayList<Integer>();
		OperatorItem root = Storage.getInstance().getOperator();
		if (root != null) {
			// getIcons fills the list from the current tree. Duplicate ids are not removed, and
			// each is checked and submitted separately.
			root.getIcons(iconIds);
		}
		if (iconIds.size() != 0) {
			// The queue capacity equals the number of ids, so execute cannot reject. Up to 10
			// tasks start threads at once, and the rest fit in the queue.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CONCURRENT_IMAGE_DOWNLOADERS, MAX_CONCURRENT_IMAGE_DOWNLOADERS, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(iconIds.size()));
			final int N = iconIds.size();
			for (int i = 0; i < N; i++) {
				final int id = iconIds.get(i);
				// Only icons without a cached file are submitted, so a fully cached tree submits
				// nothing and the wait below ends almost at once.
				if (!FileCache.isPermanentFileExists(FileCache.getIconKey(id))) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							downloadIcon(id, syncResult);
						}
					});
				}
			}
			// Blocks this sync thread, polling once a second, until every queued task has run.
			// Interrupts are ignored.
			executor.shutdown();
			while (!executor.isTerminated()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void syncFeedImages(SyncResult syncResult) {
		ArrayList<String> images = new ArrayList<String>();
		OperatorItem root = Storage.getInstance().getOperator();
		if (root != null) {
			// Collects image guids from the feed part of the current tree. The download work is
			// shared with syncImages.
			root.storeFeedImages(images);
		}
		downloadImagesFromList(images, syncResult);
	}

	private void syncImages(SyncResult syncResult) {
		ArrayList<String> images = new ArrayList<String>();
		OperatorItem root = Storage.getInstance().getOperator();
		if (root != null) {
			// Collects the tree's image guids. Images for the feed were already handled just
			// before this stage.
			root.storeImages(images);
		}
		downloadImagesFromList(images, syncResult);
	}

	private void downloadImagesFromList(List<String> images, final SyncResult syncResult) {
		if (images != null && images.size() != 0) {
			// Unlike syncIcons, every guid is submitted, and the cache check runs inside each task
			// on the pool thread.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CONCURRENT_IMAGE_DOWNLOADERS, MAX_CONCURRENT_IMAGE_DOWNLOADERS, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(images.size()));
			for (final String guid : images) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						if (!FileCache.isPermanentFileExists(FileCache.getImageKey(guid))) {
							downloadImage(guid, syncResult);
						}
					}
				});
			}
			executor.shutdown();
			// Blocks the sync thread, checking once a second, until every submitted task has run.
			// Interrupts are ignored.
			while (!executor.isTerminated()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Public and static so it can run outside a sync. syncResult may be null, and then failures
	 * are only logged.
	 */
	public static void downloadImage(String guid, SyncResult syncResult) {
		byte[] data = null;
		HttpClient client = getHttpClient();
		HttpEntity entity = null;
		try {
			// Each side is capped at 2048 pixels, so a 1080 by 2400 screen requests w=1080 and
			// h=2048.
			int width = Math.min(Storage.getInstance().getScreenWidth(), 2048);
			int height = Math.min(Storage.getInstance().getScreenHeight(), 2048);
			HttpRequestBase req = new HttpGet(getImageUrl(guid, width, height));
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				data = null;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			if (syncResult != null) {
				synchronized (syncResult) {
					syncResult.stats.numIoExceptions++;
				}
			}
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		if (data != null && data.length > 0) {
			Log.d(TAG, String.format("storing %s size=%d bytes", guid, data.length));
			// Stored under the image key for the guid, which is the key downloadImagesFromList
			// checks before downloading.
			FileCache.storePermanentFile(FileCache.getImageKey(guid), data);
		}
	}

	private void syncNewsImages(final SyncResult syncResult) {
		ArrayList<String> images = new ArrayList<String>();
		NewsItems news = Storage.getInstance().getNews();
		if (news != null) {
			news.storeImages(images);
		}
		if (images.size() != 0) {
			final int N = images.size();
			ThreadPoolExecutor executor = new ThreadPoolExecutor(MAX_CONCURRENT_IMAGE_DOWNLOADERS, MAX_CONCURRENT_IMAGE_DOWNLOADERS, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(N));
			for (final String guid : images) {
				// The cache check happens before submission, as in syncIcons, so only missing news
				// images use a thread.
				if (!FileCache.isPermanentFileExists(FileCache.getNewsImageKey(guid))) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							downloadNewsImage(guid, syncResult);
						}
					});
				}
			}
			executor.shutdown();
			while (!executor.isTerminated()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	private void downloadNewsImage(String guid, SyncResult syncResult) {
		byte[] data = null;
		HttpClient client = getHttpClient();
		HttpEntity entity = null;
		try {
			// Requests a height of 140 dip converted to pixels, and passes width 0 so no width is
			// sent.
			HttpRequestBase req = new HttpGet(getNewsImageUrl(guid, 0, Storage.getInstance().convertDipToPixels(140)));
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				data = null;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			// Runs on pool threads, so the counter update holds the SyncResult lock.
			synchronized (syncResult) {
				syncResult.stats.numIoExceptions++;
			}
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		if (data != null && data.length > 0) {
			FileCache.storePermanentFile(FileCache.getNewsImageKey(guid), data);
		}
	}

	/**
	 * Tries one gzipped batch upload first. On success the sent entries are deleted. Otherwise
	 * entries are sent one by one, stopping after 10 failures or when no entry is left.
	 */
	public static void syncLog(SyncResult syncResult) {
		Log.i(TAG, "Start sending logs...");
		if (!syncLogByZip(syncResult)) {
			int errors = 0;
			while (true) {
				LogEntry entry = LogDB.getNextEntry();
				// The loop relies on successful sends deleting their entry. A failed send deletes
				// nothing and only counts toward the limit of 10.
				if (entry == null || errors >= 10) {
					break;
				}
				if (!sendLogEntry(entry, syncResult)) {
					++errors;
				}
			}
		}
		Log.i(TAG, "Logs sending done.");
	}

	public static boolean syncLogByZip(SyncResult syncResult) {
		final StringBuilder sb = new StringBuilder();
		boolean result = false;
		// A null list returns false, so syncLog falls back to sending entries one at a time. An
		// empty list leaves the buffer empty and counts as success.
		final List<LogEntry> entries = LogDB.getEntries();
		if (entries != null) {
			Log.i(TAG, String.format("%d entries to send", entries.size()));
			for (LogEntry entry : entries) {
				getLogEntryLine(sb, entry);
				sb.append("\n");
			}
			if (sb.length() != 0) {
				// Drops the trailing newline, so the body has exactly one line per entry.
				sb.setLength(sb.length() - 1);
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					GZIPOutputStream zos = new GZIPOutputStream(new BufferedOutputStream(bos));
					// The text is turned into bytes with the platform default charset before
					// compression.
					zos.write(sb.toString().getBytes());
					zos.close();
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					syncResult.stats.numIoExceptions++;
					return false;
				}
				final HttpClient client = getHttpClient();
				try {
					// The buffer is reused for the URL only after the body has been compressed
					// into bos.
					sb.setLength(0);
					sb.append(Storage.getInstance().getBaseUrl());
					sb.append("LogVisit.aspx?");
					sb.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
					sb.append("&pl=").append(Storage.getInstance().getPlatform());
					HttpPost req = new HttpPost(sb.toString());
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					// The gzipped bytes are Base64-encoded and sent as the single form field named
					// data.
					parameters.add(new BasicNameValuePair("data", Base64.encodeBytes(bos.toByteArray())));
					req.setEntity(new UrlEncodedFormEntity(parameters));
					req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
					HttpResponse rs = client.execute(req);
					// Any 200 response with a body counts as delivered. Only the sent entries are
					// deleted; the response content is discarded.
					if (rs.getEntity() != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						Log.i(TAG, "Logs sent using zip");
						result = true;
						for (LogEntry entry : entries) {
							LogDB.deleteEntry(entry.id);
						}
					}
					EntityUtils.consume(rs.getEntity());
				} catch (Exception e) {
					Log.e(TAG, Log.getStackTraceString(e));
					syncResult.stats.numIoExceptions++;
					// An upload exception counts as an I/O error and returns false, so syncLog
					// retries the entries one by one. A non-200 response also leaves result false.
					return false;
				}
			} else {
				// nothing to send counts as success
				result = true;
			}
		}
		return result;
	}

	/**
	 * Sends one entry as a GET. It deletes the entry and returns true only on a 200 response with
	 * a body, and counts an exception as one I/O error.
	 */
	public static boolean sendLogEntry(LogEntry entry, SyncResult syncResult) {
		HttpClient client = getHttpClient();
		boolean result = false;
		HttpEntity entity = null;
		try {
			HttpRequestBase req = new HttpGet(getSendLogEntryURL(entry));
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				LogDB.deleteEntry(entry.id);
				result = true;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			syncResult.stats.numIoExceptions++;
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		return result;
	}

	/**
	 * The broadcast goes out on the sync thread. Receivers get the percentage and the stage
	 * constant.
	 */
	private void sendProgress(int progress, int stage) {
		Intent intent = new Intent(ACTION_SYNC_PROGRESS);
		intent.putExtra(EXTRA_PROGRESS, progress);
		intent.putExtra(EXTRA_PROGRESS_STAGE, stage);
		getContext().sendBroadcast(intent);
	}

	private void syncFuntone(SyncResult syncResult) {
		byte[] data = null;
		HttpClient client = getHttpClient();
		HttpEntity entity = null;
		try {
			HttpRequestBase req = new HttpGet(getFuntoneUrl());
			req.setHeader(HTTP.USER_AGENT, Storage.getInstance().getUserAgent());
			HttpResponse rs = client.execute(req);
			entity = rs.getEntity();
			if (entity != null && rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ParseUtils.isGZipped(entity)) {
					data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
				} else {
					data = FileCache.readFull(entity.getContent());
				}
			} else {
				data = null;
			}
			entity.consumeContent();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
			syncResult.stats.numIoExceptions++;
		} finally {
			EntityUtils.consumeQuietly(entity);
		}
		if (data != null) {
			// The whole body is logged as text with the default charset before it is stored.
			Log.d(TAG, new String(data));
			FileCache.storePermanentFile(FileCache.FUNTONE_FILE_KEY, data);
		}
		// Called even when the download failed, so the items come from whatever is cached.
		Storage.getInstance().loadRBTItems();
	}

	private void notifyUserAboutNewVersion() {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// The notification opens the download_url string resource in a viewer. Tapping it
			// dismisses it because auto-cancel is set.
			intent.setData(Uri.parse(getContext().getResources().getString(R.string.download_url)));
			Notification notification = new NotificationCompat.Builder(getContext()).setAutoCancel(true).setSmallIcon(R.drawable.ic_stat_new_version).setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
					.setContentTitle(getContext().getText(R.string.new_version_available_title)).setContentText(getContext().getText(R.string.new_version_available)).setTicker(getContext().getText(R.string.new_version_available))
					.setContentIntent(PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)).getNotification();
			NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// The string resource id doubles as the notification id, so a later notice replaces an
			// earlier one instead of stacking. Any failure is only logged.
			nm.notify(R.string.new_version_available, notification);
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		}
	}

	/**
	 * Returns the shared client, creating it on first use and again after shutdownHttpClient has
	 * nulled it.
	 */
	public static HttpClient getHttpClient() {
		if (httpClient == null) {
			httpClient = createHttpClient();
		}
		return httpClient;
	}

	/**
	 * Builds an HTTP/1.1 client with ISO-8859-1 as the default content charset, expect-continue
	 * enabled, and http on port 80 and https on port 443 with the default SSL socket factory.
	 */
	private static HttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(params, true);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager is needed because the icon and image pools share this
		// one client.
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	private void shutdownHttpClient() {
		// Shuts down every pooled connection and nulls the field, so the next getHttpClient call
		// builds a new client.
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}

	/**
	 * Core and maximum pool size for the icon, image and news image stages, so at most 10
	 * downloads run at once within a stage.
	 */
	private static final int MAX_CONCURRENT_IMAGE_DOWNLOADERS = 10;
}
