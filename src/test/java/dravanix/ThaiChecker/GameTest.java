/*
 * Robolectric tests drive the Game activity the way a user would. launch stores a saved game in
 * preferences and starts the activity with a mode, and touch and drag press square centres. choose
 * picks menu and dialog items, and draw renders onDraw into a bitmap so pixel colours can be read.
 * Game keeps its state in static fields, so each test resets the settings first, and tests that
 * launch twice reset other fields themselves. saved and board build positions in the same digit
 * string that Game reads back.
 */
package dravanix.ThaiChecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/**
 * Native graphics gives real pixels when drawing to a Bitmap, so the colour checks work.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /** Settings of a saved game: black to move, no loser, two players, easy, names shown, no animation. */
    static final String TWO_PLAYERS = "20200120";
    /** Black man (2,5) steps, red man (5,2) steps, black captures it: a finished game, black won. */
    static final String BLACK_WON = saved("11200120" + "202534000" + "105243000" + "203452143", 5, 2, Game.BLACK);

    /**
     * Kept so that tests can pause, resume, stop and destroy the activity.
     */
    private ActivityController<Game> controller;
    private Game game;
    private CheckerBoard board;

    @Before
    public void resetSettings() {
        // Game keeps its settings in static fields, which outlive an activity.
        Game.reverseWhite = 0;
        Game.header_name = 1;
        Game.playAnimate = 0;
        Game.gameDiff = 0;
    }

    /** The string Game saves: the playable squares in its order, then the settings and moves. */
    static String saved(String rest, int... pieces) {
        int[][] position = new int[8][8];
        // Pieces come as triples of column, row and piece, so saved(x, 2, 5, Game.BLACK) sets
        // position[2][5].
        for (int k = 0; k < pieces.length; k += 3)
            position[pieces[k]][pieces[k + 1]] = pieces[k + 2];
        StringBuilder buf = new StringBuilder();
        // Column by column over the playable squares, one digit each, the order Game's reader
        // expects.
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (Game.possible_square(i, j))
                    buf.append(position[i][j]);
        return buf + rest;
    }

    /**
     * mode reaches Game as the KEY_DIFFICULTY extra.
     */
    private void launch(int mode, String saved) {
        // commit() writes synchronously, so the string is stored before the activity reads it.
        if (saved != null)
            RuntimeEnvironment.getApplication().getSharedPreferences("Game", 0).edit()
                    .putString(Game.PREF_PUZZLE, saved).commit();
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(Game.KEY_DIFFICULTY, mode);
        controller = Robolectric.buildActivity(Game.class, intent).setup();
        game = controller.get();
        board = game.checkerBoard;
        // Runs work posted to the main looper, such as handler messages, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the square drawn in screen column x and row y. */
    private void touch(int action, int x, int y) {
        // A touch on the centre of screen square (x, y) is at left + (x + 0.5) * size. With the
        // board turned, screen (6, 1) is board (7 - 6, 7 - 1) = (1, 6).
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                board.left + (x + 0.5f) * board.size, board.top + (y + 0.5f) * board.size, 0));
    }

    private void drag(int fromX, int fromY, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // MOVE only updates the finger position; UP decides the move.
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private void dragFirstLegalMove() {
        // Board coordinates are used as screen ones, which holds only while the board is not
        // turned.
        int[] move = Move.legalMoves(game.position, Game.toMove).firstElement();
        drag(move[0], move[1], move[2], move[3]);
    }

    private void choose(int menuItem, int item) {
        shadowOf(game).clickMenuItem(menuItem);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private Bitmap draw() {
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        // Calls onDraw directly rather than waiting for DrawThread.
        board.onDraw(new Canvas(bitmap));
        return bitmap;
    }

    private int pixel(Bitmap bitmap, int x, int y) {
        // A piece's disc covers its square's centre, so a red pixel shows a white piece and a
        // black pixel a black one.
        return bitmap.getPixel((int) (board.left + (x + 0.5f) * board.size), (int) (board.top + (y + 0.5f) * board.size));
    }

    private void click(int button) {
        game.findViewById(button).performClick();
    }

    @Test
    public void firstRunOpensOnePlayerGame() {
        launch(2, null);
        assertEquals(1, Game.numPlayer);
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                // White men fill rows 0 and 1 and black men rows 6 and 7, on playable squares
                // only.
                int expected = !Game.possible_square(i, j) ? Game.EMPTY
                        : j < 2 ? Game.WHITE : j > 5 ? Game.BLACK : Game.EMPTY;
                assertEquals(expected, game.position[i][j]);
            }
        assertEquals("Black to move", game.toMoveLabel);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.playbackLayout).getVisibility());
        LinearLayout main = game.findViewById(R.id.mainLayout);
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof AdView);
        Bitmap bitmap = draw();
        assertEquals(Color.RED, pixel(bitmap, 0, 1));
        assertEquals(Color.BLACK, pixel(bitmap, 1, 6));
    }

    @Test
    public void computerAnswersAnimatedMove() {
        Game.playAnimate = 1;
        launch(1, null);
        drag(1, 6, 2, 5);
        assertEquals(Game.BLACK, game.position[2][5]);
        // After the human's step the computer's answer is recorded too, and done at 1 shows the
        // slide ran all eight frames.
        assertEquals(2, Game.actMsgList.size());
        assertEquals(Game.WHITE, Game.actMsgList.get(1).who);
        assertEquals(Game.BLACK, Game.toMove);
        assertEquals(1f, board.drawPMT.done, 0);
    }

    @Test
    public void refusedMovesChangeNothing() {
        // The white man on (3,4) with (4,3) empty puts a capture due, so every plain step must be
        // refused, and position, turn and move list stay unchanged.
        launch(-1, saved(TWO_PLAYERS, 2, 5, Game.BLACK, 3, 4, Game.WHITE, 6, 5, Game.BLACK));
        int[][] before = Engine.copy_board(game.position);
        drag(2, 5, 1, 6); // backward
        drag(2, 5, 3, 4); // onto a piece
        drag(2, 5, 0, 3); // too far
        drag(2, 5, 1, 4); // a step while a capture is due
        // A step by another piece while a capture is due.
        drag(6, 5, 5, 4);
        assertTrue(Arrays.deepEquals(before, game.position));
        assertEquals(Game.BLACK, Game.toMove);
        assertTrue(Game.actMsgList.isEmpty());
    }

    @Test
    public void multiCaptureKeepsTheTurn() {
        // The first jump lands on (4,3), from where (5,2) can be taken, so the turn stays black
        // until the second jump. White still has a piece afterwards.
        launch(-1, saved(TWO_PLAYERS, 2, 5, Game.BLACK, 3, 4, Game.WHITE, 5, 2, Game.WHITE, 0, 1, Game.WHITE));
        drag(2, 5, 4, 3);
        assertEquals(Game.EMPTY, game.position[3][4]);
        assertEquals(Game.BLACK, Game.toMove);
        drag(4, 3, 6, 1);
        assertEquals(Game.EMPTY, game.position[5][2]);
        assertEquals(Game.BLACK, game.position[6][1]);
        assertEquals(Game.WHITE, Game.toMove);
    }

    @Test
    public void twoPlayersMoveInTurn() {
        launch(2, saved(TWO_PLAYERS));
        drag(1, 6, 2, 5);
        assertEquals(Game.WHITE, Game.toMove);
        assertEquals(1, Game.actMsgList.size());
        drag(0, 1, 1, 2);
        assertEquals(Game.WHITE, game.position[1][2]);
        assertEquals(Game.BLACK, Game.toMove);
        assertEquals("Black to move", game.toMoveLabel);
    }

    @Test
    public void computerPlaysItselfToTheEnd() {
        // A fixed seed fixes the engine's random choice among equal moves, so the whole game
        // repeats on each run.
        Engine.random.setSeed(11);
        launch(0, saved(TWO_PLAYERS));
        assertFalse(Game.running);
        assertTrue(Arrays.asList("Black wins!", "Red wins!", "Draw Game").contains(game.toMoveLabel));
        assertEquals(View.VISIBLE, game.findViewById(R.id.playbackLayout).getVisibility());
        for (int k = 0; k < Game.actMsgList.size(); k++)
            assertEquals(k % 2 == 0 ? Game.BLACK : Game.WHITE, Game.actMsgList.get(k).who);
    }

    @Test
    public void gameEndsWithWinOrDraw() {
        launch(-1, saved(TWO_PLAYERS, 2, 5, Game.BLACK, 3, 4, Game.WHITE));
        drag(2, 5, 4, 3);
        assertEquals("Black wins!", game.toMoveLabel);
        assertFalse(Game.running);
        assertEquals(View.VISIBLE, game.findViewById(R.id.playbackLayout).getVisibility());

        // The black king slides over the empty (1,6), takes the white man on (2,5) and lands on
        // (3,4), which leaves one king a side.
        launch(-1, saved(TWO_PLAYERS, 0, 7, Game.BKING, 2, 5, Game.WHITE, 4, 1, Game.WKING));
        drag(0, 7, 3, 4);
        assertEquals("Draw Game", game.toMoveLabel);
    }

    @Test
    public void replayStepsThroughTheGame() throws InterruptedException {
        launch(-1, BLACK_WON);
        int[][] end = Engine.copy_board(game.position);
        int[][] opening = board(2, 5, Game.BLACK, 5, 2, Game.WHITE);
        // Four clicks against three moves: the test expects the extra click to leave the opening
        // position as it is.
        for (int k = 0; k < 4; k++)
            click(R.id.stepback_button);
        assertTrue(Arrays.deepEquals(opening, game.position));
        for (int k = 0; k < 4; k++)
            click(R.id.stepforward_button);
        assertTrue(Arrays.deepEquals(end, game.position));
        click(R.id.play_button);
        // Waits up to 500 times 10 ms for the replay to finish.
        for (int wait = 0; game.playView && wait < 500; wait++)
            Thread.sleep(10);
        assertTrue(Arrays.deepEquals(end, game.position));
        // Index 2 is the last of the three moves.
        assertEquals(2, game.replayObj.displayIndex);
        // A step back between two pauses leaves the final board to be saved.
        controller.pause().resume();
        click(R.id.stepback_button);
        controller.pause();
        assertTrue(Arrays.deepEquals(end, game.position));
        // Destroying the activity ends its threads.
        Thread replay = game.replayObj, pieceMove = board.drawPMT;
        controller.stop().destroy();
        replay.join(1000);
        pieceMove.join(1000);
        assertFalse(replay.isAlive() || pieceMove.isAlive());
    }

    /** A board holding the given pieces, as triples of column, row and piece. */
    static int[][] board(int... pieces) {
        // Goes through Game.fromPuzzleString, so the board is exactly what Game makes of the
        // string.
        return Game.fromPuzzleString(saved("", pieces));
    }

    @Test
    public void touchAfterTheEndPlaysAgain() {
        launch(-1, saved("22200120", 3, 4, Game.WHITE));
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        assertTrue(Game.running);
        assertEquals("Red to move", game.toMoveLabel);
        assertEquals(Game.WHITE, game.position[0][1]);
        assertEquals(Game.BLACK, game.position[1][6]);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.playbackLayout).getVisibility());
    }

    @Test
    public void continueRestoresTheGame() {
        launch(1, null);
        drag(1, 6, 2, 5);
        // Changed before the activity is saved; the fields are then altered so that only a restore
        // can bring them back.
        Game.gameDiff = 2;
        int[][] position = Engine.copy_board(game.position);
        controller.pause().stop().destroy();
        Game.gameDiff = 0;
        Game.numPlayer = 2;
        Game.actMsgList.clear();
        launch(-1, null);
        assertTrue(Arrays.deepEquals(position, game.position));
        assertEquals(Game.BLACK, Game.toMove);
        assertEquals(1, Game.numPlayer);
        assertEquals(2, Game.gameDiff);
        assertEquals(2, Game.actMsgList.size());
        assertEquals(5, Game.actMsgList.get(0).toY);
    }

    @Test
    public void difficultySetsSearchDepth() {
        launch(1, null);
        int[][] position = board(4, 1, Game.WHITE, 5, 4, Game.BLACK, 7, 6, Game.WHITE);
        int[] result = new int[4];
        choose(R.id.set_difficulty, 0);
        // MiniMax reads Game.gameDiff, which is 0 here. With the first choice the engine crowns at
        // (6,7), gaining KING - MAN = 20 at once; with the third, its deeper search picks (4,1) to
        // (5,2) instead.
        Engine.MiniMax(position, 0, game.maxDepth, result, Game.WHITE);
        assertArrayEquals(new int[] {7, 6, 6, 7}, result);
        choose(R.id.set_difficulty, 2);
        Engine.MiniMax(position, 0, game.maxDepth, result, Game.WHITE);
        assertArrayEquals(new int[] {4, 1, 5, 2}, result);
    }

    @Test
    public void reverseWhiteTurnsBoardAndTouches() {
        launch(1, null);
        choose(R.id.reverse_white, 1);
        Bitmap bitmap = draw();
        // Turned, board (0,1) shows at screen (7 - 0, 7 - 1) = (7, 6).
        assertEquals(Color.RED, pixel(bitmap, 7, 6));
        assertEquals(Color.BLACK, pixel(bitmap, 6, 1));
        drag(6, 1, 5, 2);
        assertEquals(Game.BLACK, game.position[2][5]);
    }

    private int darkPixelsLeftOfBoard() {
        Bitmap bitmap = draw();
        int dark = 0;
        // The margin is white, so dark pixels left of the board beside its rows can only come from
        // the row names.
        for (int x = 0; x < board.left; x++)
            for (int y = (int) board.top; y < board.top + 8 * board.size; y++)
                if (Color.red(bitmap.getPixel(x, y)) < 128)
                    dark++;
        return dark;
    }

    @Test
    public void rowColumnNamesShowAndHide() {
        launch(1, null);
        choose(R.id.row_col_name, 1);
        assertEquals(0, darkPixelsLeftOfBoard());
        choose(R.id.row_col_name, 0);
        assertTrue(darkPixelsLeftOfBoard() > 0);
    }

    @Test
    public void playAnimationTurnsOffAndOn() {
        launch(1, null);
        choose(R.id.play_animate_menu, 1);
        // done is never reset, so animation must be off first: with it off done stays 0, and once
        // it is on a move runs it to 1.
        dragFirstLegalMove();
        assertEquals(0f, board.drawPMT.done, 0);
        choose(R.id.play_animate_menu, 0);
        dragFirstLegalMove();
        assertEquals(1f, board.drawPMT.done, 0);
    }
}
