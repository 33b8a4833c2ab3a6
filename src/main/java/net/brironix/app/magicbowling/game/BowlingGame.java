package net.brironix.app.magicbowling.game;

import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import net.brironix.app.magicbowling.game.model.BallModel;
import net.brironix.app.magicbowling.game.model.PinModel;
import net.brironix.app.magicbowling.game.render.mesh.Model;
import net.brironix.app.magicbowling.game.render.mesh.ModelLoader;
import net.brironix.app.magicbowling.widget.RollIndicator;

/**
 * Game logic
 */
public class BowlingGame implements TouchHandler {

    /**
     * Log tag for the exception that showMenu catches and logs.
     */
    private static final String TAG = BowlingGame.class.getSimpleName();

    /** Button id used by the pause menu buttons */
    private static final int STATE_MENU = -999;
    /** Waiting for the throw */
    private static final int STATE_READY = 0;
    /** The ball is rolling */
    private static final int STATE_THROW = 1;
    /** Strike or spare message */
    private static final int STATE_SCORE_MIDFRAME = 3;
    /** Score at the end of a frame */
    private static final int STATE_SCORE = 4;
    /** Total score */
    private static final int STATE_TOTALS = 5;
    /**
     * While state holds this value, update skips all game logic and sends taps to the menu
     * buttons, draw shows the menu panel, and the back key leaves straight to view state 1.
     */
    private static final int STATE_ING = 6;
    /** Stage introduction and dialog */
    private static final int STATE_INSTRUCTION = 7;
    /** Switching to the other player */
    private static final int STATE_TURN = 8;
    /**
     * Result screen of a mode 2 match. On entry setState fills resultButtons from the final
     * scores, and update sends taps either to them or, when showExtras is set, to the quit and
     * info buttons.
     */
    private static final int STATE_GAMEOVER = 9;
    /** Help screens before the game */
    private static final int STATE_TITLE = 10;
    /** Ending dialog */
    private static final int STATE_ENDING = 11;
    /** Final screen */
    private static final int STATE_ENDING_ANIMATION = 12;

    /**
     * Float value of pi shared by every angle calculation in this class, including the limits
     * tested against pin tilt and bumper angles.
     */
    private static float PI = 3.1415927F;
    /**
     * Indices into the array returned by ballModel.profile(). Index i selects profile[i * 2], used
     * as a radius, and profile[i * 2 + 1], used as a height, which gives three sensor spheres
     * along a pin's axis for the collision tests.
     */
    private static final int[] PIN_SENSOR_INDICES = {3, 13, 17};
    /**
     * PI / 900, about 0.0035 radians (0.2 degrees). Pin turn speeds below it are snapped to zero,
     * and three or four times it is the turn speed given to struck pins.
     */
    private static final float ANGLE_EPSILON = PI / 90.0F / 10.0F;
    private static int spawnCounter = 0;
    /**
     * Set to the newest instance by the constructor and cleared by release(). getInstance()
     * returns null before the first construction and after release.
     */
    public static BowlingGame sInstance = null;
    /**
     * Row indices into uvRects, in the order the uvRects comment lists them; the constructor uses
     * them to build boardSprite, pinSprite, aimArrowMesh and aimLineMesh.
     */
    private static int boardRectIndex = 0;
    private static int pinRectIndex = 1;
    private static int aimArrowRectIndex = 2;
    private static int aimLineRectIndex = 3;
    /**
     * Per-step damping factors taken as tenth roots, so ten steps multiply a speed by the base
     * value: decayFast is about 0.942 (0.55 after ten steps), decayMid about 0.9938 (0.94) and
     * decaySlow about 0.978 (0.8).
     */
    private static final float decayFast = (float) Math.pow(0.55F, 0.1F);
    private static final float decayMid = (float) Math.pow(0.94F, 0.1F);
    private static final float decaySlow = (float) Math.pow(0.8F, 0.1F);

    /**
     * 0 plays alone with only scoreboardA. 1 plays against the side whose swipes update builds,
     * and that side throws first. 2 does the same but also loads, saves and clears progress
     * through GameDatabase and can move on to the next stage.
     */
    private int gameMode;
    /**
     * Player id of the human; activePlayer is compared with it to choose slot 0 (scoreboardA,
     * rollIndicatorA) over slot 1.
     */
    private int humanPlayer;
    /**
     * Player id of the other side, also passed to the name renderer. setState forces it to 6 for
     * the ending dialog and 5 for the ending animation, and the next-stage button raises it by
     * one.
     */
    private int opponentPlayer;
    /**
     * Created in createAssets. Its mode (0 to 4) selects the lane behaviour inside throwBall, the
     * lighting in draw and whether update steps it on every tick.
     */
    LaneRules laneRules;
    private Sprite menuPanel;
    private ButtonWidget backButton;
    private ButtonWidget nextButton;
    private Mesh scoreFrameMesh;
    /**
     * Index into the ResourceTable story tables. Stages 1 and 4 make throwBall read a curve from
     * the swipe and give the computer's aim a bias.
     */
    private int stage;
    /**
     * Last tap position from onTouch, in the coordinates the button contains() checks take; it is
     * read only while tapPending is set.
     */
    private float touchX;
    private float touchY;
    /**
     * Board of the human (slot 0); scoreboardB belongs to the other side. loadTextures replaces
     * both objects but carries their rolls arrays over.
     */
    ScoreRenderer scoreboardA;
    private ButtonWidget titleBanner;
    /**
     * Speech box for lines the human side says; rollIndicatorB shows the other side's lines.
     * showMessageLine fills them and drawStory animates them.
     */
    private RollIndicator rollIndicatorA;
    private RollIndicator rollIndicatorB;
    private CameraRig cameraRig;
    /**
     * Current STATE_ value. Inside this class it changes only through setState, which also runs
     * the entry step of the new state.
     */
    int state;
    /**
     * GL handle passed to startGame when a result or menu button restarts or advances the match.
     */
    GL10 glContext;
    GameView gameView;
    private ScoreRenderer scoreboardB;
    private Sprite pauseSprite;
    private Sprite titleSprite;
    private Sprite backPanel;
    private Sprite barPanel;
    private SoundManager soundManager;
    private BallModel ballModel;
    private PinModel pinModel;
    /** Pin mesh */
    private Model pinMesh;
    private Model ballMesh;
    /**
     * Positions of the two boards in the two-player layout, set in loadTextures; drawScoreboards
     * raises each y slightly.
     */
    private float[][] scoreLabelPos;
    /**
     * Counts update ticks in SCORE_MIDFRAME and TOTALS. Entry sets it to 1 and it climbs to 6 over
     * five ticks, which draw uses to scale or slide the strike, spare and result images; taps are
     * only acted on once it is past 5.
     */
    private int framesWaited;
    /**
     * How many help screens have been dismissed in STATE_TITLE. Values 0 and 1 select the screen
     * drawn, and above 1 TITLE is passed straight through; it is only ever raised, so the help
     * shows once for each instance.
     */
    private int helpScreen;
    /**
     * Hand hint position between 0 and 1, overshooting by at most one step. update adds
     * handHintStep on each TITLE tick and flips the step's sign past either end, so the hand
     * swings back and forth.
     */
    private float handHint;
    private float handHintStep;
    /**
     * Set to 1 once throwBall accepts a swipe, cleared by resetRack.
     */
    private int shotFlag;
    /** 0 standing, 1 moving, 2 fallen at rest, 3 removed */
    private int[] pinStatus;
    /**
     * Copy of pinStatus taken by resetRack just before re-racking. It lets the score screens and
     * saveProgress still know which pins stood when the last roll ended.
     */
    private int[] pinStatusPrev;
    /**
     * Pin indices grouped by row from the head pin: row 0 is pin 0, row 1 pins 1-2, row 2 pins 3-5
     * and row 3 pins 6-9. resetRack lays the pins out in this order, and every per-pin array uses
     * the same index.
     */
    private final byte[][] pinRows;
    /**
     * Sideways weight of each pin: negative on the left, positive on the right and 0 for pins 0
     * and 4. The computer side sums the weights of the standing pins to bias its aim.
     */
    private final float[] pinFallWeights;
    /** Pins each pin can knock over */
    private final byte[][] pinNeighbors;
    /**
     * Frame after the ball first passes z -35.7189 in the simulation, or 239 when it never gets
     * there. Playback steps one frame per tick up to lastFrameIndex - 1 and then skips ahead.
     */
    private int lastFrameIndex;
    private float minSpeedA;
    private float minSpeedB;
    /**
     * Frame of ballPath and pinTrajectory being shown. resetRack sets it to 0, the slot that holds
     * the rack and the pre-throw ball.
     */
    private int frameIndex;
    /**
     * Frames skipped per tick once playback passes lastFrameIndex - 1. It starts at 9 and drops by
     * one per tick down to 5.
     */
    private int stepSpeed;
    /**
     * Frame at which playback stops and scoring begins; throwBall starts it at 240, meaning no
     * stop found yet. checkBallStopped and lane mode 2 only record a stop while it still holds
     * 240, but the back-wall countdown overwrites it on every frame it counts.
     */
    private int stopFrame;
    /**
     * First simulated frame with pin contact, and first with a gutter or a backward ball, each
     * 99999 when there is none. update plays the matching sound once playback passes that frame
     * and then puts the sentinel back.
     */
    private int firstTouchFrame;
    private int firstGutterFrame;
    /** Per frame and pin: x, y, z, yaw, tilt */
    private float[][][] pinTrajectory;
    /** Per frame: x, y, z, roll, spin angle */
    private float[][] ballPath;
    private boolean ballVisible;
    /**
     * [0] z speed, [1] x speed, [2] y speed, [4] wobble, [5] sideways acceleration from spin
     */
    private float[] ballVelocity;
    /** Per pin: z speed, x speed, y speed, tilt speed, yaw speed */
    private float[][] pinVelocity;
    /**
     * When true, the GAMEOVER screen adds a summary overlay with quit and info buttons, and taps
     * go only to those two.
     */
    private boolean showExtras;
    /**
     * True while the pause menu is open; update then runs no game logic and sends taps to
     * menuButtons instead.
     */
    private boolean menuShown;
    /**
     * Time SCORE_MIDFRAME began; update moves on by itself 1500 ms after it, even without a tap.
     */
    private long startTime;
    /**
     * Player id whose turn it is; activePlayerSlot and currentScoreboard map it to slot 0 or 1.
     */
    private int activePlayer;
    /**
     * Player who made the last throw; STATE_SCORE uses it to decide whether the match has ended.
     */
    private int lastPlayer;
    private boolean animatePinMask;
    private int frameCounter;
    /**
     * Per slot, set once that side finishes its tenth frame; saved as doneA and doneB.
     */
    private boolean[] playerDone;
    /**
     * Result of the last roll: 0 for nothing special, 1 when all ten pins go down from a full
     * rack, 2 when a later roll clears the rack. draw and the sounds follow it.
     */
    private int strikeFlag;
    private float[][] pinScratch;
    private int rackMode;
    /**
     * Seeded with the current time, so throws and pin reactions differ from run to run.
     */
    Random random;
    long lastTime;
    /**
     * Set by onTouch and cleared at the end of every update, so at most one tick sees each tap.
     */
    private boolean tapPending;
    /**
     * Time SCORE or SCORE_MIDFRAME began; drawScoreboards waits 500 ms after it before drawing the
     * two-player boards.
     */
    private long stateStartTime;
    /**
     * Holds the frame number (0 to 9) per slot: it is used as the first index of board.rolls and
     * saved and loaded as frameA and frameB.
     */
    private int[] playerFrame;
    /**
     * Roll within the current frame, per slot: 0 or 1, and 2 only for the bonus roll of frame 9.
     */
    private int[] playerRoll;
    private float[] gravity;
    /**
     * Zero specular colour that disableLights sets, so geometry drawn afterwards has no shine.
     */
    private float[] ambientNone;
    private float[] materialSpec;
    private float[] lightAmbient;
    private float[] lightDiffuse;
    private float[] lightAmbientColor;
    private float[] sideLightColor;
    private float[] whiteLight;
    private float[] sideLightDiffuse;
    private float[] lightPos1;
    private float[] lightPos2;
    private float[] lightPos3;
    /**
     * Position buffer for the ball's light 0. setBallLight overwrites x, y and z, while the mode 0
     * and 3 path in draw rewrites only y and z; w stays 1.
     */
    private float[] lightPosCurrent;
    /**
     * Scratch position shared by setLight and setFillLight. glLightfv copies the values at each
     * call, so reusing the array for the next light does not change the earlier one.
     */
    private float[] lightPos0;
    /**
     * True while a strike, spare or result animation runs. onGesture ignores swipes until update's
     * countdown of animFrames clears it.
     */
    private boolean animating;
    private int animFrames;
    /**
     * Action for each menu button index: 0 closes the menu, 1 restarts the match, 2 leaves to view
     * state 1, and 3 sets quitRequested and leaves.
     */
    private final int[] buttonActions;
    /**
     * For each menu button: the ResourceTable texture index, then the frame of the normal label
     * and the frame of the pressed label, in the order showMenu reads them.
     */
    private final int[][] buttonIds;
    /**
     * Built once, by showMenu on its first call in view state 2; it is null until then, which draw
     * and update check.
     */
    private ButtonWidget[] menuButtons;
    /** Pixel rects in the score texture: pin board, pin icon, aim arrow and aim line */
    private int[][] uvRects;
    /**
     * Pixel offset of each pin icon on the board image, in pinRows order: the head pin lowest at y
     * 61, the back row at y 16.
     */
    private int[][] pinPixelPos;
    /**
     * Phase of the aim arrow pulse. It advances by pi/4 on each READY tick, so the pulse repeats
     * every eight ticks, and resetRack zeroes it.
     */
    private float aimAngle;
    /**
     * Sprites snapshotted on their first draw and reused afterwards, so the board and the pin
     * icons are laid out only once.
     */
    private Sprite cachedBoard;
    private Sprite[] cachedPins;
    private Sprite boardSprite;
    private Sprite pinSprite;
    private Mesh aimArrowMesh;
    private Mesh aimLineMesh;
    /**
     * GL y of screen row 240. A swipe that ends at or past it throws; one that ends short of it
     * slides the ball sideways.
     */
    private final float throwLineY;
    /**
     * Screen width of the lane in GL units (217 pixels). Lane x runs from -1 to 1, so a move
     * across this whole width equals 2 lane units.
     */
    private final float laneScreenWidth;
    /**
     * Screen distance (144 pixels) used with the ball's sideways offset to find the angle
     * throwBall rotates a swipe by.
     */
    private final float aimDistance;
    /**
     * Number of intro text characters revealed so far. It rises by one per tick and jumps to the
     * last character on a tap; a further tap pushes it past the end, which switches drawStory over
     * to the dialog.
     */
    private int messageIndex;
    /**
     * Grows by 0.07 each frame that drawText returns false, and is handed back to drawText on
     * every frame.
     */
    private float messageProgress;
    /**
     * Ticks spent in the intro; drawStory uses it modulo 30 to sweep a line down the text box.
     */
    private int messageTick;
    /**
     * Text area as left, bottom, right and top in GL units, filled in by drawStory.
     */
    private final float[] textBounds;
    /**
     * Speaker icon position for each side, with index 0 for the human side.
     */
    private float[][] speakerIconPos;
    private int iconFrame;
    private int dialogLine;
    private int flashFrames;
    private final int pinCount;
    private float[] namePosX;
    private float[] namePosY;
    /**
     * Per slot, from 0 to 1: how far that side's name panel has risen. STATE_TURN moves the active
     * side's panel up and the other down by 0.1 per tick.
     */
    private float[] panelAlpha;
    /**
     * Point buffer for the computer's swipe as x, y pairs, with room for 64 points; update fills
     * 16 to 19 of them.
     */
    private float[] computerSwipe;
    /**
     * Copy of what saveProgress last wrote; update saves again only when the live values differ
     * from it.
     */
    private StoryPlayingInfo lastSaved;
    /**
     * Ticks of the closing fade in the ending. update counts it up to 31 before moving to
     * STATE_ENDING_ANIMATION, and draw's alpha is fadeFrames * 255 / 30.
     */
    private int fadeFrames;
    /**
     * The two buttons of the GAMEOVER screen; setState fills them, with the start button at index
     * 0.
     */
    private ButtonWidget[] resultButtons;
    /**
     * Counts the draw calls of the ending animation; it selects the title frame and blinks the
     * prompt on every other frame.
     */
    private int blinkCounter;
    /**
     * Time of the last update; drawStory uses it to blink the continue marker every 200 ms.
     */
    private long lastUpdateTime;
    private final float buttonScale;
    private final float[] ballLightAmbient;
    private final float[] ballLightDiffuse;

