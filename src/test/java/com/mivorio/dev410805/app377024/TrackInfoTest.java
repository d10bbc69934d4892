package com.mivorio.dev410805.app377024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.res.AssetManager;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServerStub;

/** Track info of streams (status page of the radio stand-in) and of files/assets, and the time display, on Radio68622. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private String base;

    /** Records what a screen's stream listener receives. */
    static final class StreamRecorder implements LoadListener {
        final List<String> errors = new ArrayList<>();
        IcyMetadata loaded;
        /**
         * A separate flag, so that a call carrying null still counts as the lookup having ended.
         */
        boolean loadedCalled;

        @Override
        public void onLoaded(IcyMetadata result) {
            loaded = result;
            loadedCalled = true;
        }

        @Override
        public void onError(String url, int code) {
            errors.add(code + " " + url);
        }
    }

    static final class FileRecorder implements TrackInfoListener {
        TrackMetadata info;
        boolean called;

        @Override
        public void onTrackInfo(TrackMetadata trackInfo) {
            info = trackInfo;
            called = true;
        }
    }

    @Before
    public void startStandInAndBindableAudioService() {
        base = RadioServerStub.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        // Any bindService to AudioService receives the binder from onBind of a really created
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
    }

    /**
     * get waits for the background work for at most 20 seconds; the result callback is posted to
     * the main looper, and idling runs it so the recorder is filled.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamRecorder streamInfo(String uri) throws Exception {
        StreamRecorder recorder = new StreamRecorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(uri);
        finish(task);
        assertTrue("onLoaded always ends the lookup", recorder.loadedCalled);
        return recorder;
    }

    /** Long-press "track info" on a screen: the item is kept as pending and dialog 3 starts the lookup. */
    private AlertDialog trackInfo(Radio68622 radio, AudioItem item) throws Exception {
        // The pending item has to be set before dialog 3 is shown, because the lookup takes its
        // item from there.
        radio.pendingTrackInfoItem = item;
        radio.showDialog(3);
        // The task stays null when no lookup is started, for example for a stream whose status
        // page is already known to fail.
        if (radio.trackInfoLoadTask != null) {
            finish(radio.trackInfoLoadTask);
        }
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(AlertDialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view yields "(hidden)", so an assertion can tell a hidden field from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }

    @Test
    public void streamInfo_aFailingStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        Radio68622 radio = Robolectric.buildActivity(Radio68622.class).setup().get();
        String bad = base + "/error/radio68622_9";
        AudioItem item = new AudioItem(bad, "Broken", "Gone", "stream");

        AlertDialog dialog = trackInfo(radio, item);
        assertEquals("Broken", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.shoutcast_text));
        assertEquals(bad, radio.lastBad7Html);

        radio.removeDialog(2);
        radio.pendingTrackInfoItem = item;
        radio.showDialog(3);
        // Because the failing URL is remembered in lastBad7Html, showing the dialog again starts
        // no task and the title comes straight from the item.
        assertNull("no second fetch", radio.trackInfoLoadTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Broken", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void streamInfo_failuresReportTheStreamUriWithTheirCodeAndEndWithEmptyResult() throws Exception {
        String serverError = base + "/error/radio";
        String notStatusPage = base + "/html/radio";
        // Port 1 on loopback has no listener here, so the connection fails and the code is -2,
        // unlike -1 for HTTP 500 and -3 for an HTML page without status fields.
        String unreachable = "http://127.0.0.1:1/stream/radio";

        StreamRecorder recorder = streamInfo(serverError);
        assertEquals("[-1 " + serverError + "]", recorder.errors.toString());
        // The same shared empty instance is expected each time, not just an equal one.
        assertSame(IcyMetadata.empty(), recorder.loaded);

        recorder = streamInfo(notStatusPage);
        assertEquals("[-3 " + notStatusPage + "]", recorder.errors.toString());
        assertSame(IcyMetadata.empty(), recorder.loaded);

        recorder = streamInfo(unreachable);
        assertEquals("[-2 " + unreachable + "]", recorder.errors.toString());
        assertSame(IcyMetadata.empty(), recorder.loaded);
    }

    @Test
    public void statusPage_titleKeepsItsCommasAndBrokenPagesAreRejected() {
        // The body fields are current, status, peak, max, unique, bitrate and title; the title is
        // everything after the sixth comma, so "Band, The - Song" keeps its comma.
        IcyMetadata info = IcyMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,0,9,100,2,64,Band, The - Song</body></html>");
        assertEquals(3, info.getCurrentListeners());
        assertEquals(0, info.getStreamStatus());
        assertEquals(9, info.getPeakListeners());
        assertEquals(2, info.getUniqueListeners());
        assertEquals(64, info.getBitrate());
        assertEquals("Band, The - Song", info.getSongTitle());

        // A trailing comma gives an empty title, while a missing seventh field, a non-numeric
        // field or a missing body tag makes parse return null.
        assertEquals("", IcyMetadata.parse("<body>1,1,1,10,1,128,</body>").getSongTitle());
        assertNull(IcyMetadata.parse("<body>1,1,1,10,1,128</body>"));
        assertNull(IcyMetadata.parse("<body>1,1,x,10,1,128,Song</body>"));
        assertNull(IcyMetadata.parse("1,1,1,10,1,128,Song"));
    }

    /**
     * Depth-first search of the assets: it returns the first .wav or .mp3 path, descends into
     * names without a dot as folders, and skips names with other extensions. An empty dir means
     * the root, so paths have no leading slash.
     */
    private static String firstAsset(AssetManager assets, String dir) throws Exception {
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            if (name.endsWith(".wav") || name.endsWith(".mp3")) {
                return path;
            }
            String inner = name.contains(".") ? null : firstAsset(assets, path);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    @Test
    public void fileInfo_readsTheTagsOfAnAssetAsAScreenOpensIt() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String asset = firstAsset(assets, "");
        assertNotNull("an audio asset", asset);
        // Every asset file descriptor maps to the key "asset", so the metadata registered under
        // that key is what FileInfoTask reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Band");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2011");

        FileRecorder recorder = new FileRecorder();
        FileInfoTask task = new FileInfoTask(recorder);
        task.execute(assets.openFd(asset));
        finish(task);

        assertTrue(recorder.called);
        assertEquals("Chime Band", recorder.info.getArtist());
        // No album was registered, so the tag comes back null.
        assertNull(recorder.info.getAlbum());
        assertEquals("2011", recorder.info.getYear());
    }

    @Test
    public void fileInfo_screenShowsNoTagsOfAnUnreadableFile() throws Exception {
        Radio68622 radio = Robolectric.buildActivity(Radio68622.class).setup().get();
        String broken = base + "/files/broken.mp3";
        // The shadow retriever throws for this URL, so the screen gets no tags and hides the
        // artist row.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        AlertDialog dialog = trackInfo(radio, new AudioItem(broken, "Broken", "", "file"));
        assertEquals("Broken", text(dialog, R.id.title_text));
        assertEquals("(hidden)", text(dialog, R.id.artist_text));
    }

    @Test
    public void timeFormat_minutesAndSecondsWithHoursFromOneHourOn() {
        // The input is milliseconds, and partial seconds are dropped, so 999 gives "0:00". 185000
        // is 185 s, giving "3:05", and 3723000 is 3723 s, giving "1:02:03". Once hours appear,
        // minutes are padded to two digits, while hours are never padded.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("0:05", TimeFormat.format(5000));
        assertEquals("3:05", TimeFormat.format(185000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
        assertEquals("10:00:00", TimeFormat.format(36000000));
    }
}
