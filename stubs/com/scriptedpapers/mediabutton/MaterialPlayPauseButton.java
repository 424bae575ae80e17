package com.scriptedpapers.mediabutton;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/**
 * STAND-IN for MaterialPlayPauseButton, which no registry serves: a plain button that says "Play"
 * or "Pause", on a colour of its own for each.
 */
public class MaterialPlayPauseButton extends Button {
    private static final int PLAY_COLOR = 0xFF2E7D32;
    private static final int PAUSE_COLOR = 0xFF1565C0;

    public MaterialPlayPauseButton(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setToPlay();
    }

    public void setToPlay() {
        setText("Play");
        setBackgroundColor(PLAY_COLOR);
    }

    public void setToPause() {
        setText("Pause");
        setBackgroundColor(PAUSE_COLOR);
    }
}
