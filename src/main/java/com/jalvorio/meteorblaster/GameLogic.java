/*
 * Runs a vertical shooter on a SurfaceView: a plane the player drags fires missiles on a timer at
 * meteors that enter from above or beside the screen, and a periodic comet restores a life and
 * health when shot. GameLogic owns all game state (positions, score, lives, health, entity lists
 * and bitmaps), and the inner DrawThread reads and changes that state each frame. The frame loop,
 * touch handling and update methods all synchronize on the surface holder. Each frame runs the
 * spawn timers, then update (collisions, movement, spawning), then draw, in that order. The
 * surface callbacks start and stop the thread, and game-over or pause events reach the UI as a
 * Bundle message sent through the Handler.
 */
package com.jalvorio.meteorblaster;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

/**
 * DrawThread reads and writes the fields below directly; the frame loop and touch handling hold
 * the holder lock while doing so.
 */
public class GameLogic extends SurfaceView implements SurfaceHolder.Callback {
    private Bitmap meteorBmp, planeBmp, pauseBmp;
    private Bitmap meteorBlastBmp, planeBlastBmp, planeLifeBmp;
    private Bitmap missileBmp, backgroundBmp, cometBmp, cometBlastBmp;

    private int score;
    private int lives;
    private int health;
    private int highScore;

    private ArrayList<Meteor> meteors;
    private ArrayList<Blast> blasts;
    private ArrayList<Missile> missiles;
    /**
     * Each count mirrors the size of its list: every add and remove in this class adjusts both,
     * and newBlast, newMissile and newMeteor index the just-added element by the count before
     * incrementing it.
     */
    private int missileCount = 0, meteorCount = 0, blastCount = 0;
    private float planeX, planeY;
    /*cometYchange is fixed, only cometXchange is varied to give a diagonal look.
    */
    private float cometX, cometXchange, cometY, cometYchange;
    private float planeBlastX, planeBlastY;
    /**
     * Each effect flag shows its blast bitmap for exactly one drawn frame, because draw clears it
     * right after painting.
     */
    boolean cometBlastEffect, planeBlastEffect;
    /**
     * Toggled by draw during the post-crash freeze so the plane appears on alternate frames.
     */
    boolean flicker = true;
    boolean gameOver = false;
    boolean pauseMenu = false;
    boolean isPlaying;
    /**
     * Set for 2000 ms after a life is lost, measured from flickerStartTime; while it is set,
     * update moves and spawns nothing.
     */
    boolean flickerEffect;
    /**
     * True while a comet is active; it is cleared when the comet falls past the bottom edge or is
     * shot.
     */
    private boolean bringComet;

    private SurfaceHolder holder;
    private DrawThread thread;
    private Handler mHandler;
    private Context context;
    long flickerStartTime = 0;
    private Rect dstRect;
    private Point screenSize;
    private Paint scorePaint, healthPaint;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    boolean sound;
    SoundPool sounds;
    /**
     * These are static, so each new GameLogic overwrites them with the ids from its own pool.
     */
    public static int meteorBlast, starBlast, planeCrash;//sound ids from the sound pool

    /**
     * Order matters: screenSize and the three lists must exist before newMeteor and newPlane run,
     * since both read the screen size and newMeteor appends to meteors. The thread is only created
     * here; surfaceCreated starts it once a surface exists.
     */
    public GameLogic(Context context, Handler handler) {
        super(context);
        holder = getHolder();
        holder.addCallback(this);
        mHandler = handler;
        meteorBmp = BitmapFactory.decodeResource(getResources(), R.drawable.meteor);
        meteorBlastBmp = BitmapFactory.decodeResource(getResources(), R.drawable.meteor_blast);
        // Scales the blast image so that its longer side is 120 px; see getResizedBitmap.
        meteorBlastBmp = getResizedBitmap(meteorBlastBmp, 120);
        planeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.plane);
        planeBlastBmp = BitmapFactory.decodeResource(getResources(), R.drawable.plane_blast);
        planeLifeBmp = BitmapFactory.decodeResource(getResources(), R.drawable.plane_life);
        backgroundBmp = BitmapFactory.decodeResource(getResources(), R.drawable.space);
        missileBmp = BitmapFactory.decodeResource(getResources(), R.drawable.rocket);
        pauseBmp = BitmapFactory.decodeResource(getResources(), R.drawable.pause);
        cometBmp = BitmapFactory.decodeResource(getResources(), R.drawable.comet);
        cometBlastBmp = BitmapFactory.decodeResource(getResources(), R.drawable.comet_blast);
        dstRect = new Rect();
        bringComet = false;

        Log.d("Positions", planeBmp.getWidth() + " " + planeBmp.getHeight());

        thread = new DrawThread(holder, context, mHandler);
        prefs = context.getSharedPreferences("com.jalvorio.meteorblaster", Context.MODE_PRIVATE);

