/*
 * Runs one encrypted GET request on a loader background thread and returns the decrypted response
 * body as a string. Subclasses supply the action name and the parameter list. getRequestUrl
 * appends the app id, the platform and an edata value from getEncodedParams, which URL-encodes the
 * pairs and has Encoder encrypt them into Base64. loadInBackground sends the request through
 * SyncAdapter's client and reads the body, unzipping it when gzipped. decode then reverses the
 * Base64 and the encryption. The same key, a fixed part plus the app id, and the same IV serve
 * both directions.
 */
package com.evsario.odp.cabinet;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.sync.SyncAdapter;
import com.evsario.utils.Base64;
import com.evsario.utils.ParseUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public abstract class BaseCabinetLoader extends AsyncTaskLoader<String> {
    private static final String TAG = BaseCabinetLoader.class.getName();


    /**
     * Key prefix and IV text; Encoder hashes both with SHA-256 before use.
     */
    public static final String cryptKeyPartAndroid = "CRYPT_KEY_PART_PLACEHOLDER";
    public static final String cryptIVAndroid = "CRYPT_IV_PLACEHOLDER";


    protected abstract String getAction();
    protected abstract void getParameters(List<BasicNameValuePair> params);

    protected abstract String getCacheKey();

    public BaseCabinetLoader(Context context) {
        super(context);
    }

    protected String getRequestUrl() {
        // The URL is the base URL, then the action, then ".aspx?". For example, action lkBalance
        // gives <base>lkBalance.aspx?app=...&pl=...&edata=....
        StringBuilder sb = new StringBuilder(Storage.getInstance().getBaseUrl());
        sb.append(getAction()).append(".aspx?");

        try {
            sb.append("app=").append(URLEncoder.encode(Storage.getInstance().getAppId(), "utf-8"));
            sb.append("&pl=").append(Storage.getInstance().getPlatform());
            sb.append("&edata=").append(URLEncoder.encode(getEncodedParams(), "utf-8"));
        }
        catch (UnsupportedEncodingException e) {}

        return sb.toString();
    }

    private String getPass() {
        // The key text is the fixed part followed by the app id, so requests and responses decrypt
        // only under the same app id.
        return cryptKeyPartAndroid + Storage.getInstance().getAppId();
    }

    protected String getEncodedParams() {
        ArrayList<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
        // Subclasses fill the list in order. Values must be non-null, since URLEncoder.encode
        // throws on null. Names are appended as they are and pairs are joined with &, e.g.
        // u=1&p=a%26b.
        getParameters(data);
        StringBuilder sb = new StringBuilder();

        for(BasicNameValuePair pair : data) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            try {
                sb.append(pair.getName()).append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {}
        }

        Log.d(TAG, "Encoding request parameters");
        // Returns Base64 ciphertext. getRequestUrl URL-encodes it again because Base64 may contain
        // +, / and =.
        return Encoder.encode(getPass(), cryptIVAndroid, sb.toString());
    }

    protected String decode(byte[] data) {
        String ret = null;
        try {
            // The response body is Base64 text. A Base64 IOException or a failed decryption yields
            // null.
            byte[] part = Base64.decode(data);
            ret = Encoder.decode(getPass(), cryptIVAndroid, part);
        } catch (IOException e) {}

        return ret;
    }



    @Override
    public String loadInBackground() {
        String ret = null;

        // Without network or an app id, no request is made and the loader delivers null.
        if (Storage.getInstance().isNetworkAvailable() && !TextUtils.isEmpty(Storage.getInstance().getAppId())) {
            byte[] data = null;

            HttpClient client = SyncAdapter.getHttpClient();
            HttpEntity entity = null;
            try {
                String reqUrl = getRequestUrl();
                Log.d(TAG, String.format("Request %s", reqUrl));
                HttpRequestBase request = new HttpGet(reqUrl);
                request.setHeader("User-Agent", Storage.getInstance().getUserAgent());
                HttpResponse rs = client.execute(request);
                entity = rs.getEntity();
                if (entity != null) {
                    // A non-200 response leaves data null, so the result is null; the body is
                    // still consumed.
                    if (rs.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // A gzipped body is detected by ParseUtils.isGZipped and unwrapped before
                        // it is read fully.
                        if (ParseUtils.isGZipped(entity)) {
                            data = FileCache.readFull(new GZIPInputStream(entity.getContent()));
                        }
                        else {
                            data = FileCache.readFull(entity.getContent());
                        }
                    }
                    entity.consumeContent();
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                // Releases the entity in the finally block, so this also happens after an
                // exception.
                EntityUtils.consumeQuietly(entity);
            }
            if (data != null) {
                ret = decode(data);
            }

        }

        return ret;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // This class keeps no result between starts, so every start of loading triggers a new
        // request.
        forceLoad();
    }

}
