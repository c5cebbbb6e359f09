/*
 * Two static hooks that move MusicService with the player: play restarts the service, and pause
 * takes the running service, found through MainActivity's instance, out of the foreground.
 */
package com.norrira.xwalkclmu.Service;

import android.content.Context;
import android.content.Intent;

import com.norrira.xwalkclmu.MainActivity;

/**
 * Moves MusicService with the player's state.
 */
public class MusicControls {

    // Starts MusicService again, so that playing after the close action brings back the notification
    // and the media buttons.
    public static void playControl(Context context) {
        try {
            // Any failure to start the service is caught and dropped, so playing goes on without a
            // notification.
            context.startService(new Intent(context, MusicService.class));
        } catch (Exception e) {
        }
    }

    // Takes the running service out of the foreground and keeps its notification, so that a paused
    // player's notification can be swiped away.
    public static void pauseControl(Context context) {
        MainActivity activity = MainActivity.getInstance();
        // Nothing happens before the service's onCreate has registered it or after its onDestroy
        // has cleared it.
        if (activity != null && activity.musicService != null) {
            activity.musicService.stopForeground(false);
        }
    }
}
