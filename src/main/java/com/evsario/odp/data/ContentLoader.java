/*
 * Base background loader for entertainment content. A subclass supplies the request URL, and
 * loadInBackground looks the response up in FileCache under a key derived from that URL unless
 * test data is on. On a miss it downloads the response, stores it with an expiry and then hands
 * the bytes to parseData. CategoryLoader and HotLoader override parseData to record a parsed
 * Category in the shared static currentCategory.
 */
package com.evsario.odp.data;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.evsario.ussdmenu.entertainment.BaseItem;
import com.evsario.ussdmenu.entertainment.Category;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Базовый загрузчик записи контента
 */
public abstract class ContentLoader extends AsyncTaskLoader<BaseItem>
{
    private static final String TAG = ContentLoader.class.getName();

    /**
     * Set by CategoryLoader and HotLoader when they parse a Category; shared by every loader
     * instance and read by ContentItemLoader.
     */
    protected static Category currentCategory;

    protected boolean testData;

    public ContentLoader (Context context)
    {
        super(context);
        testData = Storage.getInstance().isTestData();
    }

    public boolean isTestData () {return testData;}

    @Override
    public BaseItem loadInBackground ()
    {
        InputStream ins = null;
        HttpURLConnection urlConnection = null;
        BaseItem item = null;
        byte[] buffer = null;

        String requestUrl = getRequestUrl();

        // The hex of the URL's hashCode names the cache file. A negative hash such as -1 becomes
        // ffffffff, and URLs with equal hashCode share one file.
        String key = Integer.toHexString(requestUrl.hashCode());
        try
        {
            // Test data mode skips the cache read, though a fresh download is still written to the
            // cache.
            if(!isTestData())
                buffer = FileCache.getContent(key);
            if(buffer == null)
            {
                URL url = new URL(requestUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Any status other than 200 gives null without touching the cache, and the finally
                // block still disconnects.
                if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return null;
                ins = new BufferedInputStream(urlConnection.getInputStream());
                buffer = FileCache.readFull(ins);

                if(buffer != null && buffer.length > 0)
                {
                    // The server's Expires time wins when it is present; otherwise the entry lives
                    // one hour.
                    long expire = System.currentTimeMillis() + FileCache.ONE_HOUR;
                    if(urlConnection.getExpiration() > 0)
                    {
                        expire = urlConnection.getExpiration();
                    }

                    if(buffer != null)
                    {
                        FileCache.setContent(key, buffer, expire);
                    }
                }
            }
            // A null buffer from a failed read makes the stream constructor throw, so the catch
            // below logs it and null is returned.
            item = parseData(buffer);
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        finally
        {
            if(ins != null)
            {
                try
                {
                    ins.close();
                }
                catch(IOException ignore)
                {
                }
            }

            if(urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        return item;
    }

    protected BaseItem parseData (byte[] data)
    {
        return BaseItem.parseContent(new ByteArrayInputStream(data));
    }

    protected abstract String getRequestUrl ();

    @Override
    protected void onStartLoading ()
    {
        super.onStartLoading();
        forceLoad();
    }
}
