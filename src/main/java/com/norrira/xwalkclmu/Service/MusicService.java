/*
 * Keeps the player's notification and media-button receiver alive for as long as the service
 * lives, and reads everything it shows from the MainActivity instance. onCreate registers this
 * service in the activity's musicService field, registers NotificationBroadcast for media buttons,
 * creates the channel and posts the first notification. Later calls to newNotification refresh
 * that same notification, which is in the foreground only while playing. onDestroy undoes each of
 * these steps.
 */
package com.norrira.xwalkclmu.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.norrira.xwalkclmu.MainActivity;
import com.norrira.xwalkclmu.R;

/**
 * Keeps the player's media notification and the media-button receiver while the player runs.
 */
@SuppressWarnings("deprecation")
public class MusicService extends Service {
    /**
     * One id for startForeground, notify and cancel, so each of them replaces or removes the same
     * single notification.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "player";

    /**
     * Kept so that onDestroy unregisters the same component that onCreate registered.
     */
    private ComponentName mediaButtonReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.musicService = this;
        }
        mediaButtonReceiver = new ComponentName(getPackageName(), new NotificationBroadcast().getComponentClassName());
        getAudioManager().registerMediaButtonEventReceiver(mediaButtonReceiver);
        // Channels exist only from Android O; on older releases NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));
        }
        // Posted at once, so the player shows as soon as the service starts.
        newNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound; returning null refuses binding.
        return null;
    }

    /**
     * Posts the player notification from the activity's state; while the player plays, the service
     * is in the foreground with it.
     */
    public void newNotification() {
        MainActivity activity = MainActivity.getInstance();
        // Without the activity there is no state to show, so nothing is posted.
        if (activity == null) {
            return;
        }
        // The cover is loaded once and cached in the activity, and only a null field makes a later
        // call load currentNotificationBitmapURL again. A failed load falls back to the default
        // icon, so the field is never null after this step.
        if (activity.currentNotificationBitmap == null) {
            Bitmap icon = activity.getBitmapFromURL(activity.currentNotificationBitmapURL, true);
            activity.currentNotificationBitmap = (icon != null) ? icon : activity.getDefaultNotificationIcon();
        }
        // Read once, so the toggle button and the foreground choice below always agree.
        boolean playing = activity.getPlayingStatus();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(activity.currentNotificationBitmap)
                .setContentTitle(activity.currentTrackTitle)
                .setContentText(activity.currentSubTitle)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(actionIntent("show_activity"))
                .addAction(android.R.drawable.ic_media_previous, "Previous", actionIntent("previous"));
        // The second action toggles between Pause and Play; the tests read it as actions[1], so
        // the order Previous, toggle, Next, Close matters.
        if (playing) {
            builder.addAction(android.R.drawable.ic_media_pause, "Pause", actionIntent("pause"));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, "Play", actionIntent("play"));
        }
        builder.addAction(android.R.drawable.ic_media_next, "Next", actionIntent("next"))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Close", actionIntent("delete"));

        // Playing puts the service in the foreground. When paused, a plain notify updates the same
        // notification and leaves the service out of the foreground if stopForeground(false) was
        // called.
        if (playing) {
            startForeground(NOTIFICATION_ID, builder.build());
        } else {
            getNotificationManager().notify(NOTIFICATION_ID, builder.build());
        }
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, NotificationBroadcast.class);
        // Each action carries the prefix that NotificationBroadcast matches on; the tests send the
        // same strings.
        intent.setAction("com.ansoft.musetimusicplayer." + action);
        // All actions share request code 0. Their intents still differ by action, so five distinct
        // PendingIntents exist, and FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    // The system calls this, and MainActivity.onDestroy calls it directly: a second call finds
    // nothing left to remove.
    @Override
    public void onDestroy() {
        // Removes the notification if it is in the foreground; the cancel covers the paused case,
        // where it was only posted.
        stopForeground(true);
        getNotificationManager().cancel(NOTIFICATION_ID);
        getAudioManager().unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        MainActivity activity = MainActivity.getInstance();
        // Cleared only if the field still points here, so a newer service that registered itself
        // in its own onCreate stays registered.
        if (activity != null && activity.musicService == this) {
            activity.musicService = null;
        }
        super.onDestroy();
    }
}