    /**
     * Builds the fixed tables and the sprites and meshes that need no GL context, then registers
     * the new instance in sInstance.
     */
    public BowlingGame() {
        scoreLabelPos = new float[2][2];
        framesWaited = 0;
        helpScreen = 0;
        handHint = 0.0F;
        handHintStep = 0.1F;
        shotFlag = 0;
        pinStatus = new int[10];
        pinStatusPrev = new int[10];
        pinRows = new byte[][]{{0}, {1, 2}, {3, 4, 5}, {6, 7, 8, 9}};
        pinFallWeights = new float[]{0.0F, -0.3F, 0.3F, -0.6F, 0.0F, 0.6F, -1.0F, -0.5F, 0.5F, 1.0F};
        // Each list names only nearby pins: pin 4, in the middle of row 2, can topple pins 3, 7, 8
        // and 5, while back-row pins list only their row neighbours.
        pinNeighbors = new byte[][]{{1, 2}, {3, 4, 2}, {1, 4, 5}, {6, 7, 4}, {3, 7, 8, 5}, {4, 8, 9}, {7}, {6, 8}, {7, 9},
                {8}};
        lastFrameIndex = 0;
        minSpeedA = 0.01F;
        minSpeedB = 0.01F;
        frameIndex = 0;
        stepSpeed = 0;
        stopFrame = 0;
        // 99999 is the sentinel for no frame, used by both first-event markers.
        firstTouchFrame = 99999;
        firstGutterFrame = 99999;
        // 240 frames is the longest a simulated roll can last; resetRack fills frame 0 and
        // throwBall fills frames 1 to 239 at most.
        pinTrajectory = new float[240][10][5];
        ballPath = new float[240][5];
        ballVisible = true;
        ballVelocity = new float[6];
        pinVelocity = new float[10][5];
        showExtras = false;
        menuShown = false;
        startTime = 0L;
        activePlayer = 0;
        lastPlayer = 0;
        animatePinMask = false;
        frameCounter = 0;
        playerDone = new boolean[2];
        strikeFlag = 0;
        pinScratch = new float[10][4];
        rackMode = 0;
        random = new Random(System.currentTimeMillis());
        lastTime = 0L;
        tapPending = false;
        stateStartTime = 0L;
        playerFrame = new int[2];
        playerRoll = new int[2];
        gravity = new float[]{0.0F, -1.0F, 0.0F};
        ambientNone = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
        materialSpec = new float[]{1.0F, 1.0F, 1.0F, 0.0F};
        lightAmbient = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
        lightDiffuse = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
        lightAmbientColor = new float[]{0.6F, 0.6F, 0.6F, 1.0F};
        sideLightColor = new float[]{0.5F, 0.5F, 0.5F, 1.0F};
        whiteLight = new float[]{1.0F, 1.0F, 1.0F, 1.0F};
        sideLightDiffuse = new float[]{0.5F, 0.5F, 0.5F, 1.0F};
        lightPos1 = new float[]{3.0F, 4.0F, -29.25F, 1.0F};
        lightPos2 = new float[]{3.0F, 0.5F, -35.1F, 1.0F};
        lightPos3 = new float[]{1.0F, 2.0F, -29.25F, 1.0F};
        lightPosCurrent = new float[]{-3.0F, 0.0F, 0.0F, 1.0F};
        lightPos0 = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        animating = false;
        animFrames = 0;
        buttonActions = new int[]{0, 1, 2, 3};
        buttonIds = new int[][]{{16, 4, 5}, {17, 5, 22}, {17, 7, 8}, {1, 1, 0}};
        menuButtons = null;
        uvRects = new int[][]{{2, 187, 106, 102}, {117, 126, 131, 113}, {304, 96, 364, 79}, {3, 205, 409, 201}};
        pinPixelPos = new int[][]{{52, 61}, {43, 46}, {60, 46}, {35, 31}, {52, 31}, {69, 31}, {26, 16}, {43, 16},
                {60, 16}, {76, 16}};
        aimAngle = 0.0F;
        cachedBoard = null;
        cachedPins = new Sprite[10];
        boardSprite = new Sprite(uvRects[boardRectIndex], 256);
        pinSprite = new Sprite(uvRects[pinRectIndex], 256);
        // Arrow quad lying at ball height (y 0.13): x runs from 0 to 0.52 and z spans plus and
        // minus 0.39. update moves the x of the two tip vertices on each READY tick to make the
        // arrow pulse.
        aimArrowMesh = new Mesh(GlUtil.normalizeRect(uvRects[aimArrowRectIndex], 512, 256),
                new float[]{0.0F, 0.13F, 0.39F, 0.52F, 0.13F, 0.39F, 0.0F, 0.13F, -0.39F, 0.52F, 0.13F, -0.39F});
        // Thin strip at ball height, 19.5 long and 0.0975 wide; draw turns it a quarter turn about
        // y so it points down the lane from just ahead of the ball.
        aimLineMesh = new Mesh(GlUtil.normalizeRect(uvRects[aimLineRectIndex], 512, 256),
                new float[]{0.0F, 0.13F, 0.04875F, 19.5F, 0.13F, 0.04875F, 0.0F, 0.13F, -0.04875F, 19.5F, 0.13F,
                        -0.04875F});
        throwLineY = GameView.pixelToY(240);
        laneScreenWidth = GameView.pixelToHeight(217);
        aimDistance = GameView.pixelToWidth(144);
        messageIndex = 0;
        messageProgress = 0.0F;
        messageTick = 0;
        textBounds = new float[4];
        speakerIconPos = new float[2][2];
        iconFrame = 0;
        dialogLine = 0;
        flashFrames = 0;
        pinCount = 10;
        namePosX = new float[2];
        namePosY = new float[2];
        panelAlpha = new float[]{0.0F, 0.0F};
        computerSwipe = new float[128];
        lastSaved = null;
        fadeFrames = 0;
        resultButtons = new ButtonWidget[2];
        blinkCounter = 0;
        lastUpdateTime = 0L;
        buttonScale = 1.2F;
        ballLightAmbient = new float[]{0.9F, 0.9F, 0.9F, 1.0F};
        ballLightDiffuse = new float[]{0.9F, 0.9F, 0.9F, 1.0F};
        // A later construction replaces the shared instance; release() clears it.
        sInstance = this;
    }

    /**
     * Compute angle between two points
     */
    private static float angleOf(float x1, float y1, float x2, float y2) {
        float ans;
        if (x1 == x2) {
            ans = (PI / 2.0F);
        } else {
            // Returns the angle of the line through both points rather than the direction from one
            // to the other: swapping the points gives the same value, results lie in (-pi/2,
            // pi/2], and a vertical line gives pi/2. Example: (0, 0) and (1, 1) give slope 1 and
            // so pi/4.
            float k = (y1 - y2) / (x1 - x2);
            if (Float.NaN == k || k == Float.POSITIVE_INFINITY
                    || k == Float.NEGATIVE_INFINITY) {
                ans = (PI / 2.0F);
            } else {
                ans = (float) Math.atan(k);
            }
        }
        return ans;
    }

    public static BowlingGame getInstance() {
        return sInstance;
    }

    /**
     * Shows one dialog line in the speech box of the speaking side.
     */
    private void showMessageLine(int dialogLine, boolean clear) {
        this.dialogLine = dialogLine;
        // With clear set to false, the box of the other side keeps its last text.
        if (clear) {
            rollIndicatorB.setText(null);
            rollIndicatorA.setText(null);
        }
        if (dialogLine % 2 == 0 && !ResourceTable.humanSpeaksFirst[stage]
                || dialogLine % 2 == 1 && ResourceTable.humanSpeaksFirst[stage]) {
            rollIndicatorB.setText(ResourceTable.storyLines[stage][this.dialogLine]);
        } else {
            rollIndicatorA.setText(ResourceTable.storyLines[stage][this.dialogLine]);
        }
    }

