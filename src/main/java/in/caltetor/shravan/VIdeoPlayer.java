/*
 * Plays a video from a path or address in a VideoView. show starts this activity with the path and
 * title as intent extras. onCreate reads them, registers itself on MainActivity.running as
 * videoPlayer, attaches a media controller, keeps the screen on and starts playback. The close
 * button finishes the activity, and play, stop, pause, resume and isPlaying pass straight through
 * to the VideoView.
 */
package in.caltetor.shravan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import in.caltetor.gurukulam.MainActivity;
import in.caltetor.gurukulam.R;

public class VIdeoPlayer extends AppCompatActivity {
    VideoView vv;
    String videoPath, title;
    Button closeButton;
    TextView titleView;
    public MainActivity ma;

    /**
     * Builds the intent on ma, so it works only on an instance whose onCreate has run; the extras
     * use the keys onCreate reads.
     */
    public void show(String path, String title) {
        Intent intent = new Intent(ma, VIdeoPlayer.class);
        intent.putExtra("VIDEO_ID", path);
        intent.putExtra("TITLE", title);
        ma.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ma = MainActivity.running;
        ma.videoPlayer = this;
        setContentView(R.layout.activity_video_player);
        videoPath = getIntent().getStringExtra("VIDEO_ID");
        title = getIntent().getStringExtra("TITLE");

        titleView = findViewById(R.id.hText1);
        titleView.setText(title);
        vv = findViewById(R.id.videoView);
        vv.setVideoPath(videoPath);
        MediaController mediaController = new MediaController(this);
        // A timeout of 0 keeps the controller on screen until it is hidden, instead of letting it
        // fade after a few seconds.
        mediaController.show(0);
        vv.setMediaController(mediaController);
        vv.setKeepScreenOn(true);
        // Starting the video
        vv.start();
        closeButton = findViewById(R.id.videoClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void play() {
        vv.start();
    }

    /**
     * After stopPlayback, the VideoView needs its path set again before it can play.
     */
    public void stop() {
        vv.stopPlayback();
    }

    public void pause() {
        vv.pause();
    }

    public void resume() {
        vv.resume();
    }

    public boolean isPlaying() {
        return vv.isPlaying();
    }
}
