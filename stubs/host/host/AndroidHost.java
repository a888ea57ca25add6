/*
 * Host stand-in, not app code: the parts of Android that the app relies on and that Robolectric
 * lacks. Robolectric records ContentResolver.requestSync but runs no sync adapter and keeps no sync
 * status listeners. This shadow keeps the listeners and the active state, and runRequestedSyncs()
 * does what SyncManager does for each recorded request: it binds the service that the manifest
 * declares for android.content.SyncAdapter, starts the sync through the adapter's binder and waits
 * until the adapter reports it finished. announceNetwork() is the sticky connectivity broadcast
 * that Android keeps for receivers registered later; waitFor() lets background work finish.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class AndroidHost extends ShadowContentResolver {

    private static final Map<Object, SyncStatusObserver> sObservers = new LinkedHashMap<Object, SyncStatusObserver>();
    private static final Set<String> sActive = new HashSet<String>();
    /** Requests already run, per status record (Robolectric makes fresh records for every test). */
    private static final Map<Status, Integer> sRun = new WeakHashMap<Status, Integer>();

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sObservers.clear();
        sActive.clear();
        sRun.clear();
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object handle = new Object();
        sObservers.put(handle, callback);
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        sObservers.remove(handle);
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return sActive.contains(account + "/" + authority);
    }

    /** The connectivity broadcast that Android keeps sticky while a network is up. */
    public static void announceNetwork() {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds (background loaders post their results there). */
    public static void waitFor(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs each sync requested since the last call, one after another; returns how many ran. */
    public static int runRequestedSyncs(String accountType, String authority) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int count = 0;
        for (Account account : AccountManager.get(context).getAccountsByType(accountType)) {
            Status status = getStatus(account, authority, true);
            Integer done = sRun.get(status);
            if (status.syncRequests > (done == null ? 0 : done)) {
                sRun.put(status, status.syncRequests);
                runSync(context, account, authority, status.syncExtras == null ? new Bundle() : status.syncExtras);
                count++;
            }
        }
        return count;
    }

    private static void runSync(Context context, Account account, String authority, Bundle extras) throws Exception {
        // The package's first SyncAdapter service is used whatever the authority, unlike Android,
        // which picks the adapter declared for this authority and account type.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        IBinder binder = controller.get().onBind(intent);
        final CountDownLatch finished = new CountDownLatch(1);
        setActive(account + "/" + authority, true);
        // SyncManager calls from the system server; the adapter accepts only that caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, authority, account, extras);
        ShadowBinder.reset();
        long deadline = System.currentTimeMillis() + 120_000;
        while (!finished.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("sync did not finish");
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        setActive(account + "/" + authority, false);
        controller.destroy();
    }

    private static void setActive(String key, boolean active) {
        if (active) {
            sActive.add(key);
        } else {
            sActive.remove(key);
        }
        for (SyncStatusObserver observer : new ArrayList<SyncStatusObserver>(sObservers.values())) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
