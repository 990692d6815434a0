/*
 * Plays a playlist of MediaMetadataCompat items, each streamed from its media URI, behind a media
 * session that clients drive with transport controls. A client sends the list under the
 * __PLAYLIST__ extra of playFromMediaId. The service keeps the list, mIndex for the current item
 * and mPrepared for whether the player holds that item. load resets the player and prepares the
 * item asynchronously, and the prepared listener starts it. Every change goes through updateState,
 * which publishes the state and skip actions and refreshes the notification, so mIndex must point
 * at an item before it runs.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's music service: it owns the media session and the player, plays the playlist that a
 * client hands to playFromMediaId, and keeps the media notification up to date.
 */
public class MusicService extends MediaBrowserServiceCompat {
    /**
     * Bundle key for the playlist, an ArrayList of MediaMetadataCompat, in playFromMediaId's
     * extras.
     */
    private static final String EXTRA_PLAYLIST = "__PLAYLIST__";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mMusicNotificationManager;

    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Stays -1 until an item is loaded, and goes back to -1 whenever a new playlist arrives.
     */
    private int mIndex = -1;
    // True while the player holds the current item, ready to start from where it is.
    private boolean mPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(mCallback);
        setSessionToken(mSession.getSessionToken());

        mPlayer = new MediaPlayer();
        // Runs when prepareAsync finishes, and is the only place that sets mPrepared to true, so
        // real positions are reported only from here on.
        mPlayer.setOnPreparedListener(player -> {
            mPrepared = true;
            player.start();
            updateState(PlaybackStateCompat.STATE_PLAYING);
        });

        // A RemoteException from the notification manager is rethrown unchecked, so the service
        // fails to create instead of running without a notification.
        try {
            mMusicNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mMusicNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Every client gets the same root, whatever its package or uid.
     */
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    /**
     * parentId is not checked: any id lists the current playlist, all items playable, and the list
     * is empty before any playlist arrives.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat item : mPlaylist) {
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        result.sendResult(items);
    }

    private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Extras without a playlist, such as the notification's Play, keep the current one.
            List<MediaMetadataCompat> playlist = extras != null ? extras.getParcelableArrayList(EXTRA_PLAYLIST) : null;
            if (playlist != null) {
                mPlaylist = playlist;
                mIndex = -1;
            }
            // For the same item while it is still prepared, playback resumes from the paused
            // position instead of reloading; after ACTION_RESET mPrepared is false, so the loop
            // below prepares the stream again from 0.
            if (mIndex >= 0 && mPrepared && mediaId.equals(mPlaylist.get(mIndex).getDescription().getMediaId())) {
                mPlayer.start();
                updateState(PlaybackStateCompat.STATE_PLAYING);
                return;
            }
            // An id that is not in the playlist loads nothing; after a new playlist, mIndex then
            // stays -1.
            for (int i = 0; i < mPlaylist.size(); i++) {
                if (mediaId.equals(mPlaylist.get(i).getDescription().getMediaId())) {
                    load(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            pausePlayer(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            // The player keeps what it buffered, so Play goes on at once.
            pausePlayer(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            // There is no wrap-around: at the last item Next does nothing, and at the first item
            // Previous does nothing.
            if (mIndex + 1 < mPlaylist.size()) {
                load(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0) {
                load(mIndex - 1);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Drops the buffer: the next Play prepares the stream again.
            if ("ACTION_RESET".equals(action) && mIndex >= 0) {
                mPlayer.reset();
                mPrepared = false;
                updateState(PlaybackStateCompat.STATE_STOPPED);
            }
        }
    };

    private void pausePlayer(int state) {
        // Only a playing player pauses and reports the new state, so a second pause changes
        // nothing.
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
            updateState(state);
        }
    }

    private void load(int index) {
        mIndex = index;
        // mPrepared is cleared before the reset so that no position is read from the player while
        // it prepares.
        mPrepared = false;
        MediaMetadataCompat item = mPlaylist.get(index);
        mSession.setMetadata(item);
        mPlayer.reset();
        try {
            mPlayer.setDataSource(this, Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            mPlayer.prepareAsync();
            updateState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // The item stays current and unprepared, so a later Play with the same id tries to
            // load it again.
            updateState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * Publishes the state of the current item and shows it in the notification.
     */
    private void updateState(int state) {
        long actions = 0;
        // With three items, index 0 offers only next, index 1 offers both, and index 2 offers only
        // previous.
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex + 1 < mPlaylist.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // The position is 0 whenever no item is prepared.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, mPrepared ? mPlayer.getCurrentPosition() : 0, 1f)
                .build());
        MediaMetadataCompat item = mPlaylist.get(mIndex);
        // Each state change refreshes the notification with the current item's section and
        // playlist ids.
        mMusicNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
    }
}
