/*
 * Turns media-button presses and the player notification's custom actions into player commands on
 * the running main activity. It then asks that activity's music service to rebuild its
 * notification. The receiver does nothing when MainActivity.getInstance() returns no instance.
 * Media-button intents are filtered to key-down events and mapped by key code. The custom actions
 * map one-to-one onto player calls, except two: delete stops the music service and relaunches the
 * activity, and show_activity brings the activity to the front.
 */
package com.norrira.xwalkclmu.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.norrira.xwalkclmu.MainActivity;

public class NotificationBroadcast extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The player branches reuse this one instance. Without it there is no player to control,
        // so the receiver returns before touching the intent.
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            return;
        }
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {

            Bundle bundle = intent.getExtras();
            KeyEvent keyEvent = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);
            // Only key-down passes, so a press-and-release pair toggles the player once rather
            // than twice.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // One button acts as a toggle: a true playing status leads to a pause,
                    // anything else to play.
                    if (mainActivity.getPlayingStatus()) {
                        mainActivity.javascriptPlayerPause();
                    } else {
                        mainActivity.javascriptPlayerPlay();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    mainActivity.javascriptPlayerPlay();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop is handled as a pause, since no separate stop command exists on the
                // activity.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    mainActivity.javascriptPlayerPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT: {
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_NEXT");
                    mainActivity.javascriptPlayerNext();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
                    Log.d("TAG", "TAG: KEYCODE_MEDIA_PREVIOUS");
                    mainActivity.javascriptPlayerPrevious();
                    break;
                }
                // Other key codes are ignored, but the notification refresh at the end of
                // onReceive still runs.
                default:
                    break;
            }
        } else if (intent.getAction().equals("com.ansoft.musetimusicplayer.play")) {
            mainActivity.javascriptPlayerPlay();
        } else if (intent.getAction().equals("com.ansoft.musetimusicplayer.pause")) {
            mainActivity.javascriptPlayerPause();
        } else if (intent.getAction().equals("com.ansoft.musetimusicplayer.next")) {
            mainActivity.javascriptPlayerNext();
        } else if (intent.getAction().equals("com.ansoft.musetimusicplayer.delete")) {
            // The service is stopped first, then the activity is launched as a new task, because a
            // receiver context has no activity stack of its own.
            context.stopService(new Intent(context, MusicService.class));
            MainActivity currentActivity = MainActivity.getInstance();
            Intent intentActivity = new Intent(context, currentActivity.getClass());
            intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentActivity);

        } else if (intent.getAction().equals("com.ansoft.musetimusicplayer.previous")) {
            mainActivity.javascriptPlayerPrevious();
        } else if (intent.getAction().equals("com.ansoft.musetimusicplayer.show_activity")) {
            // Any exception from starting the activity or sending the broadcast is swallowed, so
            // the notification refresh below still runs.
            try {
                MainActivity currentActivity = MainActivity.getInstance();
                Intent intentActivity = new Intent(context, currentActivity.getClass());
                // SINGLE_TOP with CLEAR_TOP reuses the existing activity instead of stacking a new
                // one; NEW_TASK is required from a receiver context. The close-dialogs broadcast
                // then collapses the notification shade so the activity can be seen.
                intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intentActivity);
                Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeIntent);
            } catch (Exception e) {
            }
        }
        // Runs after every branch, including unknown actions, so the notification is rebuilt for
        // the new player state. It is skipped only when the activity holds no music service
        // reference.
        if (mainActivity.musicService != null) {
            mainActivity.musicService.newNotification();
        }
    }

    /**
     * Returns the fully qualified runtime class name, which for a subclass is that subclass's
     * name.
     */
    public String getComponentClassName() {
        return this.getClass().getName();
    }
}
