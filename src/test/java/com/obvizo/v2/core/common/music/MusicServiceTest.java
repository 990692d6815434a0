/*
 * Robolectric tests of MusicService as a user sees it. A MediaControllerCompat on the service's
 * session token sends playFromMediaId with a playlist. The tests then read the last foreground
 * notification's titles, icons and intents, along with the session's state and position. Buttons
 * are pressed by sending their PendingIntents and idling the main looper, so each step sees the
 * state that the press produced. setUp also adds a "quiet" and a "news" section to the loaded
 * settings.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.spirittv.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * MusicService started as Android starts it, played through a MediaControllerCompat, with the
 * media notification's buttons pressed through their PendingIntents.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(600000, 0): each stream lasts 600000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // create() runs onCreate only; no start command is sent.
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
        // Sections beside the shipped ones, for the settings' other values.
        Field sections = Settings.class.getDeclaredField("sSections");
        sections.setAccessible(true);
        // Forces settings.json to load, because until then sSections is null and the put calls
        // below would throw.
        Settings.getGbsettingsSectionsType("podcasts");
        ((JSONObject) sections.get(null))
                .put("quiet", new JSONObject("{\"disableNotificationPlayer\": true}"))
                .put("news", new JSONObject("{\"type\": \"live\"}"));
    }

    /**
     * The section id picks the settings section and also gives the playlist id, "list-" followed
     * by the section; the uid and thumbnail feed the tap link and the large icon checked below.
     */
    private static MediaMetadataCompat item(String id, String sectionId, String uid, String thumbnail) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, "https://media.test/" + id + ".mp3")
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", "list-" + sectionId)
                .putString("__UNFORMATTED_ID__", uid)
                .putString("__LARGE_THUMBNAIL__", thumbnail)
                .build();
    }

    private void play(String mediaId, MediaMetadataCompat... playlist) {
        Bundle extras = new Bundle();
        // The key matches MusicService's EXTRA_PLAYLIST, and the list is copied into an ArrayList
        // because putParcelableArrayList takes one.
        extras.putParcelableArrayList("__PLAYLIST__", new ArrayList<>(Arrays.asList(playlist)));
        mController.getTransportControls().playFromMediaId(mediaId, extras);
        // Runs the session callback and, with a zero prepare delay, the prepared listener as well,
        // so the item is playing on return.
        ShadowLooper.idleMainLooper();
    }

    private void playPodcasts(String mediaId) {
        play(mediaId, item("a", "podcasts", "uid-a", null), item("b", "podcasts", "uid-b", null),
                item("c", "podcasts", "uid-c", null));
    }

    private Notification notification() {
        // Null until the service has started in the foreground.
        return shadowOf(mService).getLastForegroundNotification();
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<String> buttons() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    private void press(String label) throws Exception {
        // A label that is not shown gives index -1 and an exception, which fails the test.
        notification().actions[buttons().indexOf(label)].actionIntent.send();
        ShadowLooper.idleMainLooper();
    }

    private long position() {
        // The session's reported position, which the service sets to 0 whenever no item is
        // prepared.
        return mController.getPlaybackState().getPosition();
    }

    @Test
    public void playingPlaylistPostsMediaNotificationInForeground() {
        // b is the middle of three items, so both Previous and Next show.
        playPodcasts("b");

        assertEquals("Title b", title());
        assertEquals("Artist b", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Previous", "Pause", "Next"), buttons());
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(103, shadowOf(mService).getLastForegroundNotificationId());
        assertFalse(shadowOf(mService).isForegroundStopped());
    }

    @Test
    public void buttonsDrivePlayback() throws Exception {
        playPodcasts("a");
        assertEquals(List.of("Pause", "Next"), buttons());

        // The current item goes from a to b to c, and at the last item Next is gone.
        press("Next");
        press("Next");
        assertEquals("Title c", title());
        assertEquals(List.of("Previous", "Pause"), buttons());

        press("Previous");
        assertEquals("Title b", title());

        // Five seconds of looper time move the shadow player to at least 5000 ms.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, mController.getPlaybackState().getState());
        assertEquals(List.of("Previous", "Play", "Next"), buttons());
        long pausedAt = position();
        assertTrue(pausedAt >= 5000);

        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        assertEquals("b", mController.getMetadata().getDescription().getMediaId());
        // An unchanged position shows that Play resumed b; a reload would have reported 0.
        assertEquals(pausedAt, position());
        assertEquals(List.of("Previous", "Pause", "Next"), buttons());

        // With no metadata left, Play has no item to resume and does nothing.
        press("Pause");
        // mSession is private, hence the reflection; clearing its metadata reaches the controller
        // through the session.
        Field session = MusicService.class.getDeclaredField("mSession");
        session.setAccessible(true);
        ((MediaSessionCompat) session.get(mService)).setMetadata(null);
        ShadowLooper.idleMainLooper();
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, mController.getPlaybackState().getState());
    }

    @Test
    public void liveItemShowsStopThatResetsOrStopsPerSection() throws Exception {
        // "radio" drops the buffer when stopped: Play prepares the stream again, from 0.
        play("radio-1", item("radio-1", "radio", "uid-r", null));
        Notification notification = notification();
        // The first button of a live item carries the stop icon, while its title stays "Pause",
        // which press relies on below.
        assertEquals(R.drawable.ic_stop_white_24dp, notification.actions[0].getIcon().getResId());
        assertFalse(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        press("Pause");
        // STOPPED together with position 0 means the player was reset and mPrepared cleared, not
        // just paused.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        assertEquals(0, position());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, notification().actions[0].getIcon().getResId());

        // "news" keeps its buffer: the player stops where it is.
        play("news-1", item("news-1", "news", "uid-n", null));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        // The player is still prepared after Stop, so the position keeps the 3 seconds played.
        assertTrue(position() >= 3000);
    }

    @Test
    public void sectionWithNotificationPlayerDisabledPlaysWithoutNotification() {
        // quiet has disableNotificationPlayer set in setUp.
        play("q", item("q", "quiet", "uid-q", null));

        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        assertNull(notification());
        NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification was posted outside the foreground path either.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void tapOpensSplashscreenAtItem() {
        playPodcasts("b");
        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The link is the app's scheme prefix, with the media id as section and the item uid as
        // item.
        assertEquals("spirittv://app/#!section=b&item=uid-b", intent.getDataString());

        // Without an item uid the link is empty.
        play("x", item("x", "podcasts", null, null));
        assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void endingServiceRemovesNotification() {
        playPodcasts("a");
        mServiceController.destroy();

        // destroy() runs onDestroy, which leaves no notification 103 and marks the foreground
        // notification as removed.
        assertTrue(shadowOf(mService).getNotificationShouldRemoved());
        NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(103));
    }

    @Test
    public void largeIconIsItemArtOnceFetched() throws Exception {
        File art = File.createTempFile("art", ".png");
        art.deleteOnExit();
        // An 8-by-8 PNG on disk, read through a file: URI, so no network is needed.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", art);
        String url = art.toURI().toString();

        // Without a thumbnail: the app icon.
        play("n", item("n", "podcasts", "uid-n", null));
        // 48 pixels is the width of the icon used when an item has no thumbnail.
        assertEquals(48, largeIconWidth());

        // The track icon shows while the art is fetched; the stream takes a second to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 1000));
        play("t", item("t", "podcasts", "uid-t", url));
        assertEquals(24, largeIconWidth());
        // Waits in real time, at most 100 times 50 ms, for the background fetch; the looper clock
        // does not move meanwhile.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        // The update at the end of preparation now finds the 8-pixel art.
        assertEquals(8, largeIconWidth());
    }

    private int largeIconWidth() {
        return notification().getLargeIcon().getBitmap().getWidth();
    }
}
