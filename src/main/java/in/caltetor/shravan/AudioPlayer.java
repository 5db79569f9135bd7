/*
 * Plays one remote audio track with a MediaPlayer, driven by a single play/pause button and a seek
 * bar. show starts this activity with the address and title as intent extras. onCreate reads them,
 * registers itself on MainActivity.running, and a second later loadUrl sets the source and
 * prepares it in the background. The prepared callback sets initStatus and enables the button, and
 * play, pause, stop and resume act only once initStatus is true. A call-state listener pauses on
 * ringing, a repeating 1000 ms task keeps the seek bar at the current position, and onDestroy ends
 * both.
 */
package in.caltetor.shravan;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import in.caltetor.gurukulam.MainActivity;
import in.caltetor.gurukulam.R;

import java.io.IOException;

public class AudioPlayer extends AppCompatActivity {
    MediaController mcontroller;
    public MediaPlayer player;
    public MainActivity ma;
    public Button playButton;
    public TextView audioTitle;
    Handler handler = new Handler(),seekHandler=new Handler();
    /**
     * playStatus records whether playback is meant to be running, and the call listener reads it;
     * initStatus turns true in onPrepared and false in onDestroy, and gates every control method.
     */
    public boolean playStatus=false, initStatus=false;
    SeekBar sb;
    String url,title;
    PhoneStateListener phoneStateListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity.running must already be set when this activity is created; the
        // back-reference lets MainActivity reach this player.
        ma=MainActivity.running;
        ma.audioPlayer=this;
        player=new MediaPlayer();
        setContentView(R.layout.activity_audio_player);
        url=getIntent().getStringExtra("AUDIO_ID");
        title=getIntent().getStringExtra("TITLE");
        sb=findViewById(R.id.seek);
        playButton=findViewById(R.id.audioPlayPauseButton);
        audioTitle=findViewById(R.id.audioTitleText);
        audioTitle.setText(title);
        // The button stays disabled until onPrepared, so a tap cannot reach a player that is not
        // yet prepared.
        playButton.setEnabled(false);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle follows the player's actual state rather than playStatus, so it stays
                // right after a pause caused by a call.
                if(player.isPlaying()){
                    playButton.setText("Play");
                    pause();
                }
                else{
                    playStatus=true;
                    playButton.setText("Pause");
                    play();
                }
            }
        });
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        playButton.setText("connecting...");
        handler=new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                loadUrl();
            }
        };
        // Loading starts 1000 ms after onCreate. loadUrl prepares the player in the background,
        // so the main thread is not held while a remote address loads.
        handler.postDelayed(r, 1000);
        phoneStateListener = new PhoneStateListener() {
            private boolean isPhoneCalling = false;
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // pause the audio while the phone is ringing
                if (state==TelephonyManager.CALL_STATE_RINGING && playStatus) {
                    pause();
                }
            }
        };
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // When the telephony service is unavailable, no listener is registered and incoming calls
        // do not pause playback.
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The refresh loop starts at once, before loadUrl runs; the seek bar keeps its default
        // maximum until onPrepared sets it to the duration.
        seekUpdation();
    }
    Runnable run = new Runnable() {

        @Override
        public void run() {
            seekUpdation();
        }
    };
    /**
     * Each call sets the bar and schedules run, which calls this method again, so the bar moves
     * once a second until onDestroy removes run.
     */
    public void seekUpdation() {
        sb.setProgress(player.getCurrentPosition());
        seekHandler.postDelayed(run, 1000);
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    @Override
    public void onBackPressed(){
        // stop is only valid on a prepared player, hence the initStatus check.
        if(initStatus) {
            player.stop();
        }
        super.onBackPressed();
    }
    @Override
    protected void onDestroy() {
        // Ends the pending load and the seek bar's updates, frees the player and the call-state
        // listener. The control methods do nothing afterwards.
        handler.removeCallbacksAndMessages(null);
        seekHandler.removeCallbacks(run);
        initStatus=false;
        player.release();
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if(mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        super.onDestroy();
    }
    /**
     * Builds the intent on ma, so it works only on an instance whose onCreate has run; onCreate
     * reads the extras back under the same keys.
     */
    public void show(String title, String url){
        Intent intent =new Intent(ma, AudioPlayer.class);
        intent.putExtra("AUDIO_ID",url);
        intent.putExtra("TITLE",title);
        ma.startActivity(intent);
    }
    /**
     * A failing setDataSource shows a toast or prints the trace but does not return early;
     * prepareAsync then throws IllegalStateException when no source was set, which shows the same
     * toast.
     */
    public void loadUrl(){
        try {
            player.setDataSource(url);
        }
        catch (IllegalArgumentException |SecurityException| IllegalStateException e) {
            Toast.makeText(getApplicationContext(),"You might not set the URI correctly!",Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                initStatus=true;
                playButton.setText("Play");
                // Duration and position are both in milliseconds, so a 3-minute track gives a bar
                // from 0 to 180000 that getCurrentPosition moves along.
                sb.setMax(player.getDuration());
                playButton.setEnabled(true);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // A failed prepare is reported here once it runs in the background.
                if(!initStatus) {
                    Toast.makeText(getApplicationContext(),"You might not set the URI correctly!",Toast.LENGTH_LONG).show();
                }
                // Returning false leaves the error unhandled, so MediaPlayer goes on to call an
                // OnCompletionListener; none is registered here.
                return false;
            }
        });
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            Toast.makeText(getApplicationContext(),"You might not set the URI correctly!",Toast.LENGTH_LONG).show();
        }
    }
    public void play(){
        if(initStatus) {
            playStatus=true;
            player.start();
            playButton.setText("Pause");
        }
    }
    public void stop(){
        if(initStatus) {
            playStatus=false;
            player.stop();
            playButton.setText("Play");
        }
    }
    public void pause(){

        if(initStatus) {
            playStatus=false;
            player.pause();
            playButton.setText("Play");
        }
    }
    /**
     * Same as play, and start continues from the paused position.
     */
    public void resume(){
        if(initStatus) {
            playStatus=true;
            player.start();
            playButton.setText("Pause");
        }
    }
}
