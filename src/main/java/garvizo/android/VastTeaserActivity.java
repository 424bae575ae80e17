/*
 * Plays a video teaser from the VAST model in the intent, between two texts also taken from
 * extras, and closes the player's streaming when the activity is destroyed.
 */
package garvizo.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import garvizo.android.view.EAVastPlayerView;

import org.nexage.sourcekit.vast.model.VASTModel;

/**
 * plays a video teaser: an EAVastPlayerView for the VAST model, between the elapsed-time text and
 * the call-to-action text; the stream is closed when the activity ends
 */
public class VastTeaserActivity extends Activity {
    private EAVastPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same extra key that ExampleRun reads from the intent the teaser tap starts.
        VASTModel vastModel = (VASTModel) getIntent().getSerializableExtra("garvizo.android.vast.player.vastModel");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView elapsedTimeView = new TextView(this);
        elapsedTimeView.setText(getIntent().getStringExtra("garvizo.android.placement.ett"));
        layout.addView(elapsedTimeView);
        playerView = new EAVastPlayerView(this, vastModel);
        // Height 0 with weight 1 gives the player all the vertical space the two texts leave.
        layout.addView(playerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView callToActionView = new TextView(this);
        callToActionView.setText(getIntent().getStringExtra("garvizo.android.placement.cta"));
        layout.addView(callToActionView);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy. After destroying this activity, ExampleRun waits for a
        // request to /track/vast/close.
        playerView.closeStreaming();
        super.onDestroy();
    }
}
