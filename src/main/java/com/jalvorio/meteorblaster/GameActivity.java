/*
 * Hosts a GameLogic view as the whole screen and shows the dialogs it asks for through a Handler
 * on the main looper. A message's "type" picks the pause dialog or the game over dialog, which
 * reads the score and high score from the same bundle. The activity pauses the game itself when it
 * leaves during play by stopping the thread and setting pauseMenu before showing the dialog.
 * Resume clears that flag and asks the game for a new thread. Play again swaps in a fresh
 * GameLogic. The sound choice and the high score live in one private preferences file.
 */
package com.jalvorio.meteorblaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Starts the game: the GameLogic surface is the whole screen, and the Handler shows its pause and
 * game over dialogs on the main thread.
 */
public class GameActivity extends Activity {
    GameLogic gameLogic;
    private SharedPreferences prefs;
    /**
     * Bound to the main looper, so handleMessage, and the dialogs it builds, run on the UI thread
     * whichever thread sends the message.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // A message with any other type, or none, is ignored.
            if ("gamePause".equals(data.getString("type"))) {
                showPauseMenu();
            } else if ("gameOver".equals(data.getString("type"))) {
                showGameOver(data.getInt("score"), data.getInt("highScore"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("com.jalvorio.meteorblaster", MODE_PRIVATE);
        newGame();
    }

    private void newGame() {
        // Each call replaces the content view with a new GameLogic, so score, lives and health
        // start afresh.
        gameLogic = new GameLogic(this, handler);
        setContentView(gameLogic);
    }

    /**
     * Leaving during play pauses the game; on return its surface is created again and shows the
     * paused frame under this dialog.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Skipped once the game is over, when the pause menu is already up, or while the activity
        // is finishing, so no pause dialog stacks on game over or on quitting.
        if (!gameLogic.gameOver && !gameLogic.pauseMenu && !isFinishing()) {
            gameLogic.getThread().setRunning(false);
            gameLogic.pauseMenu = true;
            showPauseMenu();
        }
    }

    private void showPauseMenu() {
        new AlertDialog.Builder(this)
                .setTitle("Paused")
                .setCancelable(false)
                .setMultiChoiceItems(new CharSequence[]{"Sound"}, new boolean[]{gameLogic.sound},
                        (dialog, which, isChecked) -> {
                            // The choice takes effect in the running game at once and is also
                            // stored for later runs.
                            gameLogic.sound = isChecked;
                            prefs.edit().putBoolean("sound", isChecked).apply();
                        })
                .setPositiveButton("Resume", (dialog, which) -> {
                    // The flag is cleared here, then the game is asked for a new thread.
                    gameLogic.pauseMenu = false;
                    gameLogic.newThread();
                })
                .show();
    }

    private void showGameOver(int score, int highScore) {
        // Only a strictly higher score is stored, so a tie keeps the old value. For example, score
        // 7 over a stored 5 writes 7 and shows "High score: 7".
        if (score > highScore) {
            highScore = score;
            prefs.edit().putInt("highScore", highScore).apply();
        }
        // Not cancelable, so the only ways out are Play again, which calls newGame, and Quit,
        // which finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle("Game over")
                .setMessage("Score: " + score + "\nHigh score: " + highScore)
                .setCancelable(false)
                .setPositiveButton("Play again", (dialog, which) -> newGame())
                .setNegativeButton("Quit", (dialog, which) -> finish())
                .show();
    }
}
