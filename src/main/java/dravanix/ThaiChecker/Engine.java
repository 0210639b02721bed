package dravanix.ThaiChecker;

import java.util.Random;
import java.util.Vector;

/**
 * The computer player: a minimax search over one step a ply, on copies of the board.
 */
public class Engine {
    static final int MAN = 10, KING = 30, LOST = 1000;
    static final Random random = new Random();

    static int[][] copy_board(int[][] board) {
        int[][] copy = new int[8][8];
        for (int i = 0; i < 8; i++)
            copy[i] = board[i].clone();
        return copy;
    }

    /**
     * Returns the value of position for toMove, searching maxDepth - 2 + Game.gameDiff plies. At
     * depth 0 the best move goes into result, picked at random among equally good ones; result is
     * left at 0,0 when toMove has no move.
     */
    static int MiniMax(int[][] position, int depth, int maxDepth, int[] result, int toMove) {
        Vector<int[]> moves = Move.legalMoves(position, toMove);
        if (moves.isEmpty())
            return -LOST;
        if (depth >= maxDepth - 2 + Game.gameDiff)
            return material(position, toMove);
        int best = -LOST - 1, ties = 0;
        for (int[] move : moves) {
            int[][] board = copy_board(position);
            Move.move_board(board, move);
            int value = -MiniMax(board, depth + 1, maxDepth, null, 3 - toMove);
            if (value > best) {
                best = value;
                ties = 0;
            }
            if (depth == 0 && value == best && random.nextInt(++ties) == 0)
                System.arraycopy(move, 0, result, 0, 4);
        }
        return best;
    }

    private static int material(int[][] position, int side) {
        int score = 0;
        for (int[] column : position)
            for (int piece : column) {
                int value = (piece == Game.WKING || piece == Game.BKING) ? KING : MAN;
                if (Move.color(piece) == side)
                    score += value;
                else if (Move.color(piece) == 3 - side)
                    score -= value;
            }
        return score;
    }
}
