/*
 * Checks the game rules on small positions built by GameTest.board from coordinate pairs each
 * followed by a piece. Each test compares either Move.legalMoves, rendered as text, or the board
 * left by Move.move_board with an expected board.
 */
package dravanix.ThaiChecker;

import static dravanix.ThaiChecker.GameTest.board;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Writes each move's four numbers as one token, so {2, 5, 4, 3} becomes "2543", with tokens
     * separated by a space; an empty list gives "".
     */
    private static String moves(Vector<int[]> list) {
        StringBuilder buf = new StringBuilder();
        for (int[] move : list)
            buf.append(move[0]).append(move[1]).append(move[2]).append(move[3]).append(' ');
        return buf.toString().trim();
    }

    @Test
    public void captureIsCompulsory() {
        int[][] position = board(2, 5, Game.BLACK, 3, 4, Game.WHITE, 6, 5, Game.BLACK);
        // Only the jump from 2,5 over 3,4 to 4,3 is expected, so no quiet move of either black man
        // may be listed.
        assertEquals("2543", moves(Move.legalMoves(position, Game.BLACK)));
    }

    @Test
    public void manNeverMovesOrCapturesBackward() {
        int[][] position = board(3, 4, Game.BLACK, 4, 5, Game.WHITE);
        assertEquals("3423 3443", moves(Move.legalMoves(position, Game.BLACK)));
        assertEquals("4536 4556", moves(Move.legalMoves(position, Game.WHITE)));
    }

    @Test
    public void kingCapturesFromAfarAndLandsJustBeyond() {
        int[][] position = board(0, 7, Game.BKING, 3, 4, Game.WHITE);
        assertEquals("0743", moves(Move.legalMoves(position, Game.BLACK)));
        // The king stops on 4,3, right past the captured man, and the man is removed.
        Move.move_board(position, new int[] {0, 7, 4, 3});
        assertArrayEquals(board(4, 3, Game.BKING), position);
    }

    @Test
    public void menReachingTheFarRowAreCrowned() {
        int[][] position = board(2, 6, Game.WHITE, 1, 1, Game.BLACK);
        Move.move_board(position, new int[] {2, 6, 1, 7});
        Move.move_board(position, new int[] {1, 1, 2, 0});
        assertArrayEquals(board(1, 7, Game.WKING, 2, 0, Game.BKING), position);
    }

    @Test
    public void blockedSideHasNoMoveAndEngineSaysSo() {
        int[][] position = board(0, 1, Game.BLACK, 1, 0, Game.WHITE);
        assertTrue(Move.noMovesLeft(position, Game.BLACK));
        assertFalse(Move.noMovesLeft(position, Game.WHITE));
        assertTrue(Move.noMovesLeft(board(), Game.WHITE));
        int[] result = new int[4];
        // With no legal move, MiniMax leaves every entry of result at zero.
        Engine.MiniMax(position, 0, 4, result, Game.BLACK);
        assertArrayEquals(new int[4], result);
    }
}