    /**
     * Sets light 2 with w 0, which OpenGL treats as a directional light shining from the direction
     * (x, y, z) rather than a point at that place.
     */
    private void setFillLight(GL10 gl, float x, float y, float z) {
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT2);
        gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_AMBIENT, lightAmbientColor, 0);
        gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_DIFFUSE, whiteLight, 0);
        lightPos0[0] = x;
        lightPos0[1] = y;
        lightPos0[2] = z;
        lightPos0[3] = 0.0F;
        gl.glLightfv(GL10.GL_LIGHT2, GL10.GL_POSITION, lightPos0, 0);
    }

    /**
     * Push the pins and ball back to the beginning
     */
    private void resetRack(boolean resetAll) {
        // Snapshot taken before re-racking, so pinStatusPrev keeps the pins as they stood when the
        // roll ended.
        System.arraycopy(pinStatus, 0, pinStatusPrev, 0, pinStatusPrev.length);
        frameIndex = 0;
        rackMode = 6;
        firstTouchFrame = 99999;
        aimAngle = 0.0F;
        int idx = 0;
        // Walks the pins in pinRows order, so idx matches the pin index used everywhere else.
        for (int row = 0; row < pinRows.length; row++) {
            for (int col = 0; col < pinRows[row].length; col++) {
                // Row 0 keeps this tiny random x offset, under 0.001; the other rows overwrite x
                // below, so only the head pin is nudged off centre.
                float jitter = random.nextFloat() / 1000.0F;
                float x = (random.nextInt(2) == 0 ? -1 : 1) * jitter;
                // Rows lie 0.3202752 apart counting from z -38 at the back row, which puts row 0
                // at about -37.039. Within a row the pins are also 0.3202752 apart, so row 3 has x
                // of about -0.480, -0.160, 0.160 and 0.480.
                float z = -38.0F + (pinRows.length - row - 1) * 0.3202752F;
                switch (row) {
                    case 1:
                        x = (col == 0 ? -1 : 1) * 0.1601376F;
                        break;
                    case 2:
                        x = -0.3202752F + col * 0.3202752F;
                        break;
                    case 3:
                        x = -0.48041278F + col * 0.3202752F;
                        break;
                    default:
                        break;
                }
                // Removed pins stay off the deck unless resetAll is set, which gives the second
                // roll of a frame only the pins left standing; every other pin is stood back in
                // its spot.
                if (pinStatus[idx] != 3 || resetAll) {
                    float[] pinPos = pinTrajectory[frameIndex][idx];
                    pinPos[4] = 0.0F;
                    pinPos[3] = 0.0F;
                    pinPos[0] = x;
                    pinPos[1] = 0.24F;
                    pinPos[2] = z;
                    pinStatus[idx] = 0;
                }
                idx++;
            }
        }
        // The ball returns to x 0, height 0.13 and z -1.5 with no roll or spin, so any sideways
        // slide has to be made again before each roll.
        ballPath[frameIndex][0] = 0.0F;
        ballPath[frameIndex][1] = 0.13F;
        ballPath[frameIndex][2] = -1.5F;
        ballPath[frameIndex][3] = 0.0F;
        ballPath[frameIndex][4] = 0.0F;
        // Clearing every speed keeps the last roll's motion from carrying into the next
        // simulation.
        for (int i = 0; i < ballVelocity.length; i++) {
            ballVelocity[i] = 0.0F;
        }
        for (int i = 0; i < pinVelocity.length; i++) {
            for (int j = 0; j < pinVelocity[i].length; j++) {
                pinVelocity[i][j] = 0.0F;
            }
        }
        this.shotFlag = 0;
    }

    /**
     * Slows the ball and finds the frame at which the ball stops on special lanes.
     */
    private void checkBallStopped(float[] ball, int frame) {
        // Throws travel toward negative z, so a positive z speed means the ball is rolling back.
        // It is damped by 0.8 per frame, and the first such frame marks when the gutter sound
        // plays.
        if (ballVelocity[0] > 0.0F) {
            ballVelocity[0] *= 0.8F;
            ballVelocity[1] *= 0.8F;
            if (firstGutterFrame > frame) {
                firstGutterFrame = frame;
            }
        }
        // The ball cannot roll back past its start line at z -1.5; it stops there and playback
        // ends at that frame.
        if (ball[2] > -1.5F) {
            ball[2] = -1.5F;
            ballVelocity[0] = 0.0F;
            ballVelocity[1] = 0.0F;
            ballVelocity[2] = 0.0F;
            if (stopFrame == 240) {
                stopFrame = frame;
            }
        }
        // A ball held at a gutter edge (x exactly ±0.74, as the gutter clamp in throwBall sets it)
        // that is slower than 0.13 is stopped, and playback ends five frames later. That frame
        // also counts as first contact when none was found.
        if (ballVelocity[0] >= -0.13F && ballVelocity[0] < 0.0F && (ball[0] == -0.74F || ball[0] == 0.74F)) {
            ballVelocity[0] = 0.0F;
            ballVelocity[1] = 0.0F;
            ballVelocity[2] = 0.0F;
            if (stopFrame == 240) {
                stopFrame = frame + 5;
                if (firstTouchFrame == 99999) {
                    firstTouchFrame = frame;
                }
            }
        }
        // A ball that has slowed below 0.01 toward the pins is stopped, ending playback five
        // frames later.
        if (ballVelocity[0] >= 0.0F && ballVelocity[0] < 0.01F) {
            ballVelocity[0] = 0.0F;
            ballVelocity[1] = 0.0F;
            ballVelocity[2] = 0.0F;
            if (stopFrame == 240) {
                stopFrame = frame + 5;
            }
        }
    }

    /**
     * Turns a swipe into a throw and precomputes the whole ball and pin animation.
     */
    private void throwBall(float[] points, int count, float power) {
        // Scales the points to a 480 by 320 reference screen so the thresholds below do not depend
        // on screen size. Example: on a 960-wide screen an x of 600 becomes 300.
        for (int i = 0; i < count; i++) {
            points[i * 2] = points[i * 2] * (480.0F / GameView.screenWidth);
            points[i * 2 + 1] = points[i * 2 + 1] * (320.0F / GameView.screenHeight);
        }
        // Rotates the swipe by the angle that the ball's sideways offset makes over aimDistance.
        // A ball moved off centre bends the swipe accordingly; with the ball at x 0 there is no
        // rotation.
        float degrees = (float) Math.toDegrees(Math.atan2(ballPath[frameIndex][0] / 2.0F * laneScreenWidth, aimDistance));
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees, 0.0F, -0.6666667F);
        matrix.mapPoints(points, 0, points, 0, count);
        // Midpoint between the swipe's first and last x, the line the curve is measured from.
        float centerX = (points[0] + points[(count - 1) * 2]) / 2.0F;
        // Only stages 1 and 4 read a curve from the swipe.
        int curved = stage != 1 && stage != 4 ? 0 : 1;
        // Direction comes from the first two thirds of the points, and on curved stages the curve
        // comes from the last five percent. Example: 20 points give aimEnd 13 and curveStart 19.
        // On other stages curveStart is 0, so every point counts toward the curve.
        int aimEnd = count * 2 / 3;
        int curveStart = curved != 0 ? count * 95 / 100 : 0;
        float dySum = 0.0F;
        float dxSum = 0.0F;
        float curveSum = 0.0F;
        for (int i = 1; i < count; i++) {
            if (i <= aimEnd) {
                float dx = points[i * 2] - points[(i - 1) * 2];
                float dy = points[i * 2 + 1] - points[(i - 1) * 2 + 1];
                dxSum += dx;
                dySum += dy;
            }
            if (i >= curveStart) {
                curveSum += points[i * 2] - centerX;
            }
        }
        // Dividing by count rather than by the number of points summed keeps the curve small when
        // only the tail contributes.
        float curve = curveSum / count;
        // Screen y grows downward, so a throw needs a negative dySum. A swipe that went down or
        // stayed level is ignored, and the state does not change.
        if (!(dySum >= 0.0F)) {
            float swipeLength = -dySum;
            // Speed comes from the swipe length: 200 reference pixels give -0.95 * 0.625 * 1.7,
            // about -1.009, in lane units per frame.
            float baseSpeed = -0.95F * (swipeLength / 320.0F) * 1.7F;
            // Swipes shorter than about 29.7 reference pixels, where baseSpeed is under 0.15 in
            // size, are ignored.
            if (!(-baseSpeed < 0.15F)) {
                float speed;
                // Narrower screens take 20 percent of the speed from the swipe length and the rest
                // from the power value; wider ones scale the length by power. Example on a narrow
                // screen: baseSpeed -1.009 and power 0.75 give -0.202 - 0.76 = -0.962.
                if ((float) GameView.screenWidth / GameView.screenHeight < 1.77F) {
                    speed = baseSpeed * 0.19999999F + -0.95F * power / 0.75F * 0.8F;
                } else {
                    speed = baseSpeed * (power / 0.75F);
                }
                // Every accepted throw moves toward the pins at 0.55 or more.
                if (-speed < 0.55F) {
                    speed = -0.55F;
                }
                // slope compares vertical to sideways travel over the aim section. A dxSum of 0
                // gives an infinite slope and therefore no sideways speed.
                float slope = swipeLength / dxSum * 19.5F;
                shotFlag = 1;
                ballVelocity[0] = speed;
                // Sideways speed keeps the swipe's lean. Example: speed -0.962 with 200 up and 20
                // right gives slope 195 and ballVelocity[1] of about 0.0099 per frame, positive
                // for a swipe that drifts right.
                ballVelocity[1] = -ballVelocity[0] / slope * 2.0F;
                ballVelocity[2] = 0.0F;
                // Counting standing pins lets the spin shrink as fewer pins remain: with five
                // standing, the spin is halved.
                int standing = 0;
                for (int i = 0; i < pinStatus.length; i++) {
                    if (pinStatus[i] == 0) {
                        standing++;
                    }
                }
                // screenWidth / 480 is integer division, so both a 960-wide and a 1280-wide screen
                // give 2 and a divisor of 120.
                float spin = curve / (240.0F / (GameView.screenWidth / 480)) * standing / 10.0F;
                float spinAmount;
                // Wide screens give the human double spin and the computer 1.1 times; narrower
                // screens give every thrower 1.75 times.
                if ((float) GameView.screenWidth / GameView.screenHeight > 1.77F) {
                    if (activePlayer == humanPlayer) {
                        spinAmount = spin * 2.0F;
                    } else {
                        spinAmount = spin * 1.1F;
                    }
                } else {
                    spinAmount = spin * 1.75F;
                }
                // Frames the ball needs to reach z -35.7189, where the pins begin. From z -1.5 at
                // speed 0.962 that is about 35.6, truncated to 35.
                int framesToPins = (int) ((ballPath[frameIndex][2] - -35.7189F) / Math.abs(speed));
                // Spreads the curve over those frames. ballVelocity[5] is added to the sideways
                // speed on each frame, so the bend grows with the throw's own sideways speed and
                // is sized to build up until the pins.
                ballVelocity[5] = -spinAmount / 0.1F * Math.abs(ballVelocity[1]) / framesToPins;
                // -1 means no countdown is running; the loop ends when a started countdown reaches
                // 0.
                int stopCountdown = -1;
                float[] profile = ballModel.profile();
                float[][] pinSensors = new float[PIN_SENSOR_INDICES.length][3];
                float[][] neighborSensors = new float[PIN_SENSOR_INDICES.length][3];
                boolean reachedPins = false;
                boolean[] hitThisFrame = new boolean[10];
                // Resets the markers that both this simulation and the playback in update read.
                stopFrame = 240;
                firstGutterFrame = 99999;
                lastFrameIndex = 239;
                // Mode 4 moves a bumper while simulating, so laneRules is told when the simulation
                // starts and when it ends.
                if (laneRules.mode == 4) {
                    laneRules.beginSimulation();
                }
                boolean bumperHit = false;
                boolean spinApplied = false;
                // Each frame starts as a copy of the one before, so anything not moved keeps its
                // place. The loop also ends early once a back-wall countdown runs out.
                for (int frame = 1; frame < 240 && stopCountdown != 0; frame++) {
                    for (int i = 0; i < hitThisFrame.length; i++) {
                        hitThisFrame[i] = false;
                    }
                    int prev = frame - 1;
                    float[] prevBall = ballPath[prev];
                    float[] ball = ballPath[frame];
                    System.arraycopy(prevBall, 0, ball, 0, ball.length);
                    // Once the front of the ball passes z -39, the end of the deck, it slows by
                    // decayMid on each frame and its roll slows with it.
                    if (ball[2] - 0.13F < -39.0F) {
                        ballVelocity[0] *= decayMid;
                        ballVelocity[1] *= decayMid;
                        ball[3] *= decayMid;
                    }
                    // From the pins on, every move uses a tenth of the velocity, so the crash
                    // plays out ten times slower than the approach. Example: speed -0.96 moves the
                    // ball 0.096 per frame.
                    if (reachedPins) {
                        ballVelocity[1] += ballVelocity[5];
                        float dz = ballVelocity[0] / 10.0F;
                        float dx = ballVelocity[1] / 10.0F;
                        float dy = ballVelocity[2] / 10.0F;
                        ball[2] = dz + ball[2];
                        ball[0] = dx + ball[0];
                        ball[1] += dy;
                        for (int pin = 0; pin < 10; pin++) {
                            float[] prevPin = pinTrajectory[prev][pin];
                            float[] pinPos = pinTrajectory[frame][pin];
                            System.arraycopy(prevPin, 0, pinPos, 0, pinPos.length);
                            // Tiny speeds are snapped to zero so that pins can come to rest.
                            if (Math.abs(pinVelocity[pin][0]) < 0.01F) {
                                pinVelocity[pin][0] = 0.0F;
                            }
                            if (Math.abs(pinVelocity[pin][1]) < 0.01F) {
                                pinVelocity[pin][1] = 0.0F;
                            }
                            if (Math.abs(pinVelocity[pin][2]) < 0.01F) {
                                pinVelocity[pin][2] = 0.0F;
                            }
                            // A tipping pin's tilt speed grows by 0.0014 per frame, so it falls
                            // faster the further it leans.
                            if (pinVelocity[pin][3] > 0.0F) {
                                pinVelocity[pin][3] += 0.0014000001F;
                            }
                            if (Math.abs(pinVelocity[pin][4]) < ANGLE_EPSILON) {
                                pinVelocity[pin][4] = 0.0F;
                            }
                            // A moving pin with no speed left becomes fallen at rest (status 2);
                            // otherwise it is moved by a tenth of its speeds.
                            if (pinStatus[pin] == 1 && pinVelocity[pin][0] == 0.0F && pinVelocity[pin][1] == 0.0F
                                    && pinVelocity[pin][2] == 0.0F && pinVelocity[pin][3] == 0.0F
                                    && pinVelocity[pin][4] == 0.0F) {
                                pinStatus[pin] = 2;
                            } else if (pinStatus[pin] == 1) {
                                float pinDz = pinVelocity[pin][0] / 10.0F;
                                float pinDx = pinVelocity[pin][1] / 10.0F;
                                float pinDy = pinVelocity[pin][2] / 10.0F;
                                // Sliding speeds and yaw turn lose some speed on each frame.
                                pinVelocity[pin][0] *= decayFast;
                                pinVelocity[pin][1] *= decayFast;
                                pinVelocity[pin][4] *= decaySlow;
                                pinPos[0] = pinDx + pinPos[0];
                                pinPos[1] = pinDy + pinPos[1];
                                pinPos[2] = pinDz + pinPos[2];
                                pinPos[4] += pinVelocity[pin][3];
                                pinPos[3] += pinVelocity[pin][4] / 10.0F;
                                // A pin whose front crosses the deck edge at z -39 starts to drop.
                                if (pinPos[2] - 0.076256F <= -39.0F && prevPin[2] - 0.076256F > -39.0F) {
                                    pinVelocity[pin][2] = -0.03F;
                                }
                                // Keeps a dropping pin from sinking further: once its base reaches
                                // -0.1 it is held at y 0.14.
                                if (pinPos[1] - 0.24F <= -0.1F) {
                                    pinPos[1] = 0.13999999F;
                                    pinVelocity[pin][2] = 0.0F;
                                }
                                // Beyond the deck, a pin still moving further back is turned
                                // forward again.
                                if (pinPos[2] - 0.076256F <= -39.0F && pinPos[2] + 0.24F <= -41.018898F
                                        && pinVelocity[pin][0] < 0.0F) {
                                    pinVelocity[pin][0] = -pinVelocity[pin][0];
                                }
                                // Side walls at x ±1, allowing for a pin radius of 0.24, flip a
                                // pin's sideways speed.
                                if (pinPos[0] - 0.24F < -1.0F && pinVelocity[pin][1] < 0.0F
                                        || pinPos[0] + 0.24F > 1.0F && pinVelocity[pin][1] > 0.0F) {
                                    pinVelocity[pin][1] = -pinVelocity[pin][1];
                                }
                                // Tilt stops short of pi/2, so a pin ends up lying flat.
                                if (pinPos[4] + pinVelocity[pin][3] >= PI / 2.0F) {
                                    pinVelocity[pin][3] = 0.0F;
                                }
                            }
                        }
                        // Collision pass: the ball against each pin still on the deck, then each
                        // moving pin against its neighbours.
                        for (int pin = 0; pin < 10; pin++) {
                            if (pinStatus[pin] != 3) {
                                float[] pinPos = pinTrajectory[frame][pin];
                                computeSensorPoints(profile, pinSensors, pinPos);
                                int nearest = 0;
                                float minDist = 999.0F;
                                // Finds the pin sensor nearest to the ball's centre.
                                for (int s = 0; s < pinSensors.length; s++) {
                                    float dist = (float) Math.sqrt(Math.pow(ball[0] - pinSensors[s][0], 2.0)
                                            + Math.pow(ball[1] - pinSensors[s][1], 2.0)
                                            + Math.pow(ball[2] - pinSensors[s][2], 2.0));
                                    if (dist < minDist) {
                                        minDist = dist;
                                        nearest = s;
                                    }
                                }
                                // ball hits this pin
                                if ((0.13F + profile[PIN_SENSOR_INDICES[nearest] * 2])
                                        * (1.0F + (0.15F * GameDatabase.instance.optionValues[3] / 100.0F - 0.075F))
                                        >= minDist) {
                                    // Angle of the line from the ball to the struck sensor in the
                                    // x-z plane. Its sine sets how much of the ball's forward
                                    // speed goes sideways into the pin, and its cosine how much
                                    // goes forward.
                                    float angle = angleOf(ball[0], ball[2], pinSensors[nearest][0], pinSensors[nearest][2]);
                                    float sin = (float) Math.abs(Math.sin(angle));
                                    float cos = (float) Math.abs(Math.cos(angle));
                                    float[] pinVel = pinVelocity[pin];
                                    float push = Math.abs(ballVelocity[0]) * sin;
                                    // The pin is pushed away from the ball's side, scaled by
                                    // randomDeflection, which ranges from about 0.107 to 6.19.
                                    pinVel[1] = (ball[0] - pinSensors[nearest][0] > 0.0F ? -1 : 1) * push
                                            * randomDeflection();
                                    // Forward pin speed is 1.5 times the cosine share of the
                                    // ball's speed, so a square hit sends pins back faster than
                                    // the ball travels.
                                    pinVelocity[pin][0] = cos * ballVelocity[0] * 1.5F;
                                    float side = ballVelocity[1];
                                    // The ball is nudged 0.02 further toward its own side of the
                                    // pin and then scaled by a random deflection; past the deck
                                    // edge the result is halved.
                                    ballVelocity[1] = ((ball[0] - pinSensors[nearest][0] > 0.0F ? 0.02F : -0.02F) + side)
                                            * randomDeflection();
                                    if (ball[2] - 0.13F < -39.0F) {
                                        ballVelocity[1] *= 0.5F;
                                    }
                                    // Wobble of 0, 1/1800 or 2/1800 with a random sign, stored in
                                    // ballVelocity[4].
                                    float wobble = random.nextInt(3) / 180.0F / 10.0F;
                                    ballVelocity[4] = (random.nextInt(2) == 0 ? 1 : -1) * wobble;
                                    // Moves a negative angle into [0, pi) so the tests below see a
                                    // single range.
                                    if (angle < 0.0F) {
                                        angle = PI + angle;
                                    }
                                    // A standing pin starts tipping at 0.0014 and gets a random
                                    // yaw within 45 degrees either side of the hit angle; a fallen
                                    // pin is set turning at four ANGLE_EPSILON per frame instead.
                                    switch (pinStatus[pin]) {
                                        case 0:
                                            pinVelocity[pin][3] = 0.0014000001F;
                                            pinTrajectory[frame][pin][3] = angle + (float) Math.toRadians(random.nextInt(90) - 45);
                                            break;
                                        case 2: {
                                            float[] fallenVel = pinVelocity[pin];
                                            float turn = ANGLE_EPSILON * 4.0F;
                                            fallenVel[4] = (angle - PI > 0.0F ? 1 : -1) * turn;
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Marking the pin as hit this frame stops the neighbour pass
                                    // from striking it a second time in the same frame.
                                    pinStatus[pin] = 1;
                                    hitThisFrame[pin] = true;
                                    if (firstTouchFrame == 99999) {
                                        firstTouchFrame = frame;
                                    }
                                }
                                // a moving pin knocks over its neighbours
                                if (pinStatus[pin] == 1) {
                                    for (int n = 0; n < pinNeighbors[pin].length; n++) {
                                        byte other = pinNeighbors[pin][n];
                                        if (pinStatus[other] != 3 && !hitThisFrame[other]) {
                                            float[] otherPos = pinTrajectory[frame][other];
                                            // Neighbours more than 0.48 apart, two pin radii, are
                                            // skipped before the finer sensor test.
                                            if (!((float) Math.sqrt(Math.pow(otherPos[0] - pinPos[0], 2.0)
                                                    + Math.pow(otherPos[1] - pinPos[1], 2.0)
                                                    + Math.pow(otherPos[2] - pinPos[2], 2.0)) > 0.48F)) {
                                                // The neighbour's sensors go into neighborSensors,
                                                // so pinSensors still holds this pin's points.
                                                computeSensorPoints(profile, neighborSensors, pinTrajectory[frame][other]);
                                                float closest = 999.0F;
                                                int ownSensor = 0;
                                                int otherSensor = 0;
                                                for (int s1 = 0; s1 < pinSensors.length; s1++) {
                                                    for (int s2 = 0; s2 < neighborSensors.length; s2++) {
                                                        float dist = (float) Math.sqrt(Math.pow(neighborSensors[s2][0]
                                                                - pinSensors[s1][0], 2.0)
                                                                + Math.pow(neighborSensors[s2][1] - pinSensors[s1][1], 2.0)
                                                                + Math.pow(neighborSensors[s2][2] - pinSensors[s1][2], 2.0));
                                                        if (dist < closest) {
                                                            otherSensor = s2;
                                                            ownSensor = s1;
                                                        } else {
                                                            dist = closest;
                                                        }
                                                        closest = dist;
                                                    }
                                                }
                                                // Contact threshold is the two sensor radii summed
                                                // times a factor of 1.7, which optionValues[2]
                                                // shifts from 1.5 at 0 to 1.9 at 100; the factor
                                                // rises by a further 0.05 when humanPlayer equals
                                                // opponentPlayer.
                                                if (((humanPlayer == opponentPlayer ? 0.05F : 0.0F)
                                                        + (1.7F + (0.4F * GameDatabase.instance.optionValues[2] / 100.0F - 0.2F)))
                                                        * (profile[PIN_SENSOR_INDICES[ownSensor] * 2]
                                                        + profile[PIN_SENSOR_INDICES[otherSensor] * 2]) >= closest) {
                                                    float angle = angleOf(pinSensors[ownSensor][0], pinSensors[ownSensor][2],
                                                            pinSensors[otherSensor][0], pinSensors[otherSensor][2]);
                                                    // A standing neighbour starts tipping at a random
                                                    // yaw; a moving one is set turning by three
                                                    // ANGLE_EPSILON, in a direction chosen by the sign
                                                    // of the contact angle.
                                                    switch (pinStatus[other]) {
                                                        case 0:
                                                            pinTrajectory[frame][other][3] = (float) Math.toRadians(random.nextInt(360));
                                                            pinVelocity[other][3] = 0.0014000001F;
                                                            break;
                                                        case 1:
                                                            pinVelocity[other][4] = angle > 0.0F ? -ANGLE_EPSILON * 3.0F
                                                                    : ANGLE_EPSILON * 3.0F;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // The neighbour is pushed away from this pin: 0.08
                                                    // sideways and 0.1 along the lane.
                                                    pinVelocity[other][1] = (pinPos[0] > otherPos[0] ? -1 : 1) * 0.08F;
                                                    pinVelocity[other][0] = (pinPos[2] > otherPos[2] ? -1 : 1) * 0.1F;
                                                    pinStatus[other] = 1;
                                                    hitThisFrame[other] = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // A pin moving toward the bowler is turned round at half speed
                                // whenever its front is beyond z -39, which holds across the whole
                                // deck; the same happens to a pin moving further back past the
                                // back wall at z -41.0189, and at the side walls.
                                if (pinPos[2] - 0.24F < -41.018898F && pinVelocity[pin][0] < 0.0F
                                        || pinPos[2] + 0.24F > -39.0F && pinVelocity[pin][0] > 0.0F) {
                                    pinVelocity[pin][0] = -pinVelocity[pin][0] * 0.5F;
                                }
                                if (pinPos[0] - 0.24F <= -1.0F && pinVelocity[pin][1] < 0.0F
                                        || pinPos[0] + 0.24F >= 1.0F && pinVelocity[pin][1] > 0.0F) {
                                    pinVelocity[pin][1] = -pinVelocity[pin][1] * 0.5F;
                                }
                                // Below the deck floor, the pin stops falling.
                                if (pinPos[1] < -0.023744002F) {
                                    pinVelocity[pin][2] = 0.0F;
                                }
                            }
                        }
                        // A ball leaving the deck at full height starts dropping at 0.02 per
                        // frame.
                        if (ball[2] - 0.13F < -39.0F && ball[1] >= 0.12F && ballVelocity[2] == 0.0F) {
                            ballVelocity[2] = -0.02F;
                            if (firstTouchFrame == 99999) {
                                firstGutterFrame = frame;
                            }
                        }
                        // At the back wall the ball bounces at a quarter of its speed and starts a
                        // 32-frame countdown that ends the simulation; a ball rolling back past z
                        // -39 bounces the same way. A speed under 0.01 after the bounce stops the
                        // ball.
                        if (ball[2] - 0.13F < -41.018898F && ballVelocity[0] < 0.0F
                                || ball[2] + 0.13F > -39.0F && ballVelocity[0] > 0.0F) {
                            if (ball[2] - 0.13F < -41.018898F && ballVelocity[0] < 0.0F) {
                                stopCountdown = 32;
                            }
                            ballVelocity[0] = -ballVelocity[0] * 0.5F * 0.5F;
                            if (Math.abs(ballVelocity[0]) < 0.01F) {
                                ballVelocity[0] = 0.0F;
                                ballVelocity[1] = 0.0F;
                                ballVelocity[5] = 0.0F;
                            }
                        }
                        // stopFrame follows the countdown, so playback ends on the last frame
                        // simulated.
                        if (stopCountdown > 0) {
                            stopFrame = frame;
                            stopCountdown--;
                        }
                        // Roll about x advances by 4.5 degrees per frame at speed 0.95, a tenth of
                        // the approach rate, to match the tenth-scale movement.
                        ball[3] -= (ballVelocity[0] > 0.0F ? -1 : 1) * 4.5F * (Math.abs(ballVelocity[0]) / 0.95F);
                        float spinAngle = ball[4];
                        // Spin angle turns by half of spinAmount per frame, with the sign opposite
                        // to ballVelocity[5].
                        ball[4] = (ballVelocity[5] > 0.0F ? -5.0F * spinAmount / 10.0F : 5.0F * spinAmount / 10.0F)
                                + spinAngle;
                    } else {
                        // Approach: the lane mode applies its own effect before the ball moves.
                        switch (laneRules.mode) {
                            case 1:
                                // Mode 1 adds the lane's sideways force once, on the first frame;
                                // later frames decay the spin by 0.981.
                                if (!spinApplied) {
                                    applySpin();
                                    spinApplied = true;
                                    break;
                                }
                                ballVelocity[5] *= 0.981F;
                                break;
                            case 2:
                                // Slow zones cost 10 percent of forward speed and spin on each
                                // frame and jitter the sideways speed by up to 10 percent;
                                // elsewhere speed fades by 0.5 percent.
                                if (LaneRules.inSlowZone(ball[0], ball[2])) {
                                    ballVelocity[0] *= 0.9F;
                                    spinAmount = 0.9F * spinAmount;
                                    ballVelocity[5] *= 0.9F;
                                    ballVelocity[1] *= randomFloat(0.9F, 1.1F);
                                } else {
                                    ballVelocity[1] *= 0.995F;
                                    ballVelocity[0] *= 0.995F;
                                    ballVelocity[5] *= 0.99F;
                                    spinAmount = 0.99F * spinAmount;
                                }
                                // Once forward speed rises above -0.04 the ball counts as stopped:
                                // the gutter-sound frame is set and playback ends five frames
                                // later.
                                if (ballVelocity[0] > -0.04F && firstGutterFrame > frame) {
                                    firstGutterFrame = frame;
                                    if (stopFrame == 240) {
                                        stopFrame = frame + 5;
                                    }
                                }
                                break;
                            case 3: {
                                // Mode 3: when findBumper reports a bumper, the frame's move is
                                // split into 40 sub-steps to find the first point within 0.23 of
                                // it.
                                int bumper = laneRules.findBumper(ball[0], ball[2]);
                                if (bumper != -1) {
                                    float x = ball[0];
                                    float z = ball[2];
                                    float[] bumperPos = laneRules.bumpers[bumper];
                                    for (int step = 0; step < 40; step++) {
                                        x += ballVelocity[1] / 40.0F;
                                        z += ballVelocity[0] / 40.0F;
                                        if (Math.hypot(x - bumperPos[0], z - bumperPos[1]) <= 0.22999998927116394) {
                                            bumperHit = true;
                                            // z is negated so that the angle is measured with
                                            // forward as positive.
                                            float hitAngle = angleOf(x, -z, bumperPos[0], -bumperPos[1]);
                                            if (hitAngle < 0.0F) {
                                                hitAngle += PI;
                                            }
                                            if (hitAngle > PI) {
                                                ballVelocity[1] = Math.abs(ballVelocity[1]) * 0.5F;
                                            }
                                            if (hitAngle < PI) {
                                                ballVelocity[1] = -Math.abs(ballVelocity[1]) * 0.5F;
                                            }
                                            // Reflection: the part of the forward speed along the
                                            // contact normal is split into x and z, and the
                                            // tangential part keeps cos² and sin·cos shares.
                                            // Sideways speed becomes that sum times 0.4 to 0.5
                                            // plus the old side speed, then cut to a tenth.
                                            // Example: a bumper straight ahead (angle pi/2) turns
                                            // the forward speed fully round.
                                            float normal = Math.abs((float) Math.sin(hitAngle) * ballVelocity[0]);
                                            float normalX = (float) Math.cos(PI - hitAngle) * normal;
                                            float normalZ = normal * (float) Math.sin(PI - hitAngle);
                                            float tangentZ = (float) (Math.cos(hitAngle) * Math.cos(hitAngle) * ballVelocity[0]);
                                            float tangentX = (float) (Math.sin(hitAngle) * Math.cos(hitAngle) * ballVelocity[0]);
                                            float side = ballVelocity[1];
                                            ballVelocity[1] = (tangentX + normalX) * randomFloat(0.4F, 0.5F) + side;
                                            ballVelocity[1] *= 0.1F;
                                            ballVelocity[0] = normalZ + tangentZ;
                                            // A ball still heading for the pins after the hit
                                            // gains 10 percent.
                                            if (ballVelocity[0] < 0.0F) {
                                                ballVelocity[0] *= 1.1F;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // After any hit, the ball loses 5 percent per frame for the rest
                                // of the approach.
                                if (bumperHit) {
                                    ballVelocity[1] = (float) (ballVelocity[1] * 0.95);
                                    ballVelocity[0] = (float) (ballVelocity[0] * 0.95);
                                }
                                // Bumpers can send the ball back, so checkBallStopped ends the
                                // roll at the start line, at the gutter or on a stall.
                                checkBallStopped(ball, frame);
                                break;
                            }
                            // Mode 4 combines mode 1's spin with a single moving bumper.
                            case 4:
                                if (!spinApplied) {
                                    applySpin();
                                    spinApplied = true;
                                } else {
                                    ballVelocity[5] *= 0.981F;
                                }
                                if (!bumperHit) {
                                    float x = ball[0];
                                    float z = ball[2];
                                    // The bumper is tested only while the ball is within 3 units
                                    // before it. In that window each of the 80 sub-steps also
                                    // advances the bumper through laneRules.step(80); otherwise
                                    // step(1) runs once per frame. After a hit the bumper is no
                                    // longer stepped in this simulation.
                                    if (z >= laneRules.movingBumper[1] && z < laneRules.movingBumper[1] + 3.0F) {
                                        for (int step = 0; step < 80; step++) {
                                            x = ballVelocity[1] / 80.0F + x;
                                            z += ballVelocity[0] / 80.0F;
                                            if (Math.hypot(x - laneRules.movingBumper[0], z - laneRules.movingBumper[1])
                                                    <= 0.2800000011920929) {
                                                bumperHit = true;
                                                float hitAngle = angleOf(x, -z, laneRules.movingBumper[0],
                                                        -laneRules.movingBumper[1]);
                                                if (hitAngle < 0.0F) {
                                                    hitAngle += PI;
                                                }
                                                if (hitAngle > PI) {
                                                    ballVelocity[1] = Math.abs(ballVelocity[1]) * 0.5F;
                                                }
                                                if (hitAngle < PI) {
                                                    ballVelocity[1] = -Math.abs(ballVelocity[1]) * 0.5F;
                                                }
                                                float normal = Math.abs((float) Math.sin(hitAngle) * ballVelocity[0]);
                                                float normalX = (float) Math.cos(PI - hitAngle) * normal;
                                                float normalZ = normal * (float) Math.sin(PI - hitAngle);
                                                float tangentZ = (float) (Math.cos(hitAngle) * Math.cos(hitAngle) * ballVelocity[0]);
                                                float tangentX = (float) (Math.sin(hitAngle) * Math.cos(hitAngle) * ballVelocity[0]);
                                                float side = ballVelocity[1];
                                                ballVelocity[1] = (tangentX + normalX) * randomFloat(0.4F, 0.5F) + side;
                                                ballVelocity[0] = normalZ + tangentZ;
                                                break;
                                            }
                                            laneRules.step(80);
                                        }
                                    } else {
                                        laneRules.step(1);
                                    }
                                }
                                checkBallStopped(ball, frame);
                                break;
                            default:
                                break;
                        }
                        // Approach moves use the full velocity. Spin is added to the sideways
                        // speed after the move, so it first shows on the next frame.
                        ball[2] += ballVelocity[0];
                        ball[1] += ballVelocity[2];
                        ball[0] += ballVelocity[1];
                        ballVelocity[1] += ballVelocity[5];
                        // Roll advances 45 degrees per frame at speed 0.95, with a negative sign
                        // for a forward roll.
                        ball[3] -= (ballVelocity[0] > 0.0F ? -1 : 1) * 45.0F * (Math.abs(ballVelocity[0]) / 0.95F);
                        float spinAngle = ball[4];
                        ball[4] = (ballVelocity[5] > 0.0F ? -5.0F * spinAmount : 5.0F * spinAmount) + spinAngle;
                        // Passing z -35.7189 switches to the pin phase from the next frame and
                        // marks where playback starts skipping.
                        if (ball[2] < -35.7189F) {
                            reachedPins = true;
                            lastFrameIndex = frame + 1;
                        }
                        // During the approach the pins stay as they were.
                        for (int pin = 0; pin < 10; pin++) {
                            float[] prevPin = pinTrajectory[prev][pin];
                            float[] pinPos = pinTrajectory[frame][pin];
                            System.arraycopy(prevPin, 0, pinPos, 0, pinPos.length);
                        }
                    }
                    // gutter
                    if (ball[0] - 0.26F <= -1.0F || ball[0] + 0.26F >= 1.0F) {
                        ballVelocity[1] = 0.0F;
                        ballVelocity[5] = 0.0F;
                        if (ball[0] - 0.26F <= -1.0F) {
                            ball[0] = -0.74F;
                        } else {
                            ball[0] = 0.74F;
                        }
                    }
                    // Near the floor the ball stops falling.
                    if (ball[1] < 0.029999994F) {
                        ballVelocity[2] = 0.0F;
                    }
                }
                if (laneRules.mode == 4) {
                    laneRules.endSimulation();
                }
                // Playback only starts when the swipe passed every check above.
                setState(STATE_THROW);
            }
        }
    }

    /**
     * Places each sensor along the pin's axis: a point at height h leans sin(tilt) * h toward the
     * yaw direction and sits h * cos(tilt) above the pin's base y. Example: an upright pin (tilt
     * 0) puts every sensor straight above pos.
     */
    private static void computeSensorPoints(float[] verts, float[][] out, float[] pos) {
        for (int i = 0; i < PIN_SENSOR_INDICES.length; i++) {
            float height = verts[PIN_SENSOR_INDICES[i] * 2 + 1];
            float lean = (float) Math.sin(pos[4]) * height;
            out[i][0] = pos[0] + (float) Math.cos(pos[3]) * lean;
            out[i][1] = height * (float) Math.cos(pos[4]) + pos[1];
            out[i][2] = pos[2] - lean * (float) Math.sin(pos[3]);
        }
    }

    public static void release() {
        sInstance = null;
    }

    /**
     * The loop lets STATE_TITLE hand over to READY or TURN and still run that state's own entry
     * step.
     */
    private void setState(int newState) {
        while (true) {
            state = newState;
            switch (newState) {
                case STATE_READY:
                    // Re-applies the lane's current mode each time a roll becomes ready.
                    laneRules.setMode(laneRules.mode);
                    break;
                case STATE_SCORE_MIDFRAME:
                case STATE_SCORE:
                    // Timestamp for the scoreboard delay and for the automatic advance.
                    stateStartTime = System.currentTimeMillis();
                    break;
                case STATE_INSTRUCTION:
                    messageIndex = 0;
                    messageProgress = 0.0F;
                    messageTick = 0;
                    showMessageLine(0, true);
                    break;
                case STATE_GAMEOVER:
                    // A win offers the next stage; a tie or a loss offers a restart.
                    resultButtons[0] = UiState.getInstance().startButton;
                    if (scoreboardA.cumulativeScore(9) > scoreboardB.cumulativeScore(9)) {
                        resultButtons[1] = UiState.getInstance().nextStageButton;
                        break;
                    }
                    resultButtons[1] = UiState.getInstance().restartButton;
                    break;
                case STATE_TITLE:
                    // helpScreen above 1 means both help screens have been seen, so TITLE is
                    // skipped straight to play.
                    if (helpScreen > 1) {
                        if (gameMode == 0) {
                            newState = STATE_READY;
                            continue;
                        }
                        newState = STATE_TURN;
                        continue;
                    }
                    break;
                case STATE_ENDING:
                    // The ending dialog uses stage 5 and opponent 6, and the animation after it
                    // uses stage 4 and opponent 5; the menu's restart clamps both back.
                    flashFrames = 0;
                    fadeFrames = 0;
                    stage = 5;
                    opponentPlayer = 6;
                    showMessageLine(0, true);
                    break;
                case STATE_ENDING_ANIMATION:
                    blinkCounter = 0;
                    stage = 4;
                    opponentPlayer = 5;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Light 0 sits 0.5 right of the ball, 1 above it and 1 toward the bowler; light 1 is a point
     * light at (0, 0, z + 1.5). The ball also gets specular shine of 25.
     */
    private void setBallLight(GL10 gl, float x, float y, float z) {
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ballLightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, ballLightDiffuse, 0);
        lightPosCurrent[0] = 0.5F + x;
        lightPosCurrent[1] = y + 1.0F;
        lightPosCurrent[2] = 1.0F + z;
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, materialSpec, 0);
        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 25.0F);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosCurrent, 0);
        setLight(gl, 0.8F, 0.4F, 0.0F, 0.0F, z + 1.5F, 1, GL10.GL_LIGHT1);
    }

    /**
     * Two point lights at lightPos1 and lightPos2, each with ambient 0.8 and diffuse 1.
     */
    private void setStageLights(GL10 gl) {
        gl.glEnable(GL10.GL_LIGHTING);
        setLight(gl, 0.8F, 1.0F, lightPos1[0], lightPos1[1], lightPos1[2], 1, GL10.GL_LIGHT0);
        setLight(gl, 0.8F, 1.0F, lightPos2[0], lightPos2[1], lightPos2[2], 1, GL10.GL_LIGHT1);
    }

    /**
     * Mode 0 shows only the active board, centred. Two-player modes wait 500 ms after the state
     * began, then draw each name above its board.
     */
    private void drawScoreboards(GL10 gl) {
        if (gameMode == 0) {
            currentScoreboard().draw(gl, 0.0F, 0.0F);
        } else if (System.currentTimeMillis() - stateStartTime >= 500L) {
            UiState.getInstance().nameRenderer.drawName(gl, humanPlayer, false, -1.0F, GameView.pixelToY(105) + 0.08F,
                    0.6F, 5);
            scoreboardA.draw(gl, scoreLabelPos[0][0], scoreLabelPos[0][1] + 0.08F);
            UiState.getInstance().nameRenderer.drawName(gl, opponentPlayer, false, GameView.pixelToX(407),
                    GameView.pixelToY(240) + 0.13F, 0.6F, 5);
            scoreboardB.draw(gl, scoreLabelPos[1][0], scoreLabelPos[1][1] + 0.13F);
        }
    }

    /**
     * Draws the stage introduction text or the dialog between the players.
     */
    private void drawStory(GL10 gl) {
        // The intro text shows while messageIndex is still inside the text; once update pushes it
        // past the end, the dialog branch runs instead.
        if (state == STATE_INSTRUCTION && messageIndex < ResourceTable.stageIntros[stage].length()) {
            UiState.drawStoryBackground(gl);
            float top = GameView.viewHeight / 2.0F * 0.95F;
            float boxWidth = GameView.viewWidth * 0.94F;
            float boxHeight = GameView.viewHeight * 0.84F;
            Sprite.drawFrame(gl, ResourceTable.textureIds[19], ResourceTable.uv(19, 4), 0.0F, top, boxWidth, boxHeight, 24);
            float textWidth = boxWidth * 0.9F;
            float textHeight = 0.9F * boxHeight;
            textBounds[0] = -textWidth / 2.0F;
            // The text area is inset 5 percent of the box height from its top.
            textBounds[1] = top - (boxHeight - textHeight) / 2.0F - textHeight;
            textBounds[2] = textWidth / 2.0F;
            textBounds[3] = top - (boxHeight - textHeight) / 2.0F;
            // With adjustTextBox set, the text area moves right by 0.05, its right edge comes in
            // by 0.03, and both its top and bottom move down by 0.1.
            if (BaseActivity.adjustTextBox) {
                textBounds[0] += 0.05F;
                textBounds[2] += -0.03F;
                textBounds[3] += -0.1F;
                textBounds[1] += -0.1F;
            }
            // A thin line sweeps down the text area once every 30 ticks.
            ResourceTable.drawFrame(gl, 19, 3, 0.0F, textBounds[3] - textHeight * (messageTick % 30 / 30.0F), textWidth,
                    0.0125F, 24);
            // When drawText returns false, messageProgress grows by 0.07 for the next frame; the
            // adjustTextBox variant passes one extra false argument.
            if (BaseActivity.adjustTextBox
                    ? !ResourceTable.drawText(gl, ResourceTable.stageIntros[stage], messageIndex + 1, textBounds, 1.0F,
                    messageProgress, false)
                    : !ResourceTable.drawText(gl, ResourceTable.stageIntros[stage], messageIndex + 1, textBounds, 1.0F,
                    messageProgress)) {
                messageProgress += 0.07F;
            }
            // Once the whole intro shows, a marker blinks: it is visible for 200 ms out of every
            // 400 of update time.
            if (messageIndex == ResourceTable.stageIntros[stage].length() - 1 && lastUpdateTime % 400L / 200L == 0L) {
                ResourceTable.drawScaled(gl, 21, 2, 0.0F, GameView.scaleY(296, 320), 48, 1.5F);
            }
        } else {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.textureIds[18]);
            // Only the speaker's box and name are drawn, and that box's text advances one step per
            // frame until it has finished.
            int speaker = speakingPlayer();
            if (speaker == humanPlayer) {
                rollIndicatorA.draw(gl);
                UiState.getInstance().nameRenderer.drawName(gl, speaker, true, namePosX[0], namePosY[0], 1.0F, 5);
                if (!rollIndicatorA.isFinished()) {
                    rollIndicatorA.advance();
                }
            } else {
                rollIndicatorB.draw(gl);
                if (opponentPlayer == 6) {
                    speaker = 1;
                }
                if (opponentPlayer != 6 || dialogLine < 8) {
                    UiState.getInstance().nameRenderer.drawName(gl, speaker, true, namePosX[1], namePosY[1], 1.0F, 5);
                }
                if (!rollIndicatorB.isFinished()) {
                    rollIndicatorB.advance();
                }
            }
            // Icon side follows the same parity rule as showMessageLine, so the icon sits beside
            // the box that is speaking.
            int side;
            if (ResourceTable.humanSpeaksFirst[stage]) {
                side = dialogLine % 2;
            } else {
                side = 1 - dialogLine % 2;
            }
            float iconWidth = ResourceTable.frameWidth(19, ResourceTable.iconFrames[iconFrame], 720);
            float iconHeight = ResourceTable.frameHeight(19, ResourceTable.iconFrames[iconFrame], 360);
            Sprite.drawFrame(gl, ResourceTable.textureIds[19], ResourceTable.uvTable[19][ResourceTable.iconFrames[iconFrame]],
                    speakerIconPos[side][0], speakerIconPos[side][1], iconWidth, iconHeight, 20);
            // The icon animates by one frame per draw.
            iconFrame = (iconFrame + 1) % ResourceTable.iconFrames.length;
            // The ending advances only by tapping, so its dialog shows no next button.
            if (state != STATE_ENDING) {
                nextButton.draw(gl);
            }
        }
    }

    /**
     * Stores the current match so it can be resumed.
     */
    private void saveProgress() {
        // Only mode 2 keeps a save.
        if (gameMode == 2) {
            // Pin masks: GlUtil.setBit marks each standing pin at its index, and startGame reads
            // the masks back with getBit, treating an unset bit as a removed pin.
            int pins = 0;
            for (int i = 0; i < pinStatus.length; i++) {
                if (pinStatus[i] == 0) {
                    pins = GlUtil.setBit(pins, i);
                }
            }
            int prevPins = 0;
            for (int i = 0; i < pinStatusPrev.length; i++) {
                if (pinStatusPrev[i] == 0) {
                    prevPins = GlUtil.setBit(prevPins, i);
                }
            }
            // Slot 0 values go into the A fields and slot 1 values into the B fields, together
            // with the current state and the last thrower, so startGame can choose where to
            // resume.
            GameDatabase.instance.saveStoryPlayingInfo(activePlayer, stage, playerFrame[0], playerRoll[0], playerDone[0] ? 1 : 0,
                    playerFrame[1], playerRoll[1], playerDone[1] ? 1 : 0, pins, state, lastPlayer, prevPins);
        }
    }

    /**
     * Adds an eighth of the lane's sideForce to the spin in modes 1 and 4; other modes add
     * nothing.
     */
    private void applySpin() {
        switch (laneRules.mode) {
            case 1:
            case 4: {
                float spin = laneRules.sideForce / 8.0F;
                ballVelocity[5] = spin + ballVelocity[5];
                break;
            }
            default:
                break;
        }
    }

    /**
     * randomInt(8, 13) gives 8 to 12, so this returns 0.8^10 up to 1.2^10: about 0.107, 0.349, 1,
     * 2.59 or 6.19, each equally likely.
     */
    private float randomDeflection() {
        return (float) Math.pow(randomInt(8, 13) / 10.0, 10.0);
    }

    /**
     * Slot 0 is the human and slot 1 the other side; this is the index into playerFrame,
     * playerRoll and playerDone.
     */
    private int activePlayerSlot() {
        return activePlayer == humanPlayer ? 0 : 1;
    }

    private ScoreRenderer currentScoreboard() {
        return activePlayer == humanPlayer ? scoreboardA : scoreboardB;
    }

    /**
     * @return the player who says the current dialog line
     */
    private int speakingPlayer() {
        // Same parity rule as showMessageLine, but returning a player id instead of filling a box.
        int i = 0;
        if ((dialogLine % 2 == 0 && !ResourceTable.humanSpeaksFirst[stage])
                || (dialogLine % 2 == 1 && ResourceTable.humanSpeaksFirst[stage]))
            i = 1;
        return i == 1 ? opponentPlayer : humanPlayer;
    }

    /**
     * Clears the stored scores and resets the UI's needsRefresh flag.
     */
    private static void deleteSavedStory() {
        GameDatabase.instance.deleteStoryScore();
        UiState.getInstance().needsRefresh = false;
    }

    /**
     * Returns min up to max - 1. max must be larger than min, because Random.nextInt rejects a
     * bound of 0 or less.
     */
    public final int randomInt(int min, int max) {
        return random.nextInt(max - min) + min;
    }

    /**
     * Only records the tap; the next update acts on it, and the flag is dropped at the end of that
     * update either way.
     */
    public final void onTouch(float touchX, float touchY) {
        tapPending = true;
        this.touchX = touchX;
        this.touchY = touchY;
    }

    @Override
    public final void onButtonPressed(int id) {}

    /**
     * Turns off lighting and lights 0 to 5 and removes specular shine, so 2D drawing afterwards is
     * unlit.
     */
    public final void disableLights(GL10 gl) {
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_LIGHT0);
        gl.glDisable(GL10.GL_LIGHT1);
        gl.glDisable(GL10.GL_LIGHT2);
        gl.glDisable(GL10.GL_LIGHT3);
        gl.glDisable(GL10.GL_LIGHT4);
        gl.glDisable(GL10.GL_LIGHT5);
        gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, ambientNone, 0);
        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0.0F);
    }

    /**
     * Set lighting property for a specific light
     */
    public final void setLight(GL10 gl, float brightness, float diffuse, float x, float y, float z, int w, int lightSlot) {
        // brightness fills the ambient RGB and diffuse the diffuse RGB, with alpha left at 1. A w
        // of 1 gives a point light at (x, y, z), and 0 a directional one.
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(lightSlot);
        lightAmbient[0] = brightness;
        lightAmbient[1] = brightness;
        lightAmbient[2] = brightness;
        lightDiffuse[0] = diffuse;
        lightDiffuse[1] = diffuse;
        lightDiffuse[2] = diffuse;
        gl.glLightfv(lightSlot, GL10.GL_AMBIENT, lightAmbient, 0);
        gl.glLightfv(lightSlot, GL10.GL_DIFFUSE, lightDiffuse, 0);
        lightPos0[0] = x;
        lightPos0[1] = y;
        lightPos0[2] = z;
        lightPos0[3] = w;
        gl.glLightfv(lightSlot, GL10.GL_POSITION, lightPos0, 0);
    }

    public final void startGame(GL10 gl, int gameMode, int humanPlayer, int opponentPlayer, int stage,
                                StoryPlayingInfo saved) {
        this.gameMode = gameMode;
        this.humanPlayer = humanPlayer;
        this.opponentPlayer = opponentPlayer;
        this.stage = stage;
        // Counters are cleared and all ten pins racked before the mode's setup, so a loaded save
        // can then remove pins from a full rack.
        playerFrame[0] = 0;
        playerRoll[0] = 0;
        playerFrame[1] = 0;
        playerRoll[1] = 0;
        playerDone[0] = false;
        playerDone[1] = false;
        resetRack(true);
        switch (gameMode) {
            case 0:
                // Mode 0: the human plays alone, with the name panel fully up.
                activePlayer = humanPlayer;
                panelAlpha[0] = 1.0F;
                scoreboardA.reset();
                setState(STATE_TITLE);
                break;
            case 1:
                // Mode 1: the opponent throws first, so its panel starts up.
                activePlayer = opponentPlayer;
                panelAlpha[0] = 0.0F;
                panelAlpha[1] = 1.0F;
                scoreboardA.reset();
                scoreboardB.reset();
                setState(STATE_TITLE);
                break;
            case 2: {
                // A fresh record for tracking what has already been saved.
                this.lastSaved = GameDatabase.instance.newStoryPlayingInfo();
                if (saved != null) {
                    activePlayer = saved.activePlayer;
                    lastPlayer = saved.lastPlayer;
                    // The panel of the side that throws next starts up.
                    if (activePlayer == humanPlayer) {
                        panelAlpha[0] = 1.0F;
                        panelAlpha[1] = 0.0F;
                    } else {
                        panelAlpha[0] = 0.0F;
                        panelAlpha[1] = 1.0F;
                    }
                    // Scores come back from GameDatabase per stage, followed by the frame, roll
                    // and done values for each slot.
                    scoreboardA.rolls = GameDatabase.instance.loadStoryScore(stage, true);
                    scoreboardB.rolls = GameDatabase.instance.loadStoryScore(stage, false);
                    playerFrame[0] = saved.frameA;
                    playerRoll[0] = saved.rollA;
                    playerFrame[1] = saved.frameB;
                    playerRoll[1] = saved.rollB;
                    playerDone[0] = saved.doneA == 1;
                    playerDone[1] = saved.doneB == 1;
                    // Pins whose bit is clear in the saved masks are marked removed.
                    for (int i = 0; i < pinStatus.length; i++) {
                        if (GlUtil.getBit(saved.pins, i) == 0) {
                            pinStatus[i] = 3;
                        }
                    }
                    for (int i = 0; i < pinStatusPrev.length; i++) {
                        if (GlUtil.getBit(saved.prevPins, i) == 0) {
                            pinStatusPrev[i] = 3;
                        }
                    }
                    // A save taken mid-play resumes at the intro when nobody has bowled yet and at
                    // the title otherwise; saves taken in GAMEOVER, SCORE or TOTALS resume in that
                    // same state.
                    if (saved.state != STATE_GAMEOVER && saved.state != STATE_SCORE && saved.state != STATE_TOTALS) {
                        if (saved.frameA == 0 && saved.rollA == 0 && saved.frameB == 0 && saved.rollB == 0) {
                            setState(STATE_INSTRUCTION);
                        } else {
                            setState(STATE_TITLE);
                        }
                    } else {
                        setState(saved.state);
                    }
                    // lastSaved now matches the loaded game, so READY does not write the same
                    // save again at once.
                    StoryPlayingInfo last = this.lastSaved;
                    last.activePlayer = saved.activePlayer;
                    last.stage = saved.stage;
                    last.frameA = saved.frameA;
                    last.rollA = saved.rollA;
                    last.doneA = saved.doneA;
                    last.frameB = saved.frameB;
                    last.rollB = saved.rollB;
                    last.doneB = saved.doneB;
                    last.pins = saved.pins;
                    last.prevPins = saved.prevPins;
                    last.state = saved.state;
                    last.lastPlayer = saved.lastPlayer;
                    break;
                }
                // New mode 2 game: the opponent starts, both boards are cleared and stored, and
                // the intro plays.
                activePlayer = opponentPlayer;
                panelAlpha[0] = 0.0F;
                panelAlpha[1] = 1.0F;
                scoreboardA.reset();
                scoreboardB.reset();
                GameDatabase.instance.saveStoryScores(stage, scoreboardA.rolls, true);
                GameDatabase.instance.saveStoryScores(stage, scoreboardA.rolls, false);
                setState(STATE_INSTRUCTION);
                // Writes the starting position straight away.
                saveProgress();
                break;
            }
            default:
                break;
        }
        // Sound, lane and gesture state are reset on every start, and the looping track 7 begins.
        soundManager.reset();
        soundManager.loadStage(stage);
        laneRules.load(gl, stage);
        GameView.clearGestures();
        soundManager.play(7, true);
        menuShown = false;
        // View state 2 is the playing view, the one showMenu and hideMenu test for.
        gameView.setViewState(2);
        // Clears any leftover animation so that swipes are accepted at once.
        animating = false;
    }

    public final void setGameView(GameView gameView) {
        this.gameView = gameView;
    }

    @Override
    public final void onButtonClick(ButtonWidget button, int id) {
        // performClick passes the state the tap was seen in, so a click acts only if the game is
        // still in that state; STATE_MENU marks clicks from the pause menu.
        if (id == state) {
            switch (gameMode) {
                case 0:
                case 1:
                    switch (state) {
                        case STATE_READY:
                        case STATE_THROW:
                        case STATE_SCORE_MIDFRAME:
                        case STATE_SCORE:
                        case STATE_TURN:
                            // During play only the back button acts, and it opens the pause menu.
                            if (button == backButton) {
                                showMenu();
                            }
                            break;
                        case STATE_TOTALS:
                            // Start leaves to view state 1; restart begins the same match again.
                            if (button == UiState.getInstance().startButton) {
                                gameView.setViewState(1);
                                break;
                            }
                            if (button == UiState.getInstance().restartButton) {
                                startGame(glContext, gameMode, humanPlayer, opponentPlayer, stage, null);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (state) {
                        case STATE_READY:
                        case STATE_THROW:
                        case STATE_SCORE_MIDFRAME:
                        case STATE_SCORE:
                        case STATE_TURN:
                            if (button == backButton) {
                                showMenu();
                            }
                            break;
                        case STATE_INSTRUCTION:
                            if (button == nextButton) {
                                setState(STATE_TITLE);
                            }
                            break;
                        case STATE_GAMEOVER:
                            // Quit clears the save and leaves.
                            if (button == UiState.getInstance().quitButton) {
                                deleteSavedStory();
                                gameView.setViewState(1);
                                break;
                            }
                            if (button == UiState.getInstance().infoButton) {
                                // The info button opens ResourceTable.infoUrl() in another
                                // activity.
                                Uri uri = Uri.parse(ResourceTable.infoUrl());
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                gameView.hostActivity.startActivity(intent);
                                break;
                            }
                            for (int i = 0; i < resultButtons.length; i++) {
                                if (button == resultButtons[i]) {
                                    switch (i) {
                                        case 0:
                                            // On small screens, finishing stage 1 also clears the
                                            // save.
                                            if (BaseActivity.smallScreen && stage == 1) {
                                                deleteSavedStory();
                                            }
                                            gameView.setViewState(1);
                                            break;
                                        case 1:
                                            if (resultButtons[i] == UiState.getInstance().nextStageButton) {
                                                // On small screens, the next stage after stage 1
                                                // shows the extras overlay instead of starting a
                                                // match.
                                                if (BaseActivity.smallScreen && stage == 1) {
                                                    UiState.getInstance().refresh();
                                                    showExtras = true;
                                                    break;
                                                }
                                                // Next stage: the opponent id and the stage both go
                                                // up by one.
                                                startGame(glContext, gameMode, humanPlayer, ++opponentPlayer, stage + 1, null);
                                                break;
                                            }
                                            if (resultButtons[i] == UiState.getInstance().restartButton) {
                                                startGame(glContext, gameMode, humanPlayer, opponentPlayer, stage, null);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (id == STATE_MENU) {
            // Menu clicks are matched by their position in menuButtons and mapped through
            // buttonActions.
            for (int i = 0; i < menuButtons.length; i++) {
                if (menuButtons[i] == button) {
                    switch (buttonActions[i]) {
                        case 0:
                            hideMenu();
                            return;
                        case 1:
                            // Restart clamps stage to 4 and opponent to 5, the values the ending
                            // states may have pushed them past.
                            if (stage > 4) {
                                stage = 4;
                            }
                            if (opponentPlayer > 5) {
                                opponentPlayer = 5;
                            }
                            startGame(glContext, gameMode, humanPlayer, opponentPlayer, stage, null);
                            return;
                        case 2:
                            gameView.setViewState(1);
                            return;
                        case 3:
                            UiState.getInstance().quitRequested = true;
                            gameView.setViewState(1);
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * A finished swipe either throws the ball or moves it sideways before the throw.
     */
    public final void onGesture(float[] points, int count, boolean completed, long duration) {
        float minPower = 0.4F;
        // Swipes are ignored while an animation runs, and the synchronized block keeps gestures
        // from running through here at the same time.
        if (!animating) {
            synchronized (this) {
                if (completed) {
                    switch (state) {
                        case STATE_READY:
                            // Only the human's swipes act, and only in READY; the computer throws
                            // from update.
                            if (humanPlayer == activePlayer) {
                                if (GameView.screenToGlY(points[(count - 1) * 2 + 1]) >= throwLineY && !menuShown) {
                                    // Drag speed is the upward distance over the duration, clamped
                                    // to [0.4, 0.75] as throw power: a drag of 0.3 becomes 0.4 and
                                    // one of 1.0 becomes 0.75.
                                    float drag = -(points[(count - 1) * 2 + 1] - points[1]) / duration;
                                    throwBall(points, count, !(drag < 0.4F) ? drag > 0.75F ? 0.75F : drag : minPower);
                                    break;
                                }
                                if (GameView.screenToGlY(points[(count - 1) * 2 + 1]) < throwLineY && count > 1
                                        && !menuShown && state != STATE_ING) {
                                    // Only segments that move more sideways than vertically slide
                                    // the ball. Each move is scaled by laneScreenWidth, and the
                                    // result is kept within x ±0.48.
                                    for (int i = 2; i <= count; i++) {
                                        float x1 = GameView.screenToGlX(points[(i - 2) * 2]);
                                        float y1 = GameView.screenToGlY(points[(i - 2) * 2 + 1]);
                                        float x2 = GameView.screenToGlX(points[(i - 1) * 2]);
                                        float y2 = GameView.screenToGlY(points[(i - 1) * 2 + 1]);
                                        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
                                            // Example: a move of half of laneScreenWidth gives a
                                            // shift of 1.0, which the clamp below cuts to 0.48.
                                            float shift = (x2 - x1) / laneScreenWidth * 2.0F;
                                            float[] ball = ballPath[frameIndex];
                                            ball[0] = shift + ball[0];
                                            if (ballPath[frameIndex][0] < -0.48000002F) {
                                                ballPath[frameIndex][0] = -0.48000002F;
                                            } else if (ballPath[frameIndex][0] > 0.48000002F) {
                                                ballPath[frameIndex][0] = 0.48000002F;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Uniform value from min up to, but not including, max.
     */
    public final float randomFloat(float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    /**
     * Draw objects
     */
    public final void draw(GL10 gl) {
        if (state != STATE_ENDING_ANIMATION && (state != STATE_ENDING || dialogLine < 8)
                && (state != STATE_INSTRUCTION || messageIndex >= ResourceTable.stageIntros[stage].length())) {
            gameView.beginScene(gl);
            laneRules.drawLane(gl);
            // Lanes other than modes 0 and 3 always light the ball from above and nearby; in modes
            // 0 and 3 the ball switches to a dim side light once it is past the deck edge at z
            // -39.
            if (laneRules.mode != 0 && laneRules.mode != 3) {
                setBallLight(gl, ballPath[frameIndex][0], ballPath[frameIndex][1], ballPath[frameIndex][2]);
            } else if (ballPath[frameIndex][2] <= -39.0F) {
                float lightY = ballPath[frameIndex][1] + 3.0F;
                float lightZ = ballPath[frameIndex][2] + 2.0F;
                gl.glEnable(GL10.GL_LIGHTING);
                gl.glEnable(GL10.GL_LIGHT0);
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, sideLightColor, 0);
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, sideLightDiffuse, 0);
                lightPosCurrent[1] = lightY;
                lightPosCurrent[2] = lightZ;
                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosCurrent, 0);
            } else {
                setBallLight(gl, ballPath[frameIndex][0], ballPath[frameIndex][1], ballPath[frameIndex][2]);
            }
            // Ball transform: move to the frame's position, turn by the spin angle about z, then
            // roll about x, both angles in degrees.
            gl.glPushMatrix();
            gl.glTranslatef(ballPath[frameIndex][0], ballPath[frameIndex][1], ballPath[frameIndex][2]);
            gl.glRotatef(ballPath[frameIndex][4], 0.0F, 0.0F, 1.0F);
            gl.glRotatef(ballPath[frameIndex][3], 1.0F, 0.0F, 0.0F);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.ballTextures[laneRules.mode]);
            gl.glEnable(GL10.GL_TEXTURE_2D);
            ballMesh.draw(gl);
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glPopMatrix();
            // Lights are cleared after the ball so the pins can set their own.
            disableLights(gl);
            if (laneRules.mode != 0 && laneRules.mode != 3) {
                setStageLights(gl);
                setFillLight(gl, -2.0F, 0.0F, -37.2189F);
            }
            // Pin buffers are bound once, and each standing pin only sets its transform before
            // drawElements.
            pinMesh.bindBuffers(gl);
            for (int pin = 0; pin < 10; pin++) {
                if (pinStatus[pin] != 3) {
                    float[] pos = pinTrajectory[frameIndex][pin];
                    // Modes 0 and 3 light each pin by its position: on the deck it gets the fill
                    // light plus stage or side lights, past the deck three dim lights.
                    if (laneRules.mode == 0 || laneRules.mode == 3) {
                        if (pos[2] >= -39.0F) {
                            setFillLight(gl, 0.0F, 0.5F, -36.2189F);
                            if (laneRules.mode == 3) {
                                setStageLights(gl);
                            } else {
                                gl.glEnable(GL10.GL_LIGHTING);
                                gl.glEnable(GL10.GL_LIGHT0);
                                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, sideLightColor, 0);
                                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, sideLightDiffuse, 0);
                                gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPos1, 0);
                                gl.glEnable(GL10.GL_LIGHT1);
                                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, sideLightColor, 0);
                                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, sideLightDiffuse, 0);
                                gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, lightPos2, 0);
                            }
                        } else {
                            setLight(gl, 0.2F, 0.2F, -0.8F, 1.5F, -38.0F, 1, GL10.GL_LIGHT0);
                            setLight(gl, 0.2F, 0.2F, 0.0F, 2.6F, -38.0F, 1, GL10.GL_LIGHT1);
                            setLight(gl, 0.2F, 0.2F, 0.8F, 1.5F, -38.0F, 1, GL10.GL_LIGHT2);
                        }
                    }
                    gl.glPushMatrix();
                    // The mesh is offset along its tilt so a pin tips over around its base.
                    // Upright the offsets are (0, 0.24), which cancel the -0.24 below; lying flat
                    // at yaw 0 they are (0.24, 0.076256).
                    float x = 0.24F * (float) (Math.sin(pos[4]) * Math.cos(pos[3]));
                    float y = 0.24F * (float) Math.cos(pos[4]) + 0.076256F * (float) Math.sin(pos[4]);
                    gl.glTranslatef(x + pos[0], y + (pos[1] - 0.24F), pos[2]);
                    gl.glRotatef((float) Math.toDegrees(pos[3]), 0.0F, 1.0F, 0.0F);
                    gl.glRotatef(-(float) Math.toDegrees(pos[4]), 0.0F, 0.0F, 1.0F);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.textureIds[ResourceTable.pinTexture(laneRules.mode)]);
                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    pinMesh.drawElements(gl);
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    gl.glPopMatrix();
                    if (laneRules.mode == 0 || laneRules.mode == 3) {
                        disableLights(gl);
                    }
                }
            }
            // The client arrays enabled for the pins are turned off before the 2D drawing.
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
            disableLights(gl);
            // aiming guides
            if (state == STATE_READY || state == STATE_TITLE) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.textureIds[13]);
                gl.glPushMatrix();
                gl.glTranslatef(ballPath[frameIndex][0], 0.0F, ballPath[frameIndex][2] - 1.3F);
                gl.glRotatef(90.0F, 0.0F, 1.0F, 0.0F);
                aimLineMesh.draw(gl);
                gl.glPopMatrix();
                gl.glPushMatrix();
                gl.glTranslatef(ballPath[frameIndex][0] + 0.156F, 0.0F, ballPath[frameIndex][2]);
                aimArrowMesh.draw(gl);
                gl.glPopMatrix();
                gl.glPushMatrix();
                gl.glTranslatef(ballPath[frameIndex][0] - 0.156F, 0.0F, ballPath[frameIndex][2]);
                gl.glRotatef(180.0F, 0.0F, 1.0F, 0.0F);
                aimArrowMesh.draw(gl);
                gl.glPopMatrix();
            }
            // Lane effects are drawn inside the 3D scene and the foreground after endScene.
            laneRules.drawEffects(gl);
            gameView.endScene(gl);
            laneRules.drawForeground(gl);
        } else {
            gameView.endScene(gl);
        }
        switch (state) {
            case STATE_READY:
            case STATE_THROW:
            case STATE_SCORE_MIDFRAME:
            case STATE_SCORE:
            case STATE_TURN:
                // Name panels show in every play state except SCORE and are hidden while the ball
                // rolls.
                if (state != STATE_SCORE) {
                    // In mode 0 the loop stops after slot 0.
                    for (int player = 0; player < 2 && (gameMode != 0 || player != 1); player++) {
                        if (panelAlpha[player] > 0.0F && state != STATE_THROW) {
                            float nameHeight = UiState.getInstance().nameRenderer.nameHeight(player == 0 ? humanPlayer
                                    : opponentPlayer);
                            float bottom = -GameView.viewHeight / 2.0F;
                            // The panel rises from the bottom of the view by nameHeight times
                            // panelAlpha.
                            float nameY = nameHeight * panelAlpha[player] + bottom - 0.05F;
                            float nameX = gameMode != 0 && player == 0 ? -1.0F : 0.48333332F;
                            UiState.getInstance().nameRenderer.drawName(gl, player == 0 ? humanPlayer : opponentPlayer,
                                    false, nameX, nameY, 1.0F, 9);
                            // The icon appears only once the panel is almost fully up.
                            if (panelAlpha[player] >= 0.9F) {
                                Vec2 size = ResourceTable.size(16, player == 0 ? 9 : 8, 720, 360);
                                float iconX = gameMode != 0 && player == 0 ? GameView.scaleX(55, 480)
                                        : GameView.scaleX(417, 480);
                                Sprite.drawFrame(gl, ResourceTable.textureIds[16], ResourceTable.uv(16, player == 0 ? 9 : 8),
                                        iconX, GameView.scaleY(180, 320), size.x, size.y, 20);
                            }
                        }
                    }
                }
                backButton.draw(gl);
                break;
            default:
                break;
        }
        switch (state) {
            case STATE_READY:
            case STATE_THROW:
            case STATE_SCORE_MIDFRAME:
            case STATE_SCORE:
            case STATE_TOTALS:
            case STATE_TURN:
            case STATE_GAMEOVER: {
                if (BaseActivity.smallScreen) {
                    GameView.beginSmallScreenScale();
                }
                gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.textureIds[13]);
                // Pixel offset of the board: 6, or -4 on small screens 480 wide or less.
                int compensate = (BaseActivity.smallScreen && GameView.screenWidth <= 480 ? -10 : 0) + 6;
                if (cachedBoard != null) {
                    cachedBoard.draw(gl);
                } else {
                    boardSprite.drawAt(gl, compensate, 6, 9);
                    cachedBoard = boardSprite.snapshot();
                }
                // Score and result screens draw pinStatusPrev, the rack as it was before the
                // reset, so they show how the roll ended.
                int[] pinData = state != STATE_SCORE && state != STATE_SCORE_MIDFRAME && state != STATE_TOTALS
                        && state != STATE_GAMEOVER ? pinStatus : pinStatusPrev;
                for (int i = 0; i < 10; i++) {
                    if (pinData[i] != 3) {
                        if (cachedPins[i] != null) {
                            cachedPins[i].draw(gl);
                        } else {
                            pinSprite.drawAt(gl, pinPixelPos[i][0] + compensate, pinPixelPos[i][1] + 6, 48);
                            cachedPins[i] = pinSprite.snapshot();
                        }
                    }
                }
                if (BaseActivity.smallScreen) {
                    GameView.endSmallScreenScale();
                }
                break;
            }
            default:
                break;
        }
        switch (state) {
            case STATE_SCORE_MIDFRAME:
                // strike or spare text
                if (strikeFlag == 1) {
                    // The strike image shrinks from scale 3.0 at framesWaited 1 to 1.5 at 6.
                    ResourceTable.drawScaled(gl, 15, 0, 0.0F, 0.0F, 48, 1.5F * (2.0F - (framesWaited - 1) / 5.0F));
                    break;
                }
                // The spare image slides in from x -1.1 at framesWaited 1 to the centre at 6.
                ResourceTable.drawScaled(gl, 15, 1, (5 - (framesWaited - 1)) / 5.0F * -1.1F, 0.0F, 48, 1.5F);
                break;
            case STATE_SCORE:
                drawScoreboards(gl);
                break;
            case STATE_TOTALS:
                switch (gameMode) {
                    case 0:
                        scoreboardA.draw(gl, 0.0F, 0.0F);
                        UiState.getInstance().startButton.draw(gl);
                        UiState.getInstance().restartButton.draw(gl);
                        break;
                    default: {
                        drawScoreboards(gl);
                        int scoreA = scoreboardA.cumulativeScore(9);
                        int scoreB = scoreboardB.cumulativeScore(9);
                        // The result image is chosen by comparing the final totals: table 22 frame
                        // 0 when scoreA is higher, frame 4 on a tie, and table 18 frame 5 when it
                        // is lower. Its scale grows from 0 to 1 over framesWaited 1 to 6.
                        ResourceTable.drawScaled(gl, scoreA < scoreB ? 18 : 22, scoreA > scoreB ? 0 : scoreA == scoreB ? 4 : 5,
                                0.0F, 0.0F, 48, (framesWaited - 1) / 5.0F);
                        if (gameMode == 1) {
                            UiState.getInstance().startButton.draw(gl);
                            UiState.getInstance().restartButton.draw(gl);
                        }
                        break;
                    }
                }
                break;
            case STATE_INSTRUCTION:
                drawStory(gl);
                break;
            case STATE_GAMEOVER:
                drawScoreboards(gl);
                resultButtons[0].draw(gl);
                resultButtons[1].draw(gl);
                // The extras overlay dims the screen and adds the summary board, a banner and the
                // quit and info buttons.
                if (showExtras) {
                    UiState.getInstance().dimScreen(gl);
                    UiState.getInstance().summaryBoard.draw(gl, 0.0F, 0.0F);
                    Vec2 size = ResourceTable.size(14, 0, 720, 480);
                    Sprite.drawFrame(gl, ResourceTable.textureIds[14], ResourceTable.uv(14, 0), 0.0F, 0.1F, size.x,
                            size.y);
                    UiState.getInstance().quitButton.draw(gl);
                    UiState.getInstance().infoButton.draw(gl);
                }
                break;
            case STATE_TITLE:
                switch (helpScreen) {
                    case 0: {
                        Vec2 size = ResourceTable.size(17, 6, 720, 360);
                        Sprite.drawFrame(gl, ResourceTable.textureIds[17], ResourceTable.uv(17, 6), 0.0F,
                                GameView.scaleY(255, 320), size.x, size.y);
                        Vec2 handSize = ResourceTable.size(16, 25, 720, 360);
                        // The hand slides from x about -0.154 to 0.142 as handHint goes from 0 to
                        // 1.
                        Sprite.drawFrame(gl, ResourceTable.textureIds[16], ResourceTable.uv(16, 25),
                                -0.15416664F + 0.2958333F * handHint, GameView.scaleY(320, 320) + handSize.y / 2.0F,
                                handSize.x, handSize.y, 33);
                        break;
                    }
                    case 1: {
                        Vec2 size = ResourceTable.size(17, 12, 720, 360);
                        Sprite.drawFrame(gl, ResourceTable.textureIds[17], ResourceTable.uv(17, 12), 0.0F,
                                GameView.scaleY(255, 320), size.x, size.y);
                        gl.glBindTexture(GL10.GL_TEXTURE_2D, ResourceTable.textureIds[13]);
                        scoreFrameMesh.draw(gl);
                        Vec2 handSize = ResourceTable.size(16, 25, 720, 360);
                        float top = GameView.scaleY(214, 320);
                        float bottom = GameView.scaleY(180, 320);
                        // Second help screen: the hand moves between the scaled rows 214 and 180.
                        Sprite.drawFrame(gl, ResourceTable.textureIds[16], ResourceTable.uv(16, 25), GameView.scaleX(385, 480),
                                top + (bottom - top) * handHint, handSize.x, handSize.y);
                        break;
                    }
                    default:
                        break;
                }
                break;
            case STATE_ENDING:
                if (dialogLine >= 8) {
                    ResourceTable.drawFrame(gl, 11, 9, 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight, 48);
                    if (speakingPlayer() == opponentPlayer) {
                        ResourceTable.drawScaled(gl, 11, 8, GameView.scaleX(345, 480), rollIndicatorB.currentY(), 20, 2.0F);
                    }
                }
                drawStory(gl);
                // white flash
                if (flashFrames > 0) {
                    // White overlay fading with flashFrames: alpha 255 at 10 ticks and 127 at 5.
                    // The texture is created and deleted on every frame.
                    int texture = GlUtil.loadBitmapTexture(gl, GlUtil.createArgbBitmap(flashFrames * 255 / 10, 255, 255, 255));
                    Sprite.drawFrame(gl, texture, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight, 48);
                    gl.glDeleteTextures(1, new int[]{texture}, 0);
                }
                // fade to black
                if (fadeFrames > 0) {
                    // Black overlay growing with fadeFrames, for example alpha 127 at 15 ticks.
                    int texture = GlUtil.loadBitmapTexture(gl, GlUtil.createArgbBitmap(fadeFrames * 255 / 30, 0, 0, 0));
                    Sprite.drawFrame(gl, texture, 0.0F, 0.0F, 1.0F, 1.0F, 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight, 48);
                    gl.glDeleteTextures(1, new int[]{texture}, 0);
                }
                break;
            case STATE_ENDING_ANIMATION:
                ResourceTable.drawFrame(gl, 11, 9, 0.0F, 0.0F, GameView.viewWidth, GameView.viewHeight, 48);
                ResourceTable.drawScaled(gl, 18, 6, 0.0F, GameView.scaleY(61, 320), 48, 1.5F);
                ResourceTable.drawScaled(gl, 21, 4, GameView.scaleX(27, 480), GameView.scaleY(118, 320), 48, 1.5F);
                ResourceTable.drawScaled(gl, 21, 4, GameView.scaleX(453, 480), GameView.scaleY(118, 320), 48, 1.5F);
                // blinkCounter cycles through the three title frames, and its parity blinks the
                // prompt drawn below.
                ResourceTable.drawScaled(gl, 22, ResourceTable.titleFrames[blinkCounter++ % 3], 0.0F,
                        GameView.scaleY(118, 320), 48, 1.5F);
                ResourceTable.drawScaled(gl, 21, 3, 0.0F, GameView.scaleY(194, 320), 48, 1.5F);
                if (blinkCounter % 2 == 0) {
                    ResourceTable.drawScaled(gl, 21, 2, 0.0F, GameView.scaleY(296, 320), 48, 1.5F);
                }
                break;
            default:
                break;
        }
        // The menu overlay also shows in STATE_ING, but only once showMenu has built it.
        if ((menuShown || state == STATE_ING) && menuPanel != null && menuButtons != null) {
            UiState.getInstance().dimScreen(gl);
            menuPanel.drawAt(gl, GameView.scaleX(366, 480), 0.0F, 48);
            for (int i = 0; i < menuButtons.length; i++) {
                if (menuButtons[i] != null) {
                    menuButtons[i].draw(gl);
                }
            }
        }
    }

    /**
     * Create game assets
     */
    public final void createAssets() {
        // Needs gameView for the model files, so setGameView must come first; loadTextures in turn
        // depends on the buttons built here.
        cameraRig = CameraRig.getInstance();
        ballModel = new BallModel();
        pinModel = new PinModel();
        // The model files are scaled on load to pin size and to ball size.
        pinMesh = ModelLoader.load(this.gameView.getContext(), net.gamefang.app.magicbowling.lite.R.raw.spin_ced,
                0.18780893F, 0.18780893F, 0.18780893F);
        ballMesh = ModelLoader.load(this.gameView.getContext(), net.gamefang.app.magicbowling.lite.R.raw.ball_ced,
                0.0325F, 0.0325F, 0.0325F);
        laneRules = new LaneRules(this, gameView);
        float[] uvs = GlUtil.normalizeRect(uvRects[aimArrowRectIndex], 512, 256);
        // Quad for the second help screen, spanning scaled x 352 to 391 and y 50 to 264 at z -1,
        // reusing the aim arrow's texture area.
        float[] verts = {GameView.scaleX(391, 480), GameView.scaleY(264, 320), -1.0F,
                GameView.scaleX(391, 480), GameView.scaleY(50, 320), -1.0F,
                GameView.scaleX(352, 480), GameView.scaleY(264, 320), -1.0F,
                GameView.scaleX(352, 480), GameView.scaleY(50, 320), -1.0F};
        scoreFrameMesh = new Mesh(uvs, verts);
        titleSprite = new Sprite(new int[]{0, 160, 318, 0}, 512);
        pauseSprite = new Sprite(new int[]{0, 291, 414, 175}, 512);
        // The pause art is shown at 90 percent of its size.
        pauseSprite.width *= 0.9F;
        pauseSprite.height *= 0.9F;
        backPanel = new Sprite(new int[]{6, 511, 275, 451}, 512);
        barPanel = new Sprite(new int[]{0, 451, 292, 384}, 512);

        float width = GameView.scaleWidth(48, 480);
        float height = GameView.scaleHeight(22, 320);
        // The next button's hit area is the top-right corner of the view, width by height.
        float[] hitbox = {GameView.viewWidth / 2.0F - width, GameView.viewHeight / 2.0F - height,
                GameView.viewWidth / 2.0F, GameView.viewHeight / 2.0F};
        Sprite up = new Sprite(width, height, ResourceTable.uv(16, 17));
        Sprite down = new Sprite(width, height, ResourceTable.uv(16, 18));
        // The next and back buttons share one screen spot; drawStory shows the next button and the
        // play states show the back button.
        nextButton = new ButtonWidget(GameView.pixelToX(446), GameView.pixelToY(16), down, up, hitbox);
        nextButton.setScale(1.5F);

        // Back button height is 7.9 percent of the view height, and its hit area is that corner.
        float backHeight = 0.079166666F * GameView.viewHeight;
        float[] backHitbox = {GameView.viewWidth / 2.0F - 0.12777779F, GameView.viewHeight / 2.0F - backHeight,
                GameView.viewWidth / 2.0F, GameView.viewHeight / 2.0F};
        Sprite backUp = new Sprite(0.12777779F, backHeight, ResourceTable.uvTable[23][1]);
        Sprite backDown = new Sprite(0.12777779F, backHeight, ResourceTable.uvTable[23][0]);
        backButton = new ButtonWidget(GameView.pixelToX(446), GameView.pixelToY(16), backDown, backUp, backHitbox);
        backButton.setScale(1.5F);
        soundManager = SoundManager.getInstance();

        // Speech box areas for the human side and the other side, converted from pixel rects.
        float[] boxA = GameView.rectToGl(new int[]{0, 155, 456, 36});
        float[] boxB = GameView.rectToGl(new int[]{22, 316, 479, 199});
        float indicatorBottom = GameView.pixelToHeight(291);
        rollIndicatorA = new RollIndicator(ResourceTable.uvTable[18][2], boxA, GameView.pixelToHeight(134), indicatorBottom);
        rollIndicatorB = new RollIndicator(ResourceTable.uvTable[18][2], boxB, GameView.pixelToHeight(8), indicatorBottom);
        namePosX[0] = GameView.pixelToX(8);
        namePosY[0] = GameView.pixelToY(150);
        namePosX[1] = GameView.pixelToX(353);
        namePosY[1] = GameView.pixelToY(311);

        speakerIconPos[0][0] = GameView.pixelToX(426);
        speakerIconPos[0][1] = GameView.pixelToY(144);
        speakerIconPos[1][0] = GameView.pixelToX(332);
        speakerIconPos[1][1] = GameView.pixelToY(302);

        Vec2 size = ResourceTable.size(14, 0, 720, 480);
        // The banner sits around y 0.1, with a hit area 1.2 times its height.
        float y = 0.1F - size.y / 2.0F - size.y / 8.0F;
        float[] titleBounds = {-size.x / 2.0F, y, size.x / 2.0F, size.y * 1.2F + y};
        titleBanner = new ButtonWidget(0.0F, y, null, null, titleBounds);
        // Small screens shrink the board and the pin icons to five sixths.
        if (BaseActivity.smallScreen) {
            boardSprite.width *= 0.8333333F;
            boardSprite.height *= 0.8333333F;
            pinSprite.width *= 0.8333333F;
            pinSprite.height *= 0.8333333F;
        }
    }

    public final void loadTextures() {
        // On a new GL context the boards are made again and keep the rolls bowled so far
        ScoreRenderer oldA = scoreboardA, oldB = scoreboardB;
        scoreboardA = new ScoreRenderer(ResourceTable.textureIds[13]);
        scoreboardB = new ScoreRenderer(ResourceTable.textureIds[13]);
        // On the first call there is no old board, so both start empty.
        if (oldA != null) {
            scoreboardA.rolls = oldA.rolls;
            scoreboardB.rolls = oldB.rolls;
        }
        scoreLabelPos[0][0] = GameView.pixelToX(224);
        scoreLabelPos[0][1] = GameView.pixelToY(136);
        scoreLabelPos[1][0] = GameView.pixelToX(257);
        scoreLabelPos[1][1] = GameView.pixelToY(268);
        // The button sprites are pointed at the new texture ids.
        backButton.normalSprite().setTexture(ResourceTable.textureIds[23]);
        backButton.pressedSprite().setTexture(ResourceTable.textureIds[23]);
        nextButton.normalSprite().setTexture(ResourceTable.textureIds[16]);
        nextButton.pressedSprite().setTexture(ResourceTable.textureIds[16]);
    }

    /**
     * Show the options menu
     */
    public final void showMenu() {
        try {
            if (gameView != null) {
                // menuShown is set even when the view is not in state 2, so update stops the game
                // logic either way.
                menuShown = true;
                if (soundManager != null) {
                    soundManager.pauseAll();
                }
                // The menu is built once on first use, then the view is paused.
                if (gameView.viewState == 2) {
                    if (menuButtons == null) {
                        // Prebuild menu
                        Sprite frameNormal = UiState.getInstance().frameSprites[0].copyNormal();
                        frameNormal.setTexture(ResourceTable.textureIds[1]);
                        Sprite framePressed = UiState.getInstance().frameSprites[0].copyPressed();
                        framePressed.setTexture(ResourceTable.textureIds[1]);
                        menuButtons = new ButtonWidget[buttonIds.length];
                        // Stack height is the buttons plus 0.3 of a button between each pair: four
                        // buttons of height h give 4h + 0.9h = 4.9h.
                        float total = frameNormal.height * menuButtons.length;
                        float stackHeight = frameNormal.height * (menuButtons.length - 1) * 0.3F + total;
                        // The first button's centre sits half a button below the top of the stack,
                        // or 20 scaled pixels lower on small screens.
                        float top = stackHeight / 2.0F - frameNormal.height / 2.0F
                                - GameView.scaleHeight(BaseActivity.smallScreen ? 20 : 0, 320);
                        float spacing = GameView.scaleHeight(BaseActivity.smallScreen ? 10 : 0, 320);
                        float panelHeight = stackHeight * 1.1F;
                        float panelWidth = frameNormal.width * 1.2F;
                        for (int i = 0; i < menuButtons.length; i++) {
                            Vec2 normalSize = ResourceTable.size(buttonIds[i][0], buttonIds[i][1], 720, 360);
                            Sprite labelNormal = new Sprite(normalSize.x, normalSize.y,
                                    ResourceTable.uv(buttonIds[i][0], buttonIds[i][1]));
                            labelNormal.setTexture(ResourceTable.textureIds[buttonIds[i][0]]);
                            Vec2 pressedSize = ResourceTable.size(buttonIds[i][0], buttonIds[i][2], 720, 360);
                            Sprite labelPressed = new Sprite(pressedSize.x, pressedSize.y,
                                    ResourceTable.uv(buttonIds[i][0], buttonIds[i][2]));
                            labelPressed.setTexture(ResourceTable.textureIds[buttonIds[i][0]]);
                            // Each button is 1.3 heights below the one before, less the
                            // small-screen spacing.
                            menuButtons[i] = new ButtonWidget(GameView.scaleX(366, 480),
                                    top - i * (frameNormal.height * 1.3F - spacing), frameNormal, labelNormal, framePressed,
                                    labelPressed);
                        }
                        // The panel is 10 percent taller than the stack and 20 percent wider than
                        // a button.
                        menuPanel = new Sprite(panelWidth, panelHeight, ResourceTable.uv(16, 0));
                        menuPanel.setTexture(ResourceTable.textureIds[16]);
                    }
                    gameView.pause();
                }
            }
        } catch (Exception e) {
            // Any failure while building is logged, and menuShown stays set.
            Log.e(TAG, "", e);
        }
    }

    public final boolean isMenuShown() {
        return menuShown;
    }

    /**
     * Hide the options menu
     */
    public final void hideMenu() {
        if (gameView != null) {
            UiState ui = UiState.getInstance();
            // While playing on, the menu closes and the looping track 7 restarts if it has
            // stopped; when quitting or leaving to view state 1, all sound stops instead.
            if (!ui.quitRequested && gameView.viewState != 1) {
                menuShown = false;
                if (soundManager.players[7] != null && !soundManager.players[7].isPlaying()) {
                    soundManager.play(7, true);
                }
            } else {
                soundManager.stopAll();
            }
            // The view resumes only while playing; otherwise the UI is dismissed.
            if (gameView.viewState == 2 && !ui.quitRequested) {
                gameView.resume();
            } else {
                ui.dismiss();
            }
        }
    }

    public final boolean onBackPressed() {
        // Back is always consumed: it leaves from STATE_ING and otherwise toggles the menu.
        if (state == STATE_ING) {
            gameView.setViewState(1);
        } else if (menuShown) {
            hideMenu();
        } else {
            showMenu();
        }
        return true;
    }

    public final float getBallZ() {
        return ballPath[frameIndex][2];
    }

    /**
     * Advance the animation frame
     */
    public final boolean update() {
        // Game logic runs only with the menu closed and outside STATE_ING; otherwise a tap is
        // checked against the menu buttons.
        if (!menuShown && state != STATE_ING) {
            switch (state) {
                case STATE_READY:
                case STATE_THROW:
                case STATE_SCORE_MIDFRAME:
                case STATE_SCORE:
                case STATE_TURN:
                    // In the play states, a tap on the back button clicks it with the current
                    // state as id.
                    if (tapPending && backButton.contains(touchX, touchY)) {
                        tapPending = false;
                        soundManager.play(11, false);
                        backButton.performClick(1, this, state);
                    }
                    break;
                default:
                    break;
            }
            switch (state) {
                case STATE_READY: {
                    // Saves only when the frame, roll, done flags, player or stage changed since
                    // the last save; lastSaved serves as the record of what was written.
                    if (gameMode == 2 && (lastSaved.activePlayer != activePlayer || lastSaved.stage != stage
                            || lastSaved.frameA != playerFrame[0] || lastSaved.rollA != playerRoll[0]
                            || lastSaved.doneA != (playerDone[0] ? 1 : 0) || lastSaved.frameB != playerFrame[1]
                            || lastSaved.rollB != playerRoll[1] || lastSaved.doneB != (playerDone[1] ? 1 : 0))) {
                        saveProgress();
                        lastSaved.activePlayer = activePlayer;
                        lastSaved.stage = stage;
                        lastSaved.frameA = playerFrame[0];
                        lastSaved.rollA = playerRoll[0];
                        lastSaved.doneA = playerDone[0] ? 1 : 0;
                        lastSaved.frameB = playerFrame[1];
                        lastSaved.rollB = playerRoll[1];
                        lastSaved.doneB = playerDone[1] ? 1 : 0;
                    }
                    // pulse the aiming guide
                    aimAngle = (float) (aimAngle + Math.PI / 4);
                    float[] guideVerts = aimArrowMesh.vertices();
                    // Vertices 1 and 3 are the arrow tips, and their x swings between 0.468 and
                    // 0.572.
                    guideVerts[9] = guideVerts[3] = 0.52F + (float) Math.sin(aimAngle) * 0.52F * 0.1F;
                    aimArrowMesh.updateVertices();
                    // the computer player builds a swipe of its own
                    if (activePlayer != humanPlayer) {
                        // Computer swipe: 16 to 19 points spanning 78 to 87 percent of the screen
                        // height, starting 90 to 95 percent of the way down, with a sideways bend
                        // of up to a quarter of an amplitude of up to a fifth of the width.
                        int pointCount = randomInt(16, 20);
                        float length = GameView.screenHeight * randomInt(78, 88) / 100;
                        float centerX = GameView.screenWidth / 2;
                        float startY = GameView.screenHeight * randomInt(90, 96) / 100;
                        float bend = random.nextFloat() / 4.0F;
                        float amplitude = randomInt(0, GameView.screenWidth / 5);
                        for (int i = 0; i < pointCount; i++) {
                            // The bulge sin(pi * i / (n - 1)) is zero at both ends and peaks in
                            // the middle, so the swipe bows out but starts and ends at the centre.
                            computerSwipe[i * 2] = (float) Math.sin(Math.PI * i / (pointCount - 1)) * amplitude * bend
                                    + centerX;
                            // Each point is length / n higher than the last, which makes an upward
                            // swipe.
                            computerSwipe[i * 2 + 1] = startY - length / pointCount * i;
                        }
                        float leftWeight = 0.0F;
                        float rightWeight = 0.0F;
                        int standing = 0;
                        for (int i = 0; i < pinStatus.length; i++) {
                            if (pinStatus[i] == 0) {
                                // Pins 1, 3, 6 and 7 count as left and pins 2, 5, 8 and 9 as
                                // right; pins 0 and 4 only count as standing.
                                if (i != 1 && i != 3 && i != 6 && i != 7) {
                                    if (i == 2 || i == 8 || i == 5 || i == 9) {
                                        rightWeight += pinFallWeights[i];
                                    }
                                } else {
                                    leftWeight += pinFallWeights[i];
                                }
                                standing++;
                            }
                        }
                        float angle;
                        // The angle is random within an 8-degree window shifted one degree toward
                        // the heavier side: [-5, 3) when the sum is negative, [-3, 5) when
                        // positive, and [-4, 4) for a full rack or a zero sum. Example: only pins
                        // 6 and 7 standing sum to -1.5 and use the first window.
                        if (standing != 10 && leftWeight + rightWeight != 0.0F) {
                            if (leftWeight + rightWeight < 0.0F) {
                                angle = randomFloat(0.0F, 8.0F) - 5.0F;
                            } else {
                                angle = randomFloat(0.0F, 8.0F) - 3.0F;
                            }
                        } else {
                            angle = randomFloat(0.0F, 8.0F) - 4.0F;
                        }
                        float curveFactor;
                        switch (stage) {
                            case 1:
                            case 4:
                                // Stages 1 and 4 subtract a bias of about 26 degrees, scaled by
                                // the aspect ratio over 1.5, a ±8 percent factor and
                                // laneRules.progress() / 3; the same progress raises curveFactor.
                                angle -= 26.0F * ((float) GameView.screenWidth / GameView.screenHeight / 1.5F)
                                        * randomFloat(0.92F, 1.08F) * (laneRules.progress() / 3.0F);
                                curveFactor = 1.0F + randomFloat(0.0F, laneRules.progress() / 3.0F * 0.5F);
                                break;
                            default:
                                curveFactor = 1.0F;
                                break;
                        }
                        Matrix matrix = new Matrix();
                        // Rotating about the point (0, screenHeight), the bottom-left corner,
                        // swings the whole swipe.
                        matrix.setRotate(angle, 0.0F, GameView.screenHeight);
                        matrix.mapPoints(computerSwipe, 0, computerSwipe, 0, pointCount);
                        // Power lies between 0.4 + 0.175 * curveFactor and 0.75, so from 0.575 to
                        // 0.75 when curveFactor is 1.
                        throwBall(computerSwipe, pointCount, randomFloat(0.4F + 0.175F * curveFactor, 0.75F));
                    }
                    break;
                }
                case STATE_THROW: {
                    // The rolling sound plays at the first playback frame: sound 4 on lane mode 2
                    // and sound 5 otherwise.
                    if (frameIndex == 1) {
                        if (laneRules.mode == 2) {
                            soundManager.play(4, false);
                        } else {
                            soundManager.play(5, false);
                        }
                    } else if (frameIndex > firstTouchFrame) {
                        int moving = 0;
                        for (int i = 0; i < pinStatus.length; i++) {
                            if (pinStatus[i] == 1 || pinStatus[i] == 2) {
                                moving++;
                            }
                        }
                        soundManager.playPinHits(moving);
                        firstTouchFrame = 99999;
                    } else if (frameIndex > firstGutterFrame) {
                        // Play gutter sound
                        soundManager.play(6, false);
                        firstGutterFrame = 99999;
                    }
                    // Advance frame, faster once the ball reached the pins
                    if (frameIndex < lastFrameIndex - 1) {
                        frameIndex++;
                        if (frameIndex == lastFrameIndex - 1) {
                            // Example: with lastFrameIndex 37, playback steps one frame at a time
                            // up to 36, then jumps by 9, 8, 7, 6, 5 and 5, reaching 45, 53, 60, 66
                            // and 71.
                            stepSpeed = 9;
                        }
                    } else {
                        frameIndex += stepSpeed;
                        if (stepSpeed > 5) {
                            stepSpeed--;
                        }
                    }
                    // While still playing, only the camera moves.
                    if (frameIndex < 240 && frameIndex < stopFrame) {
                        // camera follows the ball
                        float[] ball = ballPath[frameIndex];
                        if (ball[2] > -36.7189F) {
                            // progress is 0 at z -1.5 and 1 at z -36.7189; at z -19.1 it is about
                            // 0.5.
                            float progress = (-ball[2] - 1.5F) / 35.2189F;
                            // The camera target is 5 plus a bob of up to 2 behind the ball, and
                            // moveTo's first value drops from 20 to 15 over the roll. Beyond 90
                            // percent only part of the gap is closed, from all of it down to half.
                            float bob = (float) (Math.sin(Math.PI * 3 / 4 * progress) * 2.0);
                            float distance = ball[2] + 5.0F + bob - cameraRig.position[2];
                            float eased = progress >= 0.9F
                                    ? distance * ((1.0F - (progress - 0.9F) * 10.0F) / 2.0F + 0.5F) : distance;
                            cameraRig.moveTo(20.0F - progress * 5.0F, eased + cameraRig.position[2]);
                        }
                        break;
                    }
                    // Playback has ended: every pin not standing is removed and counted, including
                    // pins already removed by an earlier roll of the frame.
                    int knocked = 0;
                    for (int i = 0; i < pinStatus.length; i++) {
                        if (pinStatus[i] != 0) {
                            knocked++;
                            pinStatus[i] = 3;
                        }
                    }
                    int scored = 0;
                    strikeFlag = 0;
                    // Tenth frame: rolls that follow a strike or spare face a fresh rack, so
                    // knocked is used as is; after an open earlier roll that roll's count is
                    // subtracted.
                    if (playerFrame[activePlayerSlot()] == 9) {
                        switch (playerRoll[activePlayerSlot()]) {
                            case 0:
                                if (knocked == 10) {
                                    strikeFlag = 1;
                                }
                                break;
                            case 1:
                                // Example: a first roll of 10 followed by 10 again is a second
                                // strike; a first roll of 7 with knocked now 10 scores 3 and
                                // counts as a spare.
                                if (currentScoreboard().getRoll(9, 0) == 10) {
                                    if (knocked == 10) {
                                        strikeFlag = 1;
                                    }
                                    break;
                                }
                                scored = knocked - currentScoreboard().getRoll(9, 0);
                                if (knocked == 10) {
                                    strikeFlag = 2;
                                }
                                knocked = scored;
                                break;
                            case 2: {
                                ScoreRenderer board = currentScoreboard();
                                // -1 marks a roll not yet bowled and is counted as 0.
                                int first = board.rolls[9][0] == -1 ? 0 : board.rolls[9][0];
                                int firstTwo = (board.rolls[9][1] == -1 ? 0 : board.rolls[9][1]) + first;
                                if (currentScoreboard().getRoll(9, 0) == 10) {
                                    if (currentScoreboard().getRoll(9, 1) == 10) {
                                        if (knocked == 10) {
                                            strikeFlag = 1;
                                        }
                                        break;
                                    }
                                    scored = knocked - currentScoreboard().getRoll(9, 1);
                                    if (knocked == 10) {
                                        strikeFlag = 2;
                                    }
                                    knocked = scored;
                                    break;
                                }
                                if (firstTwo == 10) {
                                    if (knocked == 10) {
                                        strikeFlag = 1;
                                    }
                                    break;
                                }
                                knocked = scored;
                                break;
                            }
                            default:
                                knocked = scored;
                                break;
                        }
                    } else {
                        // Frames 0 to 8: roll 1 scores only the new pins. Example: after a first
                        // roll of 6, a total of 9 down scores 3, and a total of 10 is a spare.
                        switch (playerRoll[activePlayerSlot()]) {
                            case 0:
                                if (knocked == 10) {
                                    strikeFlag = 1;
                                }
                                break;
                            case 1:
                                scored = knocked - currentScoreboard().getRoll(playerFrame[activePlayerSlot()], 0);
                                if (knocked == 10) {
                                    strikeFlag = 2;
                                }
                                knocked = scored;
                                break;
                            default:
                                knocked = scored;
                                break;
                        }
                    }
                    if (strikeFlag == 2) {
                        soundManager.play(10, false);
                    } else if (strikeFlag == 1) {
                        soundManager.play(9, false);
                    }
                    // A strike or spare plays a five-tick animation, a finished frame shows the
                    // scores, and otherwise the next roll is readied. The rest of this block still
                    // runs in the same tick.
                    if (strikeFlag != 0) {
                        setState(STATE_SCORE_MIDFRAME);
                        framesWaited = 1;
                        animating = true;
                        animFrames = 5;
                        startTime = System.currentTimeMillis();
                    } else if (playerFrame[activePlayerSlot()] < 9 && playerRoll[activePlayerSlot()] == 1
                            || playerFrame[activePlayerSlot()] == 9 && (playerRoll[activePlayerSlot()] == 2
                            || playerRoll[activePlayerSlot()] == 1 && currentScoreboard().getRoll(9, 0) != 10)) {
                        setState(STATE_SCORE);
                    } else {
                        setState(STATE_READY);
                    }
                    boolean advanced = false;
                    ScoreRenderer board = currentScoreboard();
                    int frame = playerFrame[activePlayerSlot()];
                    int roll = playerRoll[activePlayerSlot()];
                    // The roll is stored at the frame and roll where it was bowled, before the
                    // counters move on.
                    board.rolls[frame][roll] = knocked;
                    if (gameMode == 2) {
                        // Mode 2 saves that frame's rolls straight away and flags the UI for a
                        // refresh.
                        int savedFrame = playerFrame[activePlayerSlot()];
                        GameDatabase.instance.saveStoryScore(stage, savedFrame, currentScoreboard().rolls[savedFrame],
                                activePlayer == humanPlayer);
                        UiState.getInstance().needsRefresh = true;
                    }
                    if (playerFrame[activePlayerSlot()] == 9) {
                        // Tenth frame: roll 0 always continues; roll 1 finishes this side only
                        // when the frame is open and the first roll was not a strike; roll 2
                        // always finishes it.
                        switch (playerRoll[activePlayerSlot()]) {
                            case 0:
                                playerRoll[activePlayerSlot()]++;
                                break;
                            case 1:
                                switch (strikeFlag) {
                                    case 0:
                                        if (currentScoreboard().getRoll(9, 0) == 10) {
                                            playerRoll[activePlayerSlot()]++;
                                            break;
                                        }
                                        playerFrame[activePlayerSlot()] = 0;
                                        playerRoll[activePlayerSlot()] = 0;
                                        playerDone[activePlayerSlot()] = true;
                                        advanced = true;
                                        break;
                                    case 1:
                                    case 2:
                                        playerRoll[activePlayerSlot()]++;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                playerFrame[activePlayerSlot()] = 0;
                                playerRoll[activePlayerSlot()] = 0;
                                playerDone[activePlayerSlot()] = true;
                                advanced = true;
                                break;
                            default:
                                advanced = false;
                                break;
                        }
                    } else if (playerRoll[activePlayerSlot()] == 0) {
                        // Frames 0 to 8: a strike moves to the next frame at roll 0, anything else
                        // moves to roll 1, and roll 1 moves to the next frame.
                        if (strikeFlag == 1) {
                            playerFrame[activePlayerSlot()]++;
                            advanced = true;
                        } else {
                            playerRoll[activePlayerSlot()]++;
                        }
                    } else if (playerRoll[activePlayerSlot()] == 1) {
                        playerRoll[activePlayerSlot()] = 0;
                        playerFrame[activePlayerSlot()]++;
                        advanced = true;
                    }
                    // Only standing pins are re-racked for a second roll; a finished frame, a
                    // strike or a spare gets all ten.
                    if (!advanced && strikeFlag == 0) {
                        resetRack(false);
                    } else {
                        resetRack(true);
                    }
                    // A side that has just finished with an open roll goes to the score screen.
                    if (playerDone[activePlayerSlot()] && strikeFlag == 0) {
                        setState(STATE_SCORE);
                    }
                    lastPlayer = activePlayer;
                    // In the two-side modes the turn passes after each completed frame, including
                    // the last.
                    if ((gameMode == 2 || gameMode == 1) && advanced) {
                        if (activePlayer == humanPlayer) {
                            activePlayer = opponentPlayer;
                        } else {
                            activePlayer = humanPlayer;
                        }
                    }
                    // Saves, and drops any swipes made during playback.
                    saveProgress();
                    GameView.clearGestures();
                    break;
                }
                case STATE_SCORE_MIDFRAME:
                    // Five ticks of animation run before any tap counts.
                    if (framesWaited <= 5) {
                        framesWaited++;
                        break;
                    }
                    if (!tapPending && System.currentTimeMillis() - startTime <= 1500L) {
                        break;
                    }
                    tapPending = false;
                    // Outside the tenth frame (roll 9, 0 still -1), or once this side is done, the
                    // scores show; a strike or spare within the tenth frame goes straight to the
                    // next roll.
                    if (currentScoreboard().getRoll(9, 0) == -1) {
                        setState(STATE_SCORE);
                        break;
                    }
                    if (playerDone[activePlayerSlot()]) {
                        setState(STATE_SCORE);
                        break;
                    }
                    setState(STATE_READY);
                    break;
                case STATE_SCORE:
                    // Waits for a tap, except that in modes 1 and 2 a finished human moves on by
                    // itself.
                    if (!tapPending && (!playerDone[lastPlayer == humanPlayer ? 0 : 1] || lastPlayer != humanPlayer
                            || gameMode == 0)) {
                        break;
                    }
                    tapPending = false;
                    // Once the human has just finished, the match ends and the totals show.
                    if (playerDone[lastPlayer == humanPlayer ? 0 : 1] && lastPlayer == humanPlayer) {
                        setState(STATE_TOTALS);
                        if (gameMode == 2) {
                            boolean won = scoreboardA.cumulativeScore(9) > scoreboardB.cumulativeScore(9);
                            soundManager.play(won ? 1 : 2, false);
                            // A win raises the unlocked stage to at least this stage while it is
                            // below 4, and stores it.
                            if (won && UiState.getInstance().unlockedStage < 4) {
                                UiState.getInstance().unlockedStage = Math.max(UiState.getInstance().unlockedStage, stage);
                                GameDatabase.instance.saveUnlockedStage(UiState.getInstance().unlockedStage);
                            }
                        }
                        framesWaited = 1;
                        animating = true;
                        animFrames = 20;
                        // The human's total is stored as a high score under a generated name.
                        GameDatabase.instance.saveHiscore("name" + System.currentTimeMillis(),
                                scoreboardA.cumulativeScore(9), scoreboardA.rolls);
                        saveProgress();
                        break;
                    }
                    // Mode 0 goes straight to the next roll; the two-side modes switch panels
                    // first.
                    if (gameMode != 2 && gameMode != 1) {
                        setState(STATE_READY);
                        break;
                    }
                    setState(STATE_TURN);
                    break;
                case STATE_TOTALS:
                    if (framesWaited <= 5) {
                        framesWaited++;
                        break;
                    }
                    // In modes 0 and 1, taps go to the start and restart buttons.
                    if (tapPending) {
                        tapPending = false;
                        switch (gameMode) {
                            case 0:
                            case 1:
                                if (UiState.getInstance().startButton.contains(touchX, touchY)) {
                                    soundManager.play(11, false);
                                    UiState.getInstance().startButton.performClick(1, this, state);
                                    break;
                                }
                                if (UiState.getInstance().restartButton.contains(touchX, touchY)) {
                                    soundManager.play(11, false);
                                    UiState.getInstance().restartButton.performClick(1, this, state);
                                }
                                break;
                            case 2:
                                // Winning stage 4 in mode 2 clears the save and starts the ending;
                                // otherwise the results screen follows.
                                if (scoreboardA.cumulativeScore(9) - scoreboardB.cumulativeScore(9) > 0 && stage == 4) {
                                    deleteSavedStory();
                                    setState(STATE_ENDING);
                                    break;
                                }
                                showExtras = false;
                                setState(STATE_GAMEOVER);
                                saveProgress();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case STATE_INSTRUCTION:
                    if (tapPending) {
                        tapPending = false;
                        // first tap shows the whole text, second one closes it
                        if (messageIndex < ResourceTable.stageIntros[stage].length() - 1) {
                            messageIndex = ResourceTable.stageIntros[stage].length() - 1;
                            break;
                        }
                        if (messageIndex == ResourceTable.stageIntros[stage].length() - 1) {
                            messageIndex++;
                            break;
                        }
                        if (nextButton.contains(touchX, touchY)) {
                            soundManager.play(11, false);
                            nextButton.performClick(1, this, state);
                        } else if (ResourceTable.storyLines[stage].length - 1 > dialogLine) {
                            showMessageLine(dialogLine + 1, false);
                        } else {
                            setState(STATE_TITLE);
                        }
                        // After any dialog tap, the opponent is the side to throw.
                        activePlayer = opponentPlayer;
                        break;
                    }
                    // Without a tap, the text reveals one more character per tick.
                    if (messageIndex < ResourceTable.stageIntros[stage].length() - 1) {
                        messageIndex++;
                    }
                    messageTick++;
                    break;
                case STATE_TURN: {
                    // The panels cross-fade by 0.1 per tick, so a full switch takes ten ticks, and
                    // play resumes once the active panel is fully up and the other fully down.
                    int slot;
                    if (activePlayer == humanPlayer) {
                        slot = 0;
                    } else {
                        slot = 1;
                    }
                    for (int i = 0; i < 2; i++) {
                        if (i == slot) {
                            panelAlpha[i] += 0.1F;
                            if (panelAlpha[i] >= 1.0F) {
                                panelAlpha[i] = 1.0F;
                            }
                        } else {
                            panelAlpha[i] -= 0.1F;
                            if (panelAlpha[i] <= 0.0F) {
                                panelAlpha[i] = 0.0F;
                            }
                        }
                    }
                    if (panelAlpha[slot] >= 1.0F && panelAlpha[1 - slot] <= 0.0F) {
                        setState(STATE_READY);
                    }
                    break;
                }
                case STATE_GAMEOVER:
                    // tapPending is left set here and cleared at the end of update.
                    if (tapPending) {
                        if (showExtras) {
                            if (UiState.getInstance().quitButton.contains(touchX, touchY)) {
                                soundManager.play(11, false);
                                UiState.getInstance().quitButton.performClick(1, this, state);
                                break;
                            }
                            if (UiState.getInstance().infoButton.contains(touchX, touchY)) {
                                soundManager.play(11, false);
                                UiState.getInstance().infoButton.performClick(1, this, state);
                            }
                            break;
                        }
                        // A tap on a result button clicks it, and only the first button hit acts.
                        for (int i = 0; i < resultButtons.length; i++) {
                            if (resultButtons[i].contains(touchX, touchY)) {
                                soundManager.play(11, false);
                                resultButtons[i].performClick(1, this, state);
                                break;
                            }
                        }
                    }
                    break;
                case STATE_TITLE:
                    if (tapPending) {
                        tapPending = false;
                        // Two help screens (helpScreen 0 and 1); the next tap starts play.
                        if (++helpScreen > 1) {
                            if (gameMode == 0) {
                                setState(STATE_READY);
                            } else {
                                setState(STATE_TURN);
                            }
                        }
                    }
                    // The hand swings back and forth: past 1 the step becomes -0.1, and below 0 it
                    // becomes +0.1.
                    handHint += handHintStep;
                    if (handHint > 1.0F) {
                        handHintStep = -0.1F;
                        break;
                    }
                    if (handHint < 0.0F) {
                        handHintStep = 0.1F;
                    }
                    break;
                case STATE_ENDING:
                    if (tapPending) {
                        tapPending = false;
                        if (flashFrames <= 0 && ResourceTable.storyLines[stage].length - 1 > dialogLine) {
                            showMessageLine(dialogLine + 1, false);
                            if (dialogLine == 8) {
                                flashFrames = 10;
                            }
                        }
                    }
                    if (flashFrames > 0) {
                        flashFrames--;
                    }
                    // On the last line the fade counts up on each tick, and after 31 ticks the
                    // final screen appears.
                    if (ResourceTable.storyLines[stage].length - 1 == dialogLine && ++fadeFrames > 30) {
                        setState(STATE_ENDING_ANIMATION);
                    }
                    break;
                case STATE_ENDING_ANIMATION:
                    // Any tap on the final screen leaves to view state 1.
                    if (tapPending) {
                        tapPending = false;
                        gameView.setViewState(1);
                    }
                    break;
                default:
                    break;
            }
        } else if (tapPending) {
            tapPending = false;
            if (menuButtons != null) {
                for (int i = 0; i < menuButtons.length; i++) {
                    // Each menu button under the tap is clicked with STATE_MENU as id.
                    if (menuButtons[i].contains(touchX, touchY)) {
                        soundManager.play(11, false);
                        menuButtons[i].performClick(1, this, STATE_MENU);
                    }
                }
            }
        }
        // Lane mode 4 moves its bumper on every tick while the menu is closed, in every state.
        switch (laneRules.mode) {
            case 4:
                if (!menuShown) {
                    laneRules.step(1);
                }
                break;
            default:
                break;
        }
        // animFrames is checked before it is decreased, so a value of 5 keeps the animation
        // running for six ticks.
        if (animating && animFrames-- <= 0) {
            animating = false;
        }
        // Any tap left unhandled this tick is dropped.
        tapPending = false;
        lastUpdateTime = System.currentTimeMillis();
        // Always reports true.
        return true;
    }
}
