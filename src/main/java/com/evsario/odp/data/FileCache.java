/*
 * Keeps two stores of byte files. One is an expiring cache in the context's cache directory, where
 * each file's lastModified time is set to its expiry instant rather than its write time. The other
 * is a permanent store in the app's private files, opened through the saved context. initCache
 * must run before the cache and permanent-file methods, because they go through the static
 * instance or context it sets. Building the cache deletes every file already past its expiry,
 * reading an expired file deletes it, and images from either store can be decoded and scaled.
 */
package com.evsario.odp.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public class FileCache
{
    private static final String TAG = FileCache.class.getName();

    private static final String ICON_KEY = "icon.key.%d";
    public static final String CABINET_LKSERV = "lkserv.key";
    public static final String CABINET_USERINFO = "userinfo.key";
    public static final String CABINET_PASSREQ = "passreq.key";
    public static final String NEWS_FILE_KEY = "news.key";
    public static final String OPERATOR_LIST_KEY = "list.key";
    public static final String OPERATOR_FILE_KEY = "operator.key";
    public static final String FUNTONE_FILE_KEY = "funtone.key";
    private static final String OFFER_FILE_KEY = "offer.%s";

    /**
     * ONE_HOUR is 3,600,000 ms and ONE_DAY is 86,400,000 ms.
     */
    public static final long ONE_HOUR = 3600 * 1000;
    public static final long ONE_DAY = 24 * ONE_HOUR;
    /**
     * Fixed once when the class loads, to that moment plus 1001 days (86,486,400,000 ms), and not
     * recomputed per call.
     */
    public static final long NEVER_EXPIRES = System.currentTimeMillis() + 1001 * ONE_DAY;

    /**
     * Replaced by each initCache call; volatile so the new reference is visible to other threads.
     */
    private static volatile FileCache instance;
    private static volatile Context context;

    private File cacheDir;

    public static void initCache (Context context)
    {
        instance = new FileCache(context);
    }

    private FileCache (Context context)
    {
        FileCache.context = context;
        cacheDir = context.getCacheDir();
        // Runs on every initCache, so expired files left from earlier runs are removed up front.
        clearCache();
    }

    private void clearCache ()
    {
        // Удаляем просроченные записи: срок годности хранится в lastModified
        long now = Calendar.getInstance().getTimeInMillis();
        File[] files = cacheDir.listFiles();
        for(File file : files)
        {
            if(file.lastModified() < now)
                file.delete();
        }
    }

    private byte[] getFileData (String fileName)
    {
        byte[] result = null;
        File file = new File(cacheDir, fileName);
        if(file.exists())
        {
            // An expired file is deleted and null returned. A read failure is logged and also
            // returns null, so callers cannot tell a miss from an error.
            if(file.lastModified() < Calendar.getInstance().getTimeInMillis())
            {
                file.delete();
            }
            else
            {
                try
                {
                    InputStream is = new FileInputStream(file);
                    result = readFull(is);
                    is.close();
                }
                catch (Exception e)
                {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return result;
    }

    /**
     * Same expiry rule as getFileData, including deleting a stale file, but without reading it.
     */
    private boolean isFileExists (String fileName)
    {
        boolean result = false;
        File file = new File(cacheDir, fileName);
        if(file.exists())
        {
            if(file.lastModified() < Calendar.getInstance().getTimeInMillis())
            {
                file.delete();
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks only existence, not expiry, so a stale file can still be returned here; null means
     * there is no such file.
     */
    private File getFileHandle (String fileName)
    {
        File result;
        result = new File(cacheDir, fileName);
        if(!result.exists())
        {
            result = null;
        }
        return result;
    }

    private File storeFileData (String fileName, byte[] data, long expires)
    {
        File result;
        result = new File(cacheDir, fileName);
        try
        {
            FileOutputStream os = new FileOutputStream(result);
            try
            {
                os.write(data);
            }
            finally
            {
                os.close();
            }
            // Expiry is stamped after writing and closing, since the writes themselves set
            // lastModified to the current time.
            result.setLastModified(expires);
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        // The File is returned even when writing failed; only a log line records the failure.
        return result;
    }

    public static byte[] getContent (String fileName)
    {
        return instance.getFileData(fileName);
    }

    public static File getFile (String fileName)
    {
        return instance.getFileHandle(fileName);
    }

    public static File setContent (String fileName, byte[] data, long expires)
    {
        return instance.storeFileData(fileName, data, expires);
    }

    public static boolean removeContent (String fileName)
    {
        boolean result = false;
        // False when no file exists or the delete fails; expiry is not checked here.
        File file = instance.getFileHandle(fileName);
        if(file != null)
        {
            try
            {
                result = file.delete();
            }
            catch(Exception ignored)
            {
            }
        }
        return result;
    }

    /**
     * Closes the stream. A read error returns null, so a cut-off body is never taken as whole.
     */
    public static byte[] readFull (InputStream is)
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[1020];
        int n;
        try
        {
            while((n = is.read(b)) != -1)
            {
                buf.write(b, 0, n);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception ignored)
            {
            }
        }
        return buf.toByteArray();
    }

    //region Генераторы имен для файлового кэша

    public static String getRssCacheKey (CharSequence operatorKey, CharSequence language)
    {
        // Examples: getRssCacheKey("op", "en") gives op.en.rss, getIconKey(7) gives icon.key.7,
        // getImageKey("abc", 100, 50) gives image.abc.100x50 and getLicenseFilename("en") gives
        // offer.en.
        return String.format("%s.%s.rss", operatorKey, language);
    }

    public static String getOfferCacheKey (CharSequence operatorKey, CharSequence language)
    {
        return String.format("%s.%s.offer", operatorKey, language);
    }

    public static String getFavoritesCacheKey (CharSequence operatorKey)
    {
        return String.format("%s.fav", operatorKey);
    }

    public static String getReadOffersCacheKey (CharSequence operatorKey)
    {
        return String.format("%s.ofr", operatorKey);
    }

    public static String getIconKey (int id)
    {
        return String.format(Locale.getDefault(), ICON_KEY, id);
    }

    public static String getImageKey (String id)
    {
        return "image." + id;
    }

    public static String getImageKey (String id, int width, int height)
    {
        return String.format("image.%s.%dx%d",id, width, height);
    }

    public static String getNewsImageKey (String id)
    {
        return "newsimage." + id;
    }

    public static String getLicenseFilename (String language)
    {
        return String.format(OFFER_FILE_KEY, language);
    }

    //endregion

    //region Получение файлов с хранением до удаления

    public static void storePermanentFile (String fileName, byte[] data)
    {
        // Files here live in the app's private storage with no expiry; write errors are only
        // logged.
        try
        {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public static void storeLicense (String language, String license)
    {
        try
        {
            FileOutputStream fos = context.openFileOutput(getLicenseFilename(language), Context.MODE_PRIVATE);
            // getBytes here and new String in getLicense both use the platform default charset, so
            // the text round-trips on the same device.
            fos.write(license.getBytes());
            fos.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    public static byte[] getPermanentFile (String fileName)
    {
        try
        {
            // When the private file cannot be opened, the expiring cache is tried under the same
            // name. This can therefore return either store's bytes, or null.
            InputStream is = context.openFileInput(fileName);
            byte[] result = readFull(is);
            is.close();
            return result;
        }
        catch (Exception e)
        {
            return getContent(fileName);
        }
    }

    public static boolean isPermanentFileExists (String fileName)
    {
        try
        {
            // Checks the private store only, not the cache fallback that getPermanentFile also
            // reads.
            InputStream is = context.openFileInput(fileName);
            is.close();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static String getLicense (String language)
    {
        String result = null;
        try
        {
            InputStream is = context.openFileInput(getLicenseFilename(language));
            byte[] data = readFull(is);
            is.close();
            // A failed read gives null data and the resulting exception is swallowed, so a missing
            // file or any read error yields null.
            result = new String(data);
        }
        catch (Exception ignored)
        {
        }
        return result;
    }

    /**
     * Читаем сохраненное изображение и масштабируем вручную
     */
    public static Bitmap getImage (String guid, int desiredWidth, int desiredHeight)
    {
        Bitmap result = null;
        // The one-argument image key is looked up through getPermanentFile, so either store can
        // supply the bytes; any failure gives null.
        String fileName = getImageKey(guid);
        try
        {
            byte[] data = getPermanentFile(fileName);
            if(data != null)
            {
                result = scaleImage(data, desiredWidth, desiredHeight);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Decodes twice: first only the bounds, then the pixels with a sample size taken from the
     * larger rounded ratio of real to desired size. It then stretches the result to the exact
     * desired size when both sizes are non-zero. Any Throwable, OutOfMemoryError included, is
     * logged and gives null.
     */
    public static @SuppressLint("NewApi")
    Bitmap scaleImage (byte[] imageData, int desiredWidth, int desiredHeight)
    {
        Bitmap result;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();

            // сэкономим на масштабировании
            options.inScaled = false;

            // это хелпер в плане GC
            options.inPurgeable = true;

            // сначала читаем только размеры
            options.inJustDecodeBounds = true;

            // скорость декодирования важнее качества
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                options.inPreferQualityOverSpeed = false;

            // обещаем модифицировать результат
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                options.inMutable = true;

            // узнаем размеры изображения
            BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // рубильник на место
            options.inJustDecodeBounds = false;

            int sampleSize = 1;
            int imageWidth = options.outWidth, imageHeight = options.outHeight;

            // отношение реального размера к желаемому
            int sampleWidth = 1, sampleHeight = 1;
            // A zero desired dimension leaves that ratio at 1. Example: a 1000x600 image wanted at
            // 200x200 gives round(5.0)=5 and round(3.0)=3, so inSampleSize is 5.
            if(desiredWidth != 0)
                sampleWidth = Math.round((float) imageWidth / desiredWidth);
            if(desiredHeight != 0)
                sampleHeight = Math.round((float) imageHeight / desiredHeight);
            sampleSize = sampleWidth > sampleHeight ? sampleWidth : sampleHeight;

            int powerOfTwo = 1;
            while(powerOfTwo * 2 < sampleSize)
                powerOfTwo *= 2;
            options.inSampleSize = sampleSize;

            // и попробуем загрузить
            options.inJustDecodeBounds = false;
            result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            // This scaling ignores aspect ratio, so the 1000x600 example comes out exactly
            // 200x200. With either size zero, the sampled bitmap is returned unscaled.
            if(desiredWidth != 0 && desiredHeight != 0)
                result = Bitmap.createScaledBitmap(result, desiredWidth, desiredHeight, false);
        }
        catch (Throwable e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            result = null;
        }
        return result;
    }

    //endregion
}