        // Sound defaults to on and the high score to 0 when nothing has been saved yet.
        sound = prefs.getBoolean("sound", true);
        highScore = prefs.getInt("highScore", 0);
        lives = 3;
        score = 0;
        health = 100;

        //initialize the sound pool
        //explosion, plane crash and star explosion sounds
        sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Up to 10 sounds may play at once on the music stream; play takes the ids that load
        // returns here.
        meteorBlast = sounds.load(context, R.raw.explosion, 1);
        planeCrash = sounds.load(context, R.raw.plane_crash, 1);
        starBlast = sounds.load(context, R.raw.star_explosion, 1);

        // density turns the text sizes below into pixels, e.g. 40 * 2.0 = 80 px on a density-2
        // screen.
        float scale = context.getResources().getDisplayMetrics().density;

        scorePaint = new Paint();
        scorePaint.setAntiAlias(true);
        scorePaint.setColor(Color.WHITE);
        scorePaint.setTextAlign(Paint.Align.CENTER);
        scorePaint.setTextSize(40 * scale);

        healthPaint = new Paint();
        healthPaint.setAntiAlias(true);
        healthPaint.setColor(Color.WHITE);
        healthPaint.setTextAlign(Paint.Align.CENTER);
        healthPaint.setTextSize(30 * scale);
        // Every position computed later is relative to this display size, in pixels.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            screenSize = new Point();
            display.getSize(screenSize);
        }
        meteors = new ArrayList<>(40);
        missiles = new ArrayList<>(40);
        blasts = new ArrayList<>(40);


        setFocusable(true);
        // A round starts with three meteors and the plane centred near the bottom.
        newMeteor();
        newMeteor();
        newMeteor();
        newPlane();
    }

    /**
     * Keeps the aspect ratio and makes the longer side equal maxSize: a 300x200 image has ratio
     * 1.5 and becomes 120x80, a 200x300 image becomes 80x120, and a square one takes the else
     * branch and becomes 120x120.
     */
    private Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();
        float bitmapRatio = (float) width / height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Queues a meteor-blast image at the given top-left corner; draw shows every queued blast once
     * and then empties the list.
     */
    private void newBlast(float x, float y) {
        blasts.add(new Blast());
        blasts.get(blastCount).posX = x;
        blasts.get(blastCount).posY = y;
        blastCount++;
    }

    private void newMissile() {
        missiles.add(new Missile());
        // The missile's left edge sits 0.38 plane widths in from the plane's left edge, and its
        // top is at the plane's top.
        missiles.get(missileCount).posX = (float) (planeX + 0.38 * planeBmp.getWidth());
        missiles.get(missileCount).posY = planeY;
        missileCount++;
    }

    private void newPlane() {
        // Integer division centres the plane horizontally; with a width of 1080 and a 200 px
        // plane, x is 440.
        planeX = screenSize.x / 2 - planeBmp.getWidth() / 2;    //center at x-axis
        planeY = (float) (screenSize.y * 0.7);                        //show at bottom 30% of screen
    }

    /**
     * Places a comet using the same scheme as newMeteor, but with a fixed speed of 8 and spawn
     * bands a fifth of the screen wide. Direction 0 drops straight down from y -200, -1 moves
     * down-right at 45 degrees and 1 moves down-left.
     */
    private void newComet() {
        int direction;
        Random r = new Random();
        direction = r.nextInt(3) - 1;
        cometYchange = 8;
        switch (direction) {
            case 0:
                cometX = (r.nextFloat()) * ((screenSize.x - meteorBmp.getWidth() * 2)) + meteorBmp.getWidth();
                cometY = -200;
                cometXchange = 0;
                break;

            case -1:
                // y falls in [-h/5, h/5). At or below the top edge the comet starts up to a fifth
                // of the width left of the screen; above it, the comet starts over the left fifth,
                // so either way it enters from the upper left.
                cometY = (r.nextFloat()) * ((screenSize.y / 5) - (-screenSize.y / 5)) + (-screenSize.y / 5);
                if (cometY >= 0) {
                    cometX = (r.nextFloat()) * (screenSize.x / 5) - (screenSize.x / 5);
                } else cometX = (r.nextFloat()) * ((screenSize.x / 5));
                cometXchange = cometYchange;
                break;

            case 1:
                // Mirror of the -1 case for the right side, except that the off-screen start lies
                // up to 0.3 widths past the right edge and the above-screen start lies between
                // half and three quarters of the width.
                cometY = (r.nextFloat()) * ((screenSize.y / 5) - (-screenSize.y / 5)) + (-screenSize.y / 5);
                if (cometY >= 0) {
                    cometX = (float) ((r.nextFloat() * (0.3 * screenSize.x)) + screenSize.x);
                } else {
                    cometX = (float) (((r.nextFloat()) * (screenSize.x / 4)) + (0.5 * screenSize.x));
                }
                cometXchange = -cometYchange;
                break;
        }
    }

    /**
     * Appends one meteor with a random speed and entry point, starting at or beyond the top or a
     * side edge and always moving down.
     */
    private void newMeteor() {
        int direction;
        float x, y;
        float xChange;
        Random r = new Random();
        direction = r.nextInt(3) - 1;
        //-1 -> right
        // 0 -> straight
        // 1 -> left
        meteors.add(new Meteor());
        // Vertical speed grows with score and is capped at 16 px per frame; with a score of 35,
        // integer division adds 3, giving 11 to just under 15.
        meteors.get(meteorCount).YChange = 8 + 4 * r.nextFloat() + (score / 10);
        if (meteors.get(meteorCount).YChange > 16) {
            meteors.get(meteorCount).YChange = 16;
        }
        //if direction = 1 or -1, then xDirection = YDirection
        //else if direction = 0, then xDirection = 0

        switch (direction) {
            case 0:
                // A straight drop keeps x one meteor width clear of both side edges; with a width
                // of 1080 and a 100 px meteor, x is in [100, 980).
                x = (r.nextFloat()) * ((screenSize.x - meteorBmp.getWidth() * 2)) + meteorBmp.getWidth();
                y = -200;
                xChange = 0;
                break;

            case -1:
                // y falls in [-h/4, h/4). If it is on screen, the meteor starts up to a quarter
                // width left of the left edge; otherwise it starts above the left quarter. Equal X
                // and Y speeds send it down-right at 45 degrees.
                y = (r.nextFloat()) * ((screenSize.y / 4) - (-screenSize.y / 4)) + (-screenSize.y / 4);
                if (y >= 0) {
                    x = (r.nextFloat()) * (screenSize.x / 4) - (screenSize.x / 4);
                } else x = (r.nextFloat()) * ((screenSize.x / 4));
                xChange = meteors.get(meteorCount).YChange;
                break;

            case 1:
                // Uses the same y band as the -1 case, written as one range. On-screen starts lie
                // up to half a width past the right edge, above-screen starts sit above the right
                // quarter, and the meteor moves down-left.
                y = (r.nextFloat()) * (screenSize.y / 2) - (screenSize.y / 4);
                if (y >= 0) {
                    x = (float) ((r.nextFloat() * (0.5 * screenSize.x)) + screenSize.x);
                } else {
                    x = (float) (((r.nextFloat()) * (screenSize.x / 4)) + (0.75 * screenSize.x));
                }
                xChange = -meteors.get(meteorCount).YChange;
                break;

            default:
                x = 0;
                y = 0;
                xChange = 0;

        }

        meteors.get(meteorCount).posX = x;
        meteors.get(meteorCount).posY = y;
        meteors.get(meteorCount).XChange = xChange;
        meteorCount++;
    }

    public DrawThread getThread() {
        return thread;
    }

    /**
     * A Thread can be started only once, so a surface recreated after the loop has ended needs a
     * fresh DrawThread.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        thread.setRunning(true);
        //in case of first launch, state = NEW, else TERMINATED
        if (thread.getState() == Thread.State.NEW) {
            Log.d("Positions", "surfaceCreated() = NEW");
            thread.start();
        } else if (thread.getState() == Thread.State.TERMINATED) {
            Log.d("Positions", "surfaceCreated() = TERMINATED");
            // A recreated surface puts the game into the paused state.
            pauseMenu = true;
            thread = new DrawThread(this.holder, context, mHandler);
            setFocusable(true);
            thread.start();
            // Clears isPlaying, which ends the frame loop, and paints one frame from here so the
            // surface shows the current game state rather than staying blank.
            if (pauseMenu || gameOver) {
                isPlaying = false;
                Canvas canvas = this.holder.lockCanvas(null);
                if (canvas != null) {
                    thread.draw(canvas);
                }

                this.holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format,
                               int width, int height) {
        Log.d("Positions", "surfaceChanged()");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("Positions", "surfaceDestroyed()");
        // The thread finishes its current frame and ends, and surfaceCreated later finds it
        // TERMINATED.
        thread.setRunning(false);
    }

    /**
     * Touches arrive on the UI thread and are handled under the same holder lock as the frame
     * loop.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return thread.doTouchEvent(event);
    }

    /**
     * Sends score, highScore and the event type ("gameOver" or "gamePause" in this class) to the
     * Handler given at construction, so the receiver handles it on its own looper rather than on
     * the game thread.
     */
    private void showDialog(String op) {
        Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("score", score);
        bundle.putInt("highScore", highScore);
        bundle.putString("type", op);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * Starts a replacement loop; the DrawThread constructor sets isPlaying to true, which lets the
     * new run loop enter its while.
     */
    public void newThread() {
        thread = new DrawThread(holder, context, mHandler);
        thread.start();
    }

    /**
     * Holds the frame loop and the per-frame logic. Apart from spawn intervals and flags, it works
     * directly on GameLogic's fields.
     */
    class DrawThread extends Thread {
        boolean fireMeteor;
        /**
         * Target milliseconds per frame, about 60 frames per second.
         */
        private static final int FRAME_RATE = 16;
        private final static int MAX_FPS = 60;
        private final static int MAX_FRAME_SKIPS = 5;

        /**
         * Milliseconds between automatic missiles and between new meteors; both shrink as the
         * score grows (see run).
         */
        private int missileFireRate = 450;
        private int meteorGenerationRate = 1000;
        boolean fireMissile = false;
        private Paint screenPaint;

        /**
         * Assigns the outer holder field and sets isPlaying, so constructing a thread also marks
         * the game as running.
         */
        public DrawThread(SurfaceHolder surfaceHolder, Context c, Handler handler) {
            holder = surfaceHolder;
            isPlaying = true;

            screenPaint = new Paint();
            screenPaint.setStyle(Paint.Style.FILL);
            screenPaint.setColor(Color.GRAY);
        }

        @Override
        public void run() {
            // The spawn timers and lastCometScore are locals, so they restart with each new
            // DrawThread.
            long lastMissileTime = System.currentTimeMillis(), missileTmpTime;
            long lastMeteorTime = System.currentTimeMillis(), meteorTmpTime;
            int lastCometScore = 0;


            while (isPlaying) {
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    // This is the same lock used by doTouchEvent and the update methods, so the
                    // plane cannot move halfway through a frame's collision checks.
                    synchronized (holder) {
                        long startTime = System.currentTimeMillis();
                        missileTmpTime = System.currentTimeMillis();
                        meteorTmpTime = System.currentTimeMillis();

                        // Once the score reaches 20, the interval drops by (score / 20) * 5 ms on
                        // every frame, not just once, until it falls below 310; at a score of 45
                        // it loses 10 ms per frame. The meteor interval follows the same rule
                        // until it falls below 550.
                        if (missileFireRate >= 310) {
                            missileFireRate -= (score / 20) * 5;
                        }

                        if (meteorGenerationRate >= 550) {
                            meteorGenerationRate -= (score / 20) * 5;
                        }

                        // The flags are raised here but consumed by updateMissiles and
                        // updateMeteor, which spawn after moving the existing objects.
                        if ((missileTmpTime - lastMissileTime) >= missileFireRate) {
                            fireMissile = true;
                            lastMissileTime = missileTmpTime;
                        }

                        if ((meteorTmpTime - lastMeteorTime) >= meteorGenerationRate) {
                            fireMeteor = true;
                            lastMeteorTime = meteorTmpTime;
                        }

                        // Ends the post-crash freeze two seconds after it began.
                        if (System.currentTimeMillis() - flickerStartTime >= 2000) {
                            flickerEffect = false;
                        }

                        //spawn comet in the sky after every 50 points.
                        if (score % 50 == 0 && score >= 50 && !bringComet && score != lastCometScore) {
                            // lastCometScore stops a second comet at the same score, e.g. after
                            // one leaves the screen while the score is still 50; the next comet
                            // then waits for 100.
                            bringComet = true;
                            lastCometScore = score;
                            newComet();
                        }

                        // Update runs before draw, so each frame shows positions after this tick's
                        // collisions and movement.
                        update();
                        draw(canvas);

                        long frameTime = (System.currentTimeMillis() - startTime);
                        // This is the time left in the 16 ms budget; a 10 ms frame sleeps 6 ms.
                        int sleepTime = (int) (FRAME_RATE - frameTime);
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }

                        int skips = 0;
                        // When a frame runs over, up to five extra updates run without drawing to
                        // catch up. A 40 ms frame gives sleepTime -24, so two updates run (at -24,
                        // then -8) before the value turns positive.
                        while ((sleepTime < 0) && (skips < MAX_FRAME_SKIPS)) {
                            if (!isPlaying) {
                                break;
                            }

                            Log.e("lagging", "reduce fps");
                            update();
                            sleepTime += FRAME_RATE;
                            skips++;
                        }
                    }
                } catch (InterruptedException e) {
                } finally {
                    // Unlocking in finally posts the frame even when sleep is interrupted, so the
                    // surface does not stay locked.
                    if (canvas != null) {
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }

        //Update the game's state
        private void update() {
            // While flickerEffect is set nothing moves or spawns, since spawning happens inside
            // updateMeteor and updateMissiles. A pending fire flag stays set and spawns on the
            // first frame after the freeze.
            if (!flickerEffect) {
                updateMeteor();
                updateMissiles();
                if (bringComet)
                    updateComet();
            }
        }

        /**
         * Only the vertical position ends a comet, once its top edge passes the bottom of the
         * screen; a comet leaving sideways stays active until then.
         */
        private void updateComet() {
            synchronized (holder) {
                cometX = cometX + cometXchange;
                cometY = cometY + cometYchange;
                if (cometY > screenSize.y) {
                    bringComet = false;
                }
            }
        }

        /**
         * Runs collisions for every meteor, then moves them, then adds a meteor if the timer
         * fired; both loops stop as soon as gameOver is set.
         */
        private void updateMeteor() {
            synchronized (holder) {
                // collisionDetectionPlane may remove meteor i. The meteor that then shifts into
                // index i is skipped until the next frame. The pass stops once a crash ends the game.
                for (int i = 0; i < meteorCount && !gameOver; ++i) {
                    collisionDetectionMeteors(i);
                    collisionDetectionPlane(i);
                }

                int i = 0;
                while (i < meteorCount && !gameOver) {
                    // Bounces meteors off the side walls: one moving right reverses once its right
                    // edge reaches the screen width, and one moving left reverses once its left
                    // edge reaches 0. Meteors still entering from beside the screen are moving
                    // toward it, so they are not turned back.
                    if (meteors.get(i).XChange >= 0) {
                        if (meteors.get(i).posX + meteorBmp.getWidth() >= screenSize.x) {
                            meteors.get(i).XChange *= -1;
                        }
                    } else if (meteors.get(i).posX <= 0)
                        meteors.get(i).XChange *= -1;

                    meteors.get(i).posX += meteors.get(i).XChange;
                    meteors.get(i).posY += meteors.get(i).YChange;

                    // A meteor that passes the bottom costs health. Because health is an int, a
                    // speed of 12 gives 100 - 4 = 96, and a speed of 13 gives 100 - 4.33,
                    // truncated to 95.
                    if (meteors.get(i).posY > screenSize.y) {
                        health -= meteors.get(i).YChange / 3;
                        if (health <= 0) {
                            health = 0;
                            if (sound && sounds != null) {
                                sounds.play(planeCrash, 1, 1, 1, 0, 1);
                            }
                            gameOver = true;
                            isPlaying = false;
                            showDialog("gameOver");
                        }
                        // Removing shifts later meteors down one index, so i is not advanced.
                        meteors.remove(i);
                        meteorCount--;
                        continue;
                    }
                    i++;
                }

                // The new meteor is added after movement, so it is drawn at its spawn point this
                // frame.
                if (fireMeteor) {
                    newMeteor();
                    fireMeteor = false;
                }
            }
        }

        /**
         * Tests meteor i against the plane in two stages: first the corner test in
         * isMeteorInsidePlaneBoundingBox, then a finer test chosen by the meteor's horizontal
         * direction.
         */
        private void collisionDetectionPlane(int i) {
            boolean collide = false;
            if (isMeteorInsidePlaneBoundingBox(i)) {
                // Diagonal meteors ignore a 50 px margin on the plane's near side and top. A
                // meteor moving right must reach past planeX + 50 with its right edge, one moving
                // left must reach left of the plane's right edge minus 50, and in both cases its
                // bottom must be below planeY + 50.
                if (meteors.get(i).XChange > 0) {
                    if ((meteors.get(i).posX + meteorBmp.getWidth() >= (planeX + 50)) && (meteors.get(i).posY + meteorBmp.getHeight() >= (planeY + 50)))
                        collide = true;
                } else if (meteors.get(i).XChange < 0) {
                    if (meteors.get(i).posX <= (planeX + planeBmp.getWidth() - 50) && (meteors.get(i).posY + meteorBmp.getHeight() >= (planeY + 50)))
                        collide = true;
                }
                //for straight collision, compare with the half of the bitmap's length centered at posX + bmpWidth/2
                //1st find out if X which is in range of bmpWidth/2, is between the XPos to XPos+bmpWidth range of airplane.
                //else find out if point is in between 33-66% of the airplane XPos to XPos+bmpWidth range.
                else {
                    float meteorCentreX = meteors.get(i).posX + (meteorBmp.getWidth() / 2);
                    float meteorBottomY = meteors.get(i).posY + meteorBmp.getHeight();
                    // The outer bands (the left third, and from 0.7 of the width to the right
                    // edge) need the meteor's bottom at least 42 px below the plane's top; the
                    // middle band (one third to 0.66) counts from the plane's top itself.
                    if ((meteorCentreX >= planeX) && (meteorCentreX <= planeX + (planeBmp.getWidth() / 3)) && (meteorBottomY >= planeY + 42) && meteorBottomY <= planeY + planeBmp.getHeight()) {
                        collide = true;
                    }
                    if (meteorCentreX >= planeX + (planeBmp.getWidth() / 3) && meteorCentreX <= planeX + (planeBmp.getWidth() * 0.66) && meteorBottomY >= planeY && meteorBottomY <= planeY + planeBmp.getHeight()) {
                        collide = true;
                    }
                    if (meteorCentreX >= planeX + (planeBmp.getWidth() * 0.7) && meteorCentreX <= planeX + planeBmp.getWidth() && meteorBottomY >= planeY + 42 && meteorBottomY <= planeY + planeBmp.getHeight()) {
                        collide = true;
                    }
                }
            }


            if (collide) {
                // A hit costs one life, removes the meteor and halves health by integer division,
                // so 75 becomes 37; health of 1 or less drops to 0.
                lives--;
                meteors.remove(i);
                meteorCount--;
                if (sound && sounds != null) {
                    sounds.play(planeCrash, 1, 1, 1, 0, 1);
                }
                if (health <= 1) {
                    health = 0;
                } else {
                    health = health / 2;
                }
                // The blast is pinned to where the plane was hit, since newPlane may move the
                // plane before the next draw.
                planeBlastEffect = true;
                planeBlastX = planeX;
                planeBlastY = planeY;
                // On the last life, the sound setting is saved and the loop is told to stop; after
                // a 500 ms pause, the game-over message goes to the handler.
                if (lives <= 0) {
                    health = 0;
                    gameOver = true;
                    isPlaying = false;
                    editor = prefs.edit();
                    editor.putBoolean("sound", sound);//save the sound state as user preference
                    editor.apply();

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    showDialog("gameOver");
                } else {
                    // Otherwise, the two-second freeze starts and the plane is recentred.
                    flickerEffect = true;
                    flickerStartTime = System.currentTimeMillis();
                    newPlane();
                }
            }
        }

        /**
         * && binds tighter than ||, so this is two tests: the meteor's top-left corner lies inside
         * the plane's rectangle, or its bottom-right corner does.
         */
        private boolean isMeteorInsidePlaneBoundingBox(int i) {
            if (meteors.get(i).posX >= planeX && meteors.get(i).posX <= planeX + planeBmp.getWidth() && meteors.get(i).posY >= planeY && meteors.get(i).posY <= planeY + planeBmp.getHeight() || meteors.get(i).posX + meteorBmp.getWidth() >= planeX && meteors.get(i).posX + meteorBmp.getWidth() <= planeX + planeBmp.getWidth() && meteors.get(i).posY + meteorBmp.getHeight() >= planeY && meteors.get(i).posY + meteorBmp.getHeight() <= planeY + planeBmp.getHeight()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Resolves hits first, then moves the surviving missiles up, then adds a missile if the
         * timer fired. Each missile is tested at its tip, the horizontal centre of its top edge.
         */
        private void updateMissiles() {
            synchronized (holder) {
                int i = 0;
                while (i < missileCount) {
                    // Meteors are checked before the comet, so a missile touching both destroys
                    // only meteors.
                    if (collisionDetectionMeteorNMissile((float) (missiles.get(i).posX + 0.5 * missileBmp.getWidth()), missiles.get(i).posY)) {
                        missiles.remove(i);
                        missileCount--;
                    }//if meteor is hit, remove the rocket.
                    else if (bringComet && collisionDetectionCometNMissile((float) (missiles.get(i).posX + 0.5 * missileBmp.getWidth()), missiles.get(i).posY)) {
                        if (sound && sounds != null) {
                            sounds.play(starBlast, 1, 1, 1, 0, 1);
                        }
                        cometBlastEffect = true;
                        missiles.remove(i);
                        missileCount--;
                        bringComet = false;
                        // Shooting the comet adds a life (up to 5) and 25 health (up to 100), so
                        // 90 becomes 100. cometX and cometY are left unchanged so draw can place
                        // the blast where the comet was.
                        lives++;
                        if ((health = (health + 25)) > 100) {
                            health = 100;
                        }
                        if (lives >= 5)
                            lives = 5;
                    } else {
                        i++;
                    }
                }

                //move the missiles up and remove those that left the screen
                i = 0;
                while (i < missileCount) {
                    missiles.get(i).posY -= missiles.get(i).speed;
                    // A missile is removed once its top edge passes above the screen.
                    if (missiles.get(i).posY < 0.0f) {
                        missiles.remove(i);
                        missileCount--;
                        continue;
                    }
                    i++;
                }
                // The new missile is added after movement, so it first appears at the plane's top.
                if (fireMissile) {
                    newMissile();
                    fireMissile = false;
                }
            }
        }

        //check collision of comet with missiles.
        private boolean collisionDetectionCometNMissile(float x, float y) {
            // This is an inclusive point-in-rectangle test on the comet bitmap's bounds.
            return (x >= cometX && x <= cometX + cometBmp.getWidth()) && (y >= cometY && y <= cometY + cometBmp.getHeight());
        }

        //collision detection between meteors and missiles
        private boolean collisionDetectionMeteorNMissile(float x, float y) {
            boolean collide = false;
            int i = 0;
            // Every meteor containing the point is destroyed, so one missile can take out
            // overlapping meteors and score once for each; removal shifts the list, so i is not
            // advanced after a hit.
            while (i < meteorCount) {
                float meteorX = meteors.get(i).posX;
                float meteorY = meteors.get(i).posY;

                if ((x >= meteorX && x <= meteorX + meteorBmp.getWidth()) && (y >= meteorY && y <= meteorY + meteorBmp.getHeight())) {
                    newBlast(meteors.get(i).posX, meteors.get(i).posY);
                    meteors.remove(i);
                    meteorCount--;
                    score++;
                    // The && short-circuits, so health rises by 10 only when the new score is a
                    // multiple of 5; a score of 10 with health 95 gives 105, which is capped to
                    // 100.
                    if (score % 5 == 0 && (health = (health + 10)) > 100)
                        health = 100;   // Get health for every 5 destroyed meteors.
                    if (sound && sounds != null) {
                        sounds.play(meteorBlast, 1, 1, 1, 0, 1);
                    }
                    collide = true;
                    continue;
                }
                i++;
            }
            return collide;
        }

        /**
         * Steers meteor i away from any meteor whose centre is close to its own. Only meteor i
         * changes here; the other one is adjusted when the loop in updateMeteor reaches it.
         */
        private void collisionDetectionMeteors(int i) {
            boolean isLeft = false, isRight = false;
            //get the center of the bitmap of 1st meteor
            float meteor1X = (float) (meteors.get(i).posX + 0.5 * meteorBmp.getWidth());
            float meteor1Y = (float) (meteors.get(i).posY + 0.5 * meteorBmp.getHeight());
            float meteor2X, meteor2Y;
            for (int j = 0; j < meteorCount; ++j) {
                if (j != i) {
                    meteor2X = (float) (meteors.get(j).posX + 0.5 * meteorBmp.getWidth());
                    meteor2Y = (float) (meteors.get(j).posY + 0.5 * meteorBmp.getHeight());
                    // Close means the squared centre distance is at most width * height. With
                    // 100x100 meteors whose centres are 60 px apart horizontally and 70
                    // vertically, 3600 + 4900 = 8500, which is within 10000.
                    if ((meteor1X - meteor2X) * (meteor1X - meteor2X) + (meteor1Y - meteor2Y) * (meteor1Y - meteor2Y) <= meteorBmp.getWidth() * meteorBmp.getHeight()) {
                        // isLeft means a neighbour lies left of meteor i; isRight means one lies
                        // to the right or at the same x.
                        if (meteor1X > meteor2X)
                            isLeft = true;
                        else isRight = true;
                    }
                }
            }
            // A neighbour on the right takes priority: a straight meteor starts moving left at its
            // fall speed, and a diagonal one reverses. A neighbour only on the left triggers the
            // mirror case.
            if (isRight) {
                if (meteors.get(i).XChange == 0)
                    meteors.get(i).XChange = -meteors.get(i).YChange;    // lob towards left
                else meteors.get(i).XChange *= -1;                      //change diverging direction
            } else if (isLeft) {
                if (meteors.get(i).XChange == 0)
                    meteors.get(i).XChange = meteors.get(i).YChange;       //lob towards right
                else meteors.get(i).XChange *= -1;
            }
        }

        //Draws the screen and all the game elements
        protected void draw(Canvas canvas) {
            // Paint order sets the layering: background, text, missiles, life icons, plane, plane
            // blast, comet, meteors and blasts, with the pause button last on top. draw also runs
            // outside the loop from surfaceCreated, so it checks for a null canvas.
            if (canvas != null) {
                // Stretches the background over the whole drawable area.
                canvas.getClipBounds(dstRect);
                canvas.drawBitmap(backgroundBmp, null, dstRect, null);
                canvas.drawText("Health : " + health, screenSize.x / 2, screenSize.y / 11, healthPaint);
                canvas.drawText(String.valueOf(score), screenSize.x / 2, screenSize.y / 2, scorePaint);
                for (int i = 0; i < missileCount; ++i) {
                    canvas.drawBitmap(missileBmp, missiles.get(i).posX, missiles.get(i).posY, null);
                }
                // One icon is drawn per life, starting at x 50 and spaced by the icon width plus
                // 10 px; 40 px icons land at x 50, 100 and 150.
                int posX = 50;
                int j = 1;
                while (j <= lives) {
                    canvas.drawBitmap(planeLifeBmp, posX, 50, null);
                    posX += planeLifeBmp.getWidth() + 10;
                    j++;
                }
                if (!gameOver) {
                    if (flickerEffect) {
                        canvas.drawText(lives > 1 ? lives + " more lives to go!!" : "1 more life to go!!", screenSize.x / 2, (screenSize.y / 3), healthPaint);
                        // Toggling on every drawn frame shows the plane on alternate frames during
                        // the freeze.
                        if (flicker) {
                            canvas.drawBitmap(planeBmp, planeX, planeY, null);
                            flicker = false;
                        } else flicker = true;
                    } else canvas.drawBitmap(planeBmp, planeX, planeY, null);
                }
                if (planeBlastEffect) {
                    canvas.drawBitmap(planeBlastBmp, planeBlastX, planeBlastY, null);
                    planeBlastEffect = false;
                }
                if (bringComet) {
                    canvas.drawBitmap(cometBmp, cometX, cometY, null);
                }
                if (cometBlastEffect) {
                    canvas.drawBitmap(cometBlastBmp, cometX, cometY, null);
                    cometBlastEffect = false;
                }
                for (int i = 0; i < meteorCount; ++i) {
                    canvas.drawBitmap(meteorBmp, meteors.get(i).posX, meteors.get(i).posY, null);
                }
                for (int i = 0; i < blastCount; ++i) {
                    canvas.drawBitmap(meteorBlastBmp, blasts.get(i).posX, blasts.get(i).posY, null);
                }
                // Blasts last one frame, because the queue is emptied after each draw.
                blasts.clear();
                blastCount = 0;
                // The pause icon sits 1.5 widths from the right edge and half its height from the
                // top; pauseBoundingBox must match this.
                canvas.drawBitmap(pauseBmp, (float) (screenSize.x - (1.5 * pauseBmp.getWidth())), (float) (0.5 * pauseBmp.getHeight()), null);
            }
        }

        public boolean getRunning() {
            return isPlaying;
        }

        /**
         * Clearing the flag ends run after its current iteration; the outer class uses the same
         * field.
         */
        public void setRunning(boolean b) {
            isPlaying = b;
        }

        /**
         * Touches in the lower band (from 40% of the height down to one plane height above the
         * bottom) move the plane if they land near it. Touches elsewhere open the pause dialog
         * when they hit the pause icon and the menu is not already shown; otherwise they only
         * slide the plane horizontally. Returning true lets the view keep receiving the rest of
         * the gesture.
         */
        boolean doTouchEvent(MotionEvent event) {
            synchronized (holder) {
                //if you touch the area around the airplane & drag, then plane will follow your touch.
                if (event.getY() >= 0.4 * screenSize.y && event.getY() <= screenSize.y - planeBmp.getHeight()) {
                    if (planeBoundingBox(event.getX(), event.getY())) {
                        // The plane's left edge jumps to the touch point. The x update is skipped
                        // when it would push the plane past the right edge, and y is already
                        // bounded by the band check.
                        if (event.getX() <= screenSize.x - planeBmp.getWidth()) {
                            planeX = event.getX();
                        }
                        planeY = event.getY();
                    }
                }//pause button click
                else if (!pauseMenu && pauseBoundingBox(event.getX(), event.getY())) {
                    // Stops the loop and reports the pause; while pauseMenu stays set, further
                    // taps on the icon send no new message.
                    isPlaying = false;
                    pauseMenu = true;
                    showDialog("gamePause");
                }
                //otherwise the plane only follows the touch horizontally.
                else {
                    if (event.getX() <= screenSize.x - planeBmp.getWidth()) {
                        planeX = event.getX();
                    }
                }
                invalidate();
            }
            return true;
        }

        /**
         * Accepts touches within one plane size of the plane's top-left corner in each direction,
         * a box twice the plane's size. A 200x150 plane at (440, 1300) accepts x from 240 to 640
         * and y from 1150 to 1450.
         */
        private boolean planeBoundingBox(float x, float y) {
            return (x >= planeX - planeBmp.getWidth() && x <= planeX + planeBmp.getWidth()) && (y >= planeY - planeBmp.getHeight() && y <= planeY + planeBmp.getHeight());
        }

        private boolean pauseBoundingBox(float x, float y) {
            // This matches where draw places the pause bitmap: one width wide from 1.5 widths left
            // of the right edge, and from 0.5 to 1.5 of its height.
            return (x >= (screenSize.x - (1.5 * pauseBmp.getWidth())) && x <= (screenSize.x - (1.5 * pauseBmp.getWidth()) + pauseBmp.getWidth())) &&
                    (y >= 0.5 * pauseBmp.getHeight() && y <= (1.5 * pauseBmp.getHeight()));
        }
    }
}
