/*
 * Robolectric tests of background work against the test operator server. They cover syncs that
 * fetch the menu tree and the news only after the server's files change, re-registration and the
 * new-version notification, the hourly alarm that uploads logged visits, and the parsing of
 * cut-off bodies and dates. The helpers at the top shape every check: requests() reads and then
 * empties the server's request log, so each call returns only the requests made since the previous
 * one. backgroundSync() queues a sync, App.sync() runs it, and touch() marks a data file as newer
 * so the next sync sees a change.
 */
package com.evsario.xcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.evsario.App;
import com.evsario.ServerRule;
import com.evsario.odp.data.FileCache;
import com.evsario.odp.data.Storage;
import com.evsario.odp.log.LogEntry;
import com.evsario.odp.log.LogDB;
import com.evsario.receivers.LogsSchedulerReceiver;
import com.evsario.sa.ucell.R;
import com.evsario.services.LogsDispatchService;
import com.evsario.utils.ParseUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import host.AndroidHost;
import server.OperatorServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public ServerRule serverRule = new ServerRule();

    /**
     * Reading and then truncating requests.txt means each call returns only the requests since the
     * previous call, one per line, such as "GET /News.aspx".
     */
    private List<String> requests() throws Exception {
        Path file = serverRule.server.stateDir().resolve("requests.txt");
        List<String> lines = Files.readAllLines(file);
        Files.write(file, new byte[0]);
        return lines;
    }

    /**
     * Queues a sync for the current account with an empty extras bundle, unlike the manual sync
     * requested through Storage in syncReRegistersAndAnnouncesNewVersion.
     */
    private static void backgroundSync() {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver.requestSync(Storage.getInstance().getCurrentAccount(), app.getString(R.string.content_authority), new Bundle());
    }

    /**
     * Pushing the file's modification time one minute (60,000 ms) into the future makes the server
     * report it as changed on the next sync, so only that file is fetched again.
     */
    private void touch(String file) {
        new File(serverRule.data, file).setLastModified(System.currentTimeMillis() + 60_000);
    }

    /** J9: the refresh indicator follows the sync; a background sync downloads the tree and the news only when they changed. */
    @Test
    public void syncDownloadsTreeAndNewsOnlyWhenChanged() throws Exception {
        ODPMainScreen main = App.readyMain();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.refresh);
        List<Boolean> shown = new ArrayList<Boolean>();
        // Each time an active sync starts or ends, the listener records whether the refresh
        // indicator is showing. Two syncs must therefore give on, off, on, off.
        ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, which -> shown.add(refresh.isRefreshing()));
        // The news checksum is learnt by the first background sync, which fetches the news again.
        backgroundSync();
        // App.sync runs the queued syncs and returns how many ran.
        assertEquals(1, App.sync());
        // The first sync's requests are thrown away, since it fetches the news again to learn its
        // checksum.
        requests();
        backgroundSync();
        assertEquals(1, App.sync());
        List<String> asked = requests();
        // With nothing changed, the second sync only asks for the platform version and downloads
        // neither the tree nor the news.
        assertTrue(asked.toString(), asked.contains("GET /PlatformNewVer.aspx"));
        assertFalse(asked.toString(), asked.contains("GET /MainList.aspx") || asked.contains("GET /News.aspx"));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.evsario.odp.SYNC_COMPLETE".equals(i.getAction())));
        assertEquals(List.of(true, false, true, false), shown);

        // Touching only the English menu must refetch the tree and not the news; touching the news
        // must do the reverse.
        touch("menu.en.xml");
        backgroundSync();
        App.sync();
        asked = requests();
        assertTrue(asked.contains("GET /MainList.aspx") && !asked.contains("GET /News.aspx"));

        touch("news.en.xml");
        backgroundSync();
        App.sync();
        asked = requests();
        assertTrue(!asked.contains("GET /MainList.aspx") && asked.contains("GET /News.aspx"));
    }

    /** J9: an app id the server no longer knows is registered again; a newer app version is announced. */
    @Test
    public void syncReRegistersAndAnnouncesNewVersion() throws Exception {
        App.readyMain();
        String appId = Storage.getInstance().getAppId();
        // The server is restarted with platformVersion raised from 150615 to 150700 in its
        // properties, over the same data folder.
        serverRule.server.stop();
        Path settings = new File(serverRule.data, "server.properties").toPath();
        Files.writeString(settings, Files.readString(settings).replace("platformVersion=150615", "platformVersion=150700"));
        serverRule.server = new OperatorServer(serverRule.data).start();

        Storage.getInstance().requestManualSync();
        App.sync();
        // The first manual sync after the restart must end with a new app id and post no
        // notification yet.
        assertNotEquals(appId, Storage.getInstance().getAppId());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        Storage.getInstance().requestManualSync();
        App.sync();
        // The second manual sync posts exactly one notification, announcing the newer version.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** J10: visits are logged, and the hourly alarm's dispatch service uploads them and clears the log. */
    @Test
    public void hourlyAlarmUploadsVisits() throws Exception {
        ODPMainScreen main = App.readyMain();
        // Opening "Tariff A" from the shown fragment logs a visit in LogDB.
        App.click(App.shown(main).getView(), "Tariff A");
        assertFalse(LogDB.getEntries().isEmpty());

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm must repeat hourly; sending its operation and idling lets the
        // app react and start the dispatch service.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        alarm.operation.send();
        App.idle();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LogsDispatchService.class.getName(), start.getComponent().getClassName());

        // Robolectric only records service starts, so the service is built from the recorded
        // intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(LogsDispatchService.class, start).create().startCommand(0, 1);
        // The upload runs in the background; an empty log shows it has finished and the entries
        // were cleared.
        AndroidHost.waitFor(() -> LogDB.getEntries().isEmpty());
        List<String> visits = Files.readAllLines(serverRule.server.stateDir().resolve("visits.txt"));
        // The server writes the uploaded visits to visits.txt, and the tariff visit must appear
        // with its path.
        assertTrue(visits.toString(), visits.stream().anyMatch(v -> v.startsWith("path=offline:/Tariffs/Tariff A")));
    }

    /** J9, J10: a body cut off mid-read is not taken as whole; visit times and server dates read right. */
    @Test
    public void cutBodiesAndTimesReadRight() {
        // The stream fails on its first read, and readFull must return null rather than a partial
        // body.
        assertNull(FileCache.readFull(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        }));
        // Calendar.set leaves the milliseconds from getInstance, which the second-resolution
        // string drops. The expected "00" hour for half past midnight shows a 24-hour pattern,
        // where a 12-hour pattern would give "12".
        Calendar halfPastMidnight = Calendar.getInstance();
        halfPastMidnight.set(2015, Calendar.MARCH, 7, 0, 30, 0);
        assertEquals("20150307003000", new LogEntry(1, "path", "view", halfPastMidnight.getTimeInMillis(), "N1").getDateString());
        // A date parsed with whole seconds must carry no stray milliseconds, so its time is a
        // multiple of 1000.
        assertEquals(0, ParseUtils.parseDate("2015-03-07T14:05:09").getTime() % 1000);
        // 1425686400000 ms is 2015-03-07 00:00 UTC, so month 3 means March and the date is
        // midnight in UTC, whatever the default time zone.
        assertEquals(1425686400000L, ParseUtils.dateFromYMD(2015, 3, 7).getTime());
    }
}
