package com.jalvorio.meteorblaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

/** The game as GameActivity starts it, on a 1080 x 1920 portrait screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@SuppressWarnings("unchecked")
public class GameActivityTest {
    static final int W = 1080, H = 1920;
    GameActivity activity;
    GameLogic game;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        game = (GameLogic) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @After
    public void stop() throws Exception {
        game.getThread().setRunning(false);
        game.getThread().join(5000);
    }

    @Test
    public void launchShowsPlaneMeteorsScoreHealthLivesAndPause() throws Exception {
        await(() -> game.getThread().isAlive());
        synchronized (game.getHolder()) {
            assertEquals(W / 2 - 75, (float) get("planeX"), 0);
            assertEquals(H * 0.7f, (float) get("planeY"), 0.5);
        }
        List<String> drawn = drawFrame();
        assertTrue(drawn.contains("0"));
        assertTrue(drawn.contains("Health : 100"));
        assertTrue(drawn.contains("150x150 at 465,1344"));
        assertTrue(drawn.contains("40x40 at 50,50"));
        assertTrue(drawn.contains("40x40 at 100,50"));
        assertTrue(drawn.contains("40x40 at 150,50"));
        assertFalse(drawn.contains("40x40 at 200,50"));
        assertTrue(drawn.contains("80x80 at 960,40"));
        assertEquals(3, drawn.stream().filter(s -> s.startsWith("100x100")).count());
    }

    @Test
    public void touchSteersThePlaneWithinItsBand() throws Exception {
        clearMeteors();
        touch(500, 1400);                 // near the plane, inside the band: x and y
        assertPlane(500, 1400);
        touch(100, 900);                  // inside the band, away from the plane: stays
        assertPlane(500, 1400);
        touch(300, 300);                  // above the band: only x
        assertPlane(300, 1400);
        touch(1000, 1850);                // below the band, past width - plane width: stays
        assertPlane(300, 1400);
        touch(930, 1850);
        assertPlane(930, 1400);
    }

    @Test
    public void missilesFlyUpAndDestroyAMeteorForAPoint() throws Exception {
        await(() -> !((List<?>) get("missiles")).isEmpty());
        Missile first = ((List<Missile>) get("missiles")).get(0);
        float startY;
        synchronized (game.getHolder()) {
            startY = first.posY;
        }
        await(() -> first.posY < startY);
        await(() -> !((List<?>) get("missiles")).contains(first));   // gone at the top

        putMeteor(482, 600, 0, 0);
        await(() -> (int) get("score") >= 1);
        assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.explosion));
        synchronized (game.getHolder()) {
            assertFalse(((List<?>) get("blasts")).isEmpty());
        }
    }

    @Test
    public void everyFifthPointGivesTenHealthUpToAHundred() throws Exception {
        synchronized (game.getHolder()) {
            set("score", 4);
            set("health", 95);
            game.sound = false;
        }
        putMeteor(482, 600, 0, 0);
        await(() -> (int) get("score") >= 5);
        synchronized (game.getHolder()) {
            assertEquals(100, get("health"));
        }
        assertFalse(shadowOf(game.sounds).wasResourcePlayed(R.raw.explosion));
    }

    @Test
    public void meteorsComeFasterWithTheScore() throws Exception {
        synchronized (game.getHolder()) {
            set("score", 45);
        }
        clearMeteors();
        await(() -> (int) get("meteorCount") > 0);
        synchronized (game.getHolder()) {
            float speed = ((List<Meteor>) get("meteors")).get(0).YChange;
            assertTrue(speed >= 12 && speed <= 16);
        }
    }

    @Test
    public void meteorsBounceOffWallsAndNeighbours() throws Exception {
        Meteor wall = new Meteor(), left = new Meteor(), right = new Meteor();
        place(wall, 985, 300, 8, 8);
        place(left, 100, 600, 0, 8);
        place(right, 199, 600, 0, 8);
        synchronized (game.getHolder()) {
            List<Meteor> meteors = (List<Meteor>) get("meteors");
            meteors.clear();
            meteors.add(wall);
            meteors.add(left);
            meteors.add(right);
            set("meteorCount", 3);
        }
        await(() -> wall.XChange < 0 && left.XChange < 0 && right.XChange > 0);
    }

    @Test
    public void aMeteorPastTheBottomCostsHealthAndZeroHealthEndsTheGame() throws Exception {
        putMeteor(100, H - 5, 0, 12);
        await(() -> (int) get("health") == 96);
        synchronized (game.getHolder()) {
            set("health", 3);
        }
        putMeteor(100, H - 5, 0, 12);
        await(() -> game.gameOver && !game.getThread().isAlive());
        synchronized (game.getHolder()) {
            assertEquals(0, get("health"));
        }
    }

    @Test
    public void aCrashCostsALifeHalvesHealthAndFreezesTheWorld() throws Exception {
        putMeteor(465 + 25, 1344, 0, 12);
        await(() -> (int) get("lives") == 2);
        Meteor still = new Meteor();
        synchronized (game.getHolder()) {
            assertEquals(50, get("health"));
            assertTrue(game.flickerEffect);
            assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.plane_crash));
            assertPlane(465, 1344);
            place(still, 100, 100, 0, 12);
            ((List<Meteor>) get("meteors")).add(still);
            set("meteorCount", (int) get("meteorCount") + 1);
        }
        List<String> drawn = drawFrame();
        assertTrue(drawn.contains("2 more lives to go!!"));
        assertTrue(drawn.contains("150x150 at 465,1344"));   // the plane blast where the plane was
        await(() -> !game.flickerEffect);
        synchronized (game.getHolder()) {
            assertTrue(still.posY <= 100 + 2 * 12);   // it moved at most once after the freeze
        }
    }

    @Test
    public void theLastCrashEndsTheGame() throws Exception {
        synchronized (game.getHolder()) {
            set("lives", 1);
        }
        putMeteor(465 + 25, 1344, 0, 12);
        await(() -> game.gameOver && !game.getThread().isAlive());
        assertEquals(0, get("lives"));
    }

    @Test
    public void shootingTheCometGivesALifeAndHealth() throws Exception {
        clearMeteors();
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
            assertEquals(4, get("lives"));
            assertEquals(100, get("health"));
            assertTrue(game.cometBlastEffect);
        }
        assertTrue(shadowOf(game.sounds).wasResourcePlayed(R.raw.star_explosion));
    }

    /** Draws one frame on a canvas that records the texts and where each bitmap goes. */
    List<String> drawFrame() {
        List<String> drawn = new ArrayList<>();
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
        synchronized (game.getHolder()) {
            game.getThread().draw(canvas);
        }
        return drawn;
    }

    void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    void assertPlane(float x, float y) {
        synchronized (game.getHolder()) {
            assertEquals(x, (float) get("planeX"), 0);
            assertEquals(y, (float) get("planeY"), 0);
        }
    }

    static void place(Meteor meteor, float x, float y, float xChange, float yChange) {
        meteor.posX = x;
        meteor.posY = y;
        meteor.XChange = xChange;
        meteor.YChange = yChange;
    }

    /** Makes the given meteor the only one. */
    void putMeteor(float x, float y, float xChange, float yChange) {
        Meteor meteor = new Meteor();
        place(meteor, x, y, xChange, yChange);
        synchronized (game.getHolder()) {
            clearMeteors();
            ((List<Meteor>) get("meteors")).add(meteor);
            set("meteorCount", 1);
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
        long end = System.currentTimeMillis() + 10000;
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

    Object get(String name) {
        try {
            return field(name).get(game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field field(String name) throws NoSuchFieldException {
        Field field = GameLogic.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
