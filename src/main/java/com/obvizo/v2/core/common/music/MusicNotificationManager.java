/*
 * Builds and keeps up to date the media-playback notification for MusicService, and turns taps on
 * its buttons back into transport commands on the media session. The constructor binds a
 * MediaControllerCompat to the service's session token and prepares one broadcast PendingIntent
 * per button. startNotification reads the current metadata and playback state from that
 * controller, builds the notification, registers this receiver and the controller callback when
 * needed, and puts the service in the foreground. After that, the callback rebuilds the
 * notification on each metadata change, tracks the playback state, and rebinds the controller when
 * the session is destroyed. Each build also caches the section id, the playlist id and the
 * live-stream flag, which the button set and onReceive rely on.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.spirittv.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Extends BroadcastReceiver so that the same object receives the broadcasts fired by its own
 * notification buttons.
 */
public class MusicNotificationManager extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 103;

    /**
     * These actions are matched in onReceive. Each PendingIntent built from them is limited to
     * this app's package through setPackage.
     */
    private static final String ACTION_PAUSE = "com.obvizo.spirittv.pause";
    private static final String ACTION_PLAY = "com.obvizo.spirittv.play";
    private static final String ACTION_STOP = "com.obvizo.spirittv.stop";
    private static final String ACTION_PREV = "com.obvizo.spirittv.prev";
    private static final String ACTION_NEXT = "com.obvizo.spirittv.next";

    private final int mNotificationColor;

    private MusicService mMusicService;

    private MediaMetadataCompat mMetadata;
    private PlaybackStateCompat mPlaybackState;

    private NotificationManagerCompat mNotificationManager;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * True once startNotification has posted the notification, or whenever setStarted says so. It
     * decides whether the receiver and callback get registered and whether stopNotification does
     * anything.
     */
    private boolean mNotificationDisplayed = false;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;


    /**
     * Overwritten by every createNotification from the metadata's custom keys. They are read again
     * by startNotification, by onReceive and by the button layout.
     */
    private String mSectionId;
    private String mPlaylistId;

    private boolean mIsLiveStream;

    /**
     * updateSessionToken runs first so that mController and mTransportControls exist before
     * startNotification uses them. They are only created if the service already returns a non-null
     * token.
     */
    public MusicNotificationManager(MusicService musicService) throws RemoteException {
        mMusicService = musicService;
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(musicService);

        String pkg = mMusicService.getPackageName();
        int pendingIntentFlags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);

        // All five intents share request code 100, but their actions differ, so the system keeps
        // them as separate PendingIntents.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PAUSE).setPackage(pkg), pendingIntentFlags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PLAY).setPackage(pkg), pendingIntentFlags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_STOP).setPackage(pkg), pendingIntentFlags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREV).setPackage(pkg), pendingIntentFlags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_NEXT).setPackage(pkg), pendingIntentFlags);

        // Clears any notifications this app has left posted, before this manager posts its own.
        mNotificationManager.cancelAll();
    }

    /**
     * Does nothing unless both ids are non-null and the section's setting does not turn the
     * notification player off.
     */
    public void startNotification(String sectionId, String playlistId) {
        if(sectionId != null && playlistId != null) {
            if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
                return;
            }

            mMetadata = mController.getMetadata();
            mPlaybackState = mController.getPlaybackState();
            // createNotification returns null until both metadata and playback state are known. In
            // that case nothing is registered or shown.
            Notification notification = createNotification();

            // Registration happens on the first display, or when the given playlist id differs
            // from the one createNotification has just read from the current metadata.
            if ((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && notification != null) {
                // Listen for the notification's action broadcasts
                mController.registerCallback(mCb);
                IntentFilter filter = new IntentFilter();
                filter.addAction(ACTION_NEXT);
                // mIsLiveStream was set by the createNotification call above. So a live stream
                // listens for STOP instead of PAUSE, which matches the button that
                // addPlayPauseAction adds.
                if(!mIsLiveStream) {
                    filter.addAction(ACTION_PAUSE);
                } else {
                    filter.addAction(ACTION_STOP);
                }
                filter.addAction(ACTION_PLAY);
                filter.addAction(ACTION_PREV);
                mMusicService.registerReceiver(this, filter);
            }

            if (notification != null) {
                mNotificationDisplayed = true;
                // Reusing the same NOTIFICATION_ID means a later call replaces the posted
                // notification instead of adding a second one.
                mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
            }
        }
    }

    /*
     Creates Notification Channel. This is required in Android O+ to display notifications.
    */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // With IMPORTANCE_NONE the channel shows no notification, and creating a channel whose id
        // already exists does not make a second one. So calling this on every build is harmless.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Only tears down when a notification is marked as displayed. The callback is unregistered
     * before leaving the foreground, so no further metadata change reposts the notification.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // unregisterReceiver throws IllegalArgumentException when this receiver was never
            // registered, for example when the flag was set through setStarted alone.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag: it does not register the receiver or callback and does not post
     * anything.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(action == null) {
            return;
        }

        switch (action) {
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            // Play resumes from the media id of the last metadata received. Nothing happens when
            // there is no metadata or that id is not valid.
            case ACTION_PLAY:
                // Play resumes from the media id of the last metadata received. Nothing happens
                // when there is no metadata or that id is not valid.
                String mediaId = mMetadata != null ? mMetadata.getDescription().getMediaId() : null;
                if(Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            // STOP is only offered for live streams. The per-section setting, read with the
            // section id cached at the last build, chooses between the session's custom
            // "ACTION_RESET" action and a plain stop.
            case ACTION_STOP:
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link MediaControllerCompat.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() throws RemoteException {
        // Replaces the controller only when the token changes, including the change from null to a
        // token. The old controller's callback is removed first so events are not delivered twice.
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is reattached only while a notification is shown, which is the same
                // rule startNotification and stopNotification follow.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            // A stopped or empty state only takes the service out of the foreground (false keeps
            // the notification). A state change does not rebuild the notification; the new state
            // shows up at the next metadata change.
            if(state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // The rebuild uses the new metadata together with the last playback state stored by
            // the method above.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        /**
         * Called when the session has been destroyed; refreshes the session token.
         */
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException e) {
                // ignore
            }
        }
    };

    /**
     * Intent carrying link to the media detail page.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        // SINGLE_TOP reuses the splash activity if it is already on top. The deep link is carried
        // as the intent data.
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI, IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        // Read from mMetadata rather than from the description. This is only reached from
        // createNotification, after mMetadata has been checked for null.
        String itemUid =  mMetadata.getString("__UNFORMATTED_ID__");

        if(!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemUid)) {
            // For media id "12" and item id "abc" the result is the custom scheme followed by
            // "#!section=12&item=abc". If either id is empty, an empty string is returned instead.
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, itemUid);
        }

        return "";
    }

    private Notification createNotification() {
        // Both values are needed: the metadata supplies the text and ids, and the playback state
        // supplies the buttons and timing.
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null", so the settings lookup
        // never receives null.
        mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE);

        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannel("media_channel",
                "gb_media_channel") : "media_channel";
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, channelId);

        MediaDescriptionCompat description = mMetadata.getDescription();
        Bitmap largeImage;
        String thumbnailUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // The cached big image is used when present. A missing cache entry falls back to the
        // audio-track icon, and having no URL at all falls back to the app icon.
        if(thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            largeImage = AlbumArtCache.getInstance().getBigImage(thumbnailUrl);
            if(largeImage == null) {
                largeImage = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            largeImage =  BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        // Only actionsIndices[0] is used, to choose the single action shown in compact view. With
        // a previous button, play/pause becomes action 1 and index 1 is stored. Without it,
        // play/pause is action 0 and the default 0 stays, so compact view always shows play/pause.
        int[] actionsIndices = new int[2];
        int idx = 0;
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            actionsIndices[idx++] = 1;
        }
        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // The cancel button sends a media-button broadcast built by createActionIntent. The large
        // icon and texts come from the current metadata.
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(actionsIndices[0])
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(largeImage);

        // The chronometer may be switched off again by setNotificationPlaybackState when the media
        // is not playing.
        if(!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The key event carries KEYCODE_UNKNOWN rather than a real media key.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Any state other than PLAYING, including buffering or paused, gets the play button. While
        // playing, a live stream gets a stop icon and intent in place of pause, but keeps the
        // pause label.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            if(!mIsLiveStream) {
                icon = R.drawable.ic_pause_white_24dp;
                intent = mPauseIntent;
            } else {
                icon = R.drawable.ic_stop_white_24dp;
                intent = mStopIntent;
            }
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState != null) {
            // The timestamp is moved back by the playback position so the chronometer shows
            // elapsed time. For example, a position of 30000 ms gives when = now − 30000, which
            // displays 0:30.
            if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
                builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                        .setShowWhen(true);
                if(!mIsLiveStream) {
                    builder.setUsesChronometer(true);
                }
            } else {
                // When not playing, the time and chronometer are hidden, so the last build's clock
                // does not keep running.
                builder.setWhen(0)
                        .setShowWhen(false)
                        .setUsesChronometer(false);
            }
            // Make sure that the notification can be dismissed by the user when we are not playing
            builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        } else {
            // Without a playback state the service leaves the foreground but keeps the
            // notification, and the builder is left without timing settings.
            mMusicService.stopForegroundForMusicService(false);
        }
    }
}
