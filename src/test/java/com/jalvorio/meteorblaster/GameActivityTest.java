/*
 * Runs GameActivity under Robolectric and checks the game through GameLogic's private fields, read
 * and written by reflection. Each test launches the activity and hands the surface to the view so
 * the game thread starts. It then arranges meteors and values under the holder's lock and polls
 * with await while the loop runs in real time. Dialogs sent through the Handler appear only once
 * the main looper is idled, so awaitDialog idles inside its poll. After each test the loop is
 * stopped and its thread joined.
 */
package com.jalvorio.meteorblaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** The game as GameActivity starts it, on a 1080 x 1920 portrait screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@SuppressWarnings("unchecked")
public class GameActivityTest {
    /**
     * Matches the qualifiers: 360 x 640 dp at xxhdpi, three pixels per dp, gives 1080 x 1920
     * pixels.
     */
    static final int W = 1080, H = 1920;
    ActivityController<GameActivity> controller;
    GameActivity activity;
    GameLogic game;
    SharedPreferences prefs;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // onCreate has already set a GameLogic as the content.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        prefs = activity.getSharedPreferences("com.jalvorio.meteorblaster", Context.MODE_PRIVATE);
        createSurface();
    }

    /** As Android does when the game's view is shown: takes the view and creates its surface. */
    void createSurface() {
        // The first child of the content frame is the view that newGame set.
        game = (GameLogic) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        // Robolectric has no real surface, so each registered callback is told the surface exists,
        // as Android would do when the view is shown.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void stop() throws Exception {
        // Stops the loop and waits up to five seconds, so a live game thread does not carry into
        // the next test.
        game.getThread().setRunning(false);
        game.getThread().join(5000);
    }

    @Test
    public void launchShowsPlaneMeteorsScoreHealthLivesAndPause() throws Exception {
        await(() -> game.getThread().isAlive());
        synchronized (game.getHolder()) {
            // The plane starts centred: 1080 / 2 - 75 = 465, which implies a 150-pixel width. Its
            // top is at 0.7 * 1920 = 1344.
            assertEquals(W / 2 - 75, (float) get("planeX"), 0);
            assertEquals(H * 0.7f, (float) get("planeY"), 0.5);
        }
        List<String> drawn = drawFrame();
        assertTrue(drawn.contains("0"));
        assertTrue(drawn.contains("Health : 100"));
        // The plane bitmap at its start position, 465,1344.
        assertTrue(drawn.contains("150x150 at 465,1344"));
        // One 40x40 icon per life, 50 pixels apart from x 50, so three lives draw at 50, 100 and
        // 150 and nothing at 200.
        assertTrue(drawn.contains("40x40 at 50,50"));
        assertTrue(drawn.contains("40x40 at 100,50"));
        assertTrue(drawn.contains("40x40 at 150,50"));
        assertFalse(drawn.contains("40x40 at 200,50"));
        // The 80x80 bitmap at 960,40 covers the point 1000,80 that the pause tests tap.
        assertTrue(drawn.contains("80x80 at 960,40"));
        // Three 100-pixel bitmaps are expected at launch.
        assertEquals(3, drawn.stream().filter(s -> s.startsWith("100x100")).count());
    }

    @Test
    public void touchSteersThePlaneWithinItsBand() throws Exception {
        // With no arguments, putMeteors empties the sky, so nothing hits the plane while it is
        // steered.
        putMeteors();
        touch(500, 1400);                 // near the plane, inside the band: x and y
        assertPlane(500, 1400);
        touch(100, 900);                  // inside the band, away from the plane: stays
        assertPlane(500, 1400);
        touch(300, 300);                  // above the band: only x
        assertPlane(300, 1400);
        touch(1000, 1850);                // below the band, past width - plane width: stays
        assertPlane(300, 1400);
        // 930 = 1080 - 150, the rightmost x at which the whole plane stays on screen, so it is
        // accepted.
        touch(930, 1850);
        assertPlane(930, 1400);
    }

    @Test
    public void missilesFlyUpAndDestroyAMeteorForAPoint() throws Exception {
        putMeteors();
        // Nothing is tapped; missiles appear on their own while the game runs.
        await(() -> !((List<?>) get("missiles")).isEmpty());
        Missile first;
        float startY;
        synchronized (game.getHolder()) {
            first = ((List<Missile>) get("missiles")).get(0);
            startY = first.posY;
        }
        // Each update lifts a missile by its speed, so posY falls below where it started.
        await(() -> first.posY < startY);
        await(() -> !((List<?>) get("missiles")).contains(first));   // gone at the top

        // A still meteor spans x 482 to 582 across the plane's centre at 540, in the path of the
        // rising missiles.
        putMeteors(meteor(482, 600, 0, 0));
        await(() -> (int) get("score") >= 1);
        // The shadow of game.sounds records each resource played.
        assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.explosion));
        synchronized (game.getHolder()) {
            assertFalse(((List<?>) get("blasts")).isEmpty());
        }
    }

    @Test
    public void everyFifthPointGivesTenHealthUpToAHundred() throws Exception {
        // One more point makes 5, a multiple of five, worth ten health: 95 + 10 = 105, which is
        // capped at 100.
        synchronized (game.getHolder()) {
            set("score", 4);
            set("health", 95);
        }
        putMeteors(meteor(482, 600, 0, 0));
        await(() -> (int) get("score") >= 5);
        synchronized (game.getHolder()) {
            assertEquals(100, get("health"));
        }
    }

    @Test
    public void meteorsComeFasterWithTheScore() throws Exception {
        synchronized (game.getHolder()) {
            set("score", 45);
        }
        // Spawning is left on here, so the emptied list refills with a meteor made at score 45,
        // whose fall speed must lie between 12 and 16.
        clearMeteors();
        await(() -> (int) get("meteorCount") > 0);
        synchronized (game.getHolder()) {
            float speed = ((List<Meteor>) get("meteors")).get(0).YChange;
            assertTrue(speed >= 12 && speed <= 16);
        }
    }

    @Test
    public void meteorsBounceOffWallsAndNeighbours() throws Exception {
        // The wall meteor's right edge, 985 + 100 = 1085, is past 1080, so it must turn left. The
        // neighbours start 99 apart, less than one 100-pixel meteor, so they overlap and must push
        // apart.
        Meteor wall = meteor(985, 300, 1, 1), left = meteor(500, 600, 0, 1), right = meteor(599, 600, 0, 1);
        putMeteors(wall, left, right);
        await(() -> wall.XChange < 0 && left.XChange < 0 && right.XChange > 0);
    }

    @Test
    public void zeroHealthEndsTheGameStoresABeatenHighScoreAndQuitLeaves() throws Exception {
        // A meteor 5 pixels above the bottom, falling 12 per update, leaves the screen. Health
        // going from 100 to 96 shows each escaped meteor costs 4.
        putMeteors(meteor(100, H - 5, 0, 12));
        await(() -> (int) get("health") == 96);
        synchronized (game.getHolder()) {
            set("health", 3);
            set("score", 7);
        }
        // With health 3, two escapes in one update go below zero. Health must read 0, and only one
        // game over dialog may show.
        putMeteors(meteor(100, H - 5, 0, 12), meteor(600, H - 5, 0, 12));   // both in one pass
        AlertDialog over = awaitOneGameOver("Score: 7\nHigh score: 7");
        assertEquals(7, prefs.getInt("highScore", 0));
        assertEquals(0, get("health"));

        // Quit finishes the activity, and the pause that follows must not add a pause menu over
        // the finished game.
        click(over, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        controller.pause();
        assertEquals(over, ShadowDialog.getLatestDialog());   // no pause menu after the game
    }

    @Test
    public void aCrashCostsALifeHalvesHealthAndFreezesTheWorld() throws Exception {
        // The meteor at 490,1344 overlaps the plane at 465,1344, so it strikes at once.
        putMeteors(meteor(465 + 25, 1344, 0, 12));
        await(() -> (int) get("lives") == 2);
        Meteor still = meteor(100, 100, 0, 12);
        synchronized (game.getHolder()) {
            // Health 100 halves to 50 and the plane keeps its place.
            assertEquals(50, get("health"));
            assertTrue(game.flickerEffect);
            assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.plane_crash));
            assertPlane(465, 1344);
            ((List<Meteor>) get("meteors")).add(still);
            set("meteorCount", (int) get("meteorCount") + 1);
        }
        List<String> drawn = drawFrame();
        assertTrue(drawn.contains("2 more lives to go!!"));
        assertTrue(drawn.contains("150x150 at 465,1344"));   // the plane blast where the plane was
        // While the crash flicker lasts the added meteor must not move; after it ends the meteor
        // must fall.
        await(() -> {
            if (game.flickerEffect) {
                assertEquals(100, still.posY, 0);
            }
            return !game.flickerEffect && still.posY > 100;
        });
    }

    @Test
    public void finishingDuringPlayShowsNoPauseMenu() {
        // Finishing first makes isFinishing() true, so onPause shows no dialog.
        activity.finish();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theLastCrashEndsTheGameAndPlayAgainStartsAfresh() throws Exception {
        // The stored 10 beats this run's 3, so it is kept and shown.
        prefs.edit().putInt("highScore", 10).commit();
        synchronized (game.getHolder()) {
            set("highScore", 10);
            set("lives", 1);
            set("score", 3);
        }
        // With one life left, the outer meteors close on the plane diagonally from both sides and
        // hit it in the same update. The middle one is far from it. Lives must stop at 0 and only
        // one dialog may show.
        putMeteors(meteor(420, 1390, 12, 12), meteor(100, 100, 0, 12), meteor(560, 1390, -12, 12));   // two hits at once
        AlertDialog over = awaitOneGameOver("Score: 3\nHigh score: 10");
        assertEquals(10, prefs.getInt("highScore", 0));
        assertEquals(0, get("lives"));

        // Play again sets a new GameLogic, so the view is looked up again and its surface created
        // anew. The new game starts from zero but still has the high score of 10.
        click(over, AlertDialog.BUTTON_POSITIVE);
        createSurface();
        await(() -> game.getThread().isAlive());
        synchronized (game.getHolder()) {
            assertEquals(0, get("score"));
            assertEquals(3, get("lives"));
            assertEquals(100, get("health"));
            assertEquals(10, get("highScore"));
        }
    }

    @Test
    public void thePauseButtonPausesAndResumeGoesOn() throws Exception {
        synchronized (game.getHolder()) {
            set("score", 7);
        }
        // The point 1000,80 lies inside the pause button drawn at 960,40.
        touch(1000, 80);
        AlertDialog paused = awaitDialog("Paused");
        await(() -> !game.getThread().isAlive());
        String state = state();
        touch(1000, 80);                                    // a second tap while paused
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, ShadowDialog.getLatestDialog());
        // A tap while paused must change neither the dialog nor the game state.
        assertEquals(state, state());

        click(paused, AlertDialog.BUTTON_POSITIVE);
        // Resume starts a new thread, and play continues from score 7 rather than from zero.
        await(() -> game.getThread().isAlive() && !((List<?>) get("missiles")).isEmpty());
        assertTrue((int) get("score") >= 7);
    }

    @Test
    public void theSoundChoiceIsStoredAndSilencesTheGame() throws Exception {
        touch(1000, 80);
        AlertDialog paused = awaitDialog("Paused");
        // Item 0 is the Sound box; clicking it turns sound off, and a multi-choice click leaves
        // the dialog open.
        shadowOf(paused).clickOnItem(0);
        assertTrue(paused.isShowing());
        assertFalse(game.sound);
        assertFalse(prefs.getBoolean("sound", true));

        // Clearing the record means the explosion check covers only sounds played after sound was
        // turned off.
        shadowOf(game.sounds).clearPlayed();
        click(paused, AlertDialog.BUTTON_POSITIVE);
        putMeteors(meteor(482, 600, 0, 0));
        await(() -> (int) get("score") >= 1);
        assertFalse(shadowOf(game.sounds).wasResourcePlayed(R.raw.explosion));
    }

    @Test
    public void leavingDuringPlayPausesAndReturningGoesOn() throws Exception {
        putMeteors();
        synchronized (game.getHolder()) {
            set("score", 7);
        }
        // Leaving runs onPause, which stops the thread and shows the pause dialog. The surface is
        // then destroyed and the activity stopped, as when the app goes to the background.
        controller.pause();
        AlertDialog paused = awaitDialog("Paused");
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        controller.stop();
        await(() -> !game.getThread().isAlive());
        String state = state();

        // On return the surface is created again, and the game must show the paused frame without
        // resuming: no thread, same state.
        controller.restart().start().resume();
        createSurface();
        await(() -> !game.getThread().isAlive());           // the paused frame, no play
        assertTrue(game.pauseMenu);
        assertEquals(state, state());
        click(paused, AlertDialog.BUTTON_POSITIVE);
        await(() -> game.getThread().isAlive() && !((List<?>) get("missiles")).isEmpty());
        assertTrue((int) get("score") >= 7);
    }

    @Test
    public void shootingTheCometGivesALifeAndHealth() throws Exception {
        putMeteors();
        // Score 50 is expected to bring the comet.
        synchronized (game.getHolder()) {
            set("score", 50);
            set("health", 90);
        }
        await(() -> (boolean) get("bringComet"));
        synchronized (game.getHolder()) {
            set("cometX", 500f);
            set("cometY", 600f);
            set("cometXchange", 0f);
            set("cometYchange", 0f);
        }
        await(() -> !(boolean) get("bringComet"));
        synchronized (game.getHolder()) {
            // The hit gives a fourth life, and 90 + 10 health reaches the cap of 100.
            assertEquals(4, get("lives"));
            assertEquals(100, get("health"));
            assertTrue(game.cometBlastEffect);
        }
        assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.star_explosion));
    }

    /**
     * A snapshot of score, lives, health and plane position, compared to show that nothing moved.
     */
    String state() {
        synchronized (game.getHolder()) {
            return get("score") + " " + get("lives") + " " + get("health") + " " + get("planeX")
                    + " " + get("planeY");
        }
    }

    /**
     * Idles the main looper in each poll, so Handler messages sent by the game thread run and
     * their dialogs show.
     */
    AlertDialog awaitDialog(String title) throws InterruptedException {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle().toString());
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    /** Waits for the game over dialog and the game's end, and checks that it is the only dialog. */
    AlertDialog awaitOneGameOver(String message) throws InterruptedException {
        AlertDialog over = awaitDialog("Game over");
        assertEquals(message, shadowOf(over).getMessage().toString());
        // Waits for the thread to end, then idles again, so a second queued game over message
        // would show before the dialogs are counted.
        await(() -> !game.getThread().isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        return over;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws one frame on a canvas that records the texts and where each bitmap goes. */
    List<String> drawFrame() {
        List<String> drawn = new ArrayList<>();
        // The overridden methods only record: texts as they are, bitmaps as "WxH at left,top" with
        // the position cut to whole pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " at " + (int) left + "," + (int) top);
            }
        };
        // Drawn under the holder lock so the loop cannot change state halfway through the frame.
        synchronized (game.getHolder()) {
            game.getThread().draw(canvas);
        }
        return drawn;
    }

    void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Sends only a down event, with the same down time and event time.
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    void assertPlane(float x, float y) {
        synchronized (game.getHolder()) {
            assertEquals(x, (float) get("planeX"), 0);
            assertEquals(y, (float) get("planeY"), 0);
        }
    }

    static Meteor meteor(float x, float y, float xChange, float yChange) {
        Meteor meteor = new Meteor();
        meteor.posX = x;
        meteor.posY = y;
        meteor.XChange = xChange;
        meteor.YChange = yChange;
        return meteor;
    }

    /** Makes the given meteors the only ones, and stops new ones from coming. */
    void putMeteors(Meteor... meteors) {
        synchronized (game.getHolder()) {
            set(game.getThread(), "meteorGenerationRate", Integer.MAX_VALUE);
            clearMeteors();
            ((List<Meteor>) get("meteors")).addAll(List.of(meteors));
            set("meteorCount", meteors.length);
        }
    }

    void clearMeteors() {
        synchronized (game.getHolder()) {
            ((List<?>) get("meteors")).clear();
            set("meteorCount", 0);
        }
    }

    /** Polls the condition under the game's lock, as the game loop runs on real time. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 20 seconds, checking every 5 ms. The condition runs under the lock, so it
        // sees a consistent state and may assert on its own.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            synchronized (game.getHolder()) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Reflection failures become an AssertionError, so a wrong field name fails the test with its
     * cause.
     */
    Object get(String name) {
        try {
            return field(GameLogic.class, name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        set(game, name, value);
    }

    static void set(Object target, String name, Object value) {
        try {
            // getDeclaredField searches only the target's own class, so the name must be declared
            // there and not inherited.
            field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read and written here are not accessible from this class.
        field.setAccessible(true);
        return field;
    }
}
