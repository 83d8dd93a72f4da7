package com.jalvorio.meteorblaster;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts the game: the GameLogic surface is the whole screen, and the Handler receives its
 * dialog messages on the main thread.
 */
public class GameActivity extends Activity {
    GameLogic gameLogic;
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameLogic = new GameLogic(this, handler);
        setContentView(gameLogic);
    }
}
