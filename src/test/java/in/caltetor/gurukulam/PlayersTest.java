/*
 * Checks that the bridge starts the video and audio player activities and then controls them. Each
 * test builds the player from the intent the bridge started, and the bridge's later commands reach
 * that instance through MainActivity's player fields. The audio tests give ShadowMediaPlayer a
 * fixed duration and a preparation delay, so the button moves from "connecting..." to "Play" only
 * once preparation is done. A source that fails to prepare must leave the button disabled and
 * still let the screen close.
 */
package in.caltetor.gurukulam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import in.caltetor.shravan.AudioPlayer;
import in.caltetor.shravan.VIdeoPlayer;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class PlayersTest extends RunningApp {
    @Test
    public void videoPlayerIsControlledThroughTheBridge() {
        bridge.showVideoPlayer("/sdcard/lesson.mp4", "Lesson 1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VIdeoPlayer.class.getName(), started.getComponent().getClassName());
        // The player is built from the exact intent the bridge started, so it receives the path
        // and title the bridge sent.
        VIdeoPlayer player = Robolectric.buildActivity(VIdeoPlayer.class, started).setup().get();
        assertEquals("Lesson 1", ((TextView) player.findViewById(R.id.hText1)).getText().toString());
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoView));
        assertEquals("/sdcard/lesson.mp4", video.getVideoPath());
        // START straight after setup shows that playback begins as soon as the player screen is
        // created.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        bridge.videoPause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        bridge.videoResume();
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
        // play() called on the activity's own videoPlayer field moves this same VideoView, so that
        // field refers to the built screen.
        activity.videoPlayer.play();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        bridge.videoStop();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        player.findViewById(R.id.videoClose).performClick();
        assertTrue(player.isFinishing());

        bridge.showVideoPlayer("/sdcard/lesson2.mp4", "Lesson 2");
        VIdeoPlayer second = Robolectric.buildActivity(VIdeoPlayer.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The bridge closes the most recently started player, not the one closed earlier.
        bridge.closeVideoPlayer();
        assertTrue(second.isFinishing());
    }

    @Test
    public void audioPlayerIsControlledThroughTheBridge() {
        String url = "http://localhost:8080/lesson.mp3";
        // The media lasts 60000 ms and takes 3000 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 3000));
        // EMULATE is applied to every player created, so a call in the wrong state is handled the
        // way a device would handle it instead of failing the test.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        bridge.showAutioPlayer("Lesson 1", url);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The audio URL travels in the "AUDIO_ID" extra.
        assertEquals(url, started.getStringExtra("AUDIO_ID"));
        ActivityController<AudioPlayer> screen = Robolectric.buildActivity(AudioPlayer.class, started).setup();
        AudioPlayer player = screen.get();
        // Starting the screen replaces the AudioPlayer made in onCreate, so bridge calls now reach
        // this instance.
        assertSame(player, activity.audioPlayer);
        assertEquals("Lesson 1", player.audioTitle.getText().toString());
        // At 1 s the 3000 ms preparation is still running; at 4 s it is done, and the seek bar's
        // maximum equals the 60000 ms duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button button = player.playButton;
        assertEquals("connecting...", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Play", button.getText().toString());
        assertTrue(button.isEnabled());
        assertEquals(60000, ((SeekBar) player.findViewById(R.id.seek)).getMax());

        button.performClick();
        assertTrue(player.player.isPlaying());
        assertEquals("Pause", button.getText().toString());
        bridge.audioPlayerPause();
        assertFalse(player.player.isPlaying());
        bridge.audioPlayerResume();
        assertTrue(player.player.isPlaying());
        assertEquals("Pause", button.getText().toString());
        // A ringing call must pause playback by itself, with no bridge call.
        shadowOf(player.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        assertFalse(player.player.isPlaying());
        bridge.audioPlayerStop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player.player).getState());

        player.onBackPressed();
        screen.pause().stop().destroy();
        // Destroying the screen releases the player, which moves it to END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.player).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Pausing through the bridge after the player is released must not throw.
        bridge.audioPlayerPause();
    }

    @Test
    public void audioThatCannotBePreparedLeavesTheButtonDisabled() {
        String url = "http://localhost:8080/missing.mp3";
        // Preparing this source fails with an IOException, so the player never becomes prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not found"));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        bridge.showAutioPlayer("Broken", url);
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(player.playButton.isEnabled());
        assertEquals("connecting...", player.playButton.getText().toString());
        // A device's player throws when it is stopped before it was prepared.
        shadowOf(player.player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }
}
