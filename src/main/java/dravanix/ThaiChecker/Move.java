package dravanix.ThaiChecker;

import java.util.Vector;

/**
 * The rules of Thai checkers on Game's board, position[i][j] with i the column and j the row.
 * WHITE moves toward row 7 and BLACK toward row 0. A move is {fromX, fromY, toX, toY}.
 */
public class Move {

    static int color(int piece) {
        if (piece == Game.WHITE || piece == Game.WKING)
            return Game.WHITE;
        if (piece == Game.BLACK || piece == Game.BKING)
            return Game.BLACK;
        return Game.EMPTY;
    }

    static boolean inside(int i, int j) {
        return i >= 0 && i < 8 && j >= 0 && j < 8;
    }

    /**
     * Adds the captures of the piece on (i, j) to list, or its plain steps when capture is false.
     * A man steps and captures forward only; a king slides over empty squares and captures the
     * first piece on its diagonal, landing on the square just beyond it.
     */
    private static void pieceMoves(int[][] position, int i, int j, boolean capture, Vector<int[]> list) {
        int piece = position[i][j];
        int side = color(piece);
        boolean king = piece == Game.WKING || piece == Game.BKING;
        int forward = (side == Game.WHITE) ? 1 : -1;
        for (int di = -1; di <= 1; di += 2) {
            for (int dj = -1; dj <= 1; dj += 2) {
                if (!king && dj != forward)
                    continue;
                int x = i + di, y = j + dj;
                while (inside(x, y) && position[x][y] == Game.EMPTY) {
                    if (!capture)
                        list.addElement(new int[] {i, j, x, y});
                    if (!king)
                        break;
                    x += di;
                    y += dj;
                }
                if (capture && inside(x + di, y + dj) && color(position[x][y]) == 3 - side
                        && position[x + di][y + dj] == Game.EMPTY)
                    list.addElement(new int[] {i, j, x + di, y + dj});
            }
        }
    }

    /**
     * The legal moves of a side: its captures when it has any, since capturing is compulsory,
     * else its plain steps.
     */
    static Vector<int[]> legalMoves(int[][] position, int side) {
        Vector<int[]> list = new Vector<int[]>();
        for (int pass = 0; pass < 2 && list.isEmpty(); pass++)
            for (int i = 0; i < 8; i++)
                for (int j = 0; j < 8; j++)
                    if (color(position[i][j]) == side)
                        pieceMoves(position, i, j, pass == 0, list);
        return list;
    }

    static boolean canCapture(int[][] position, int i, int j) {
        Vector<int[]> list = new Vector<int[]>();
        pieceMoves(position, i, j, true, list);
        return !list.isEmpty();
    }

    static boolean noMovesLeft(int[][] position, int side) {
        return legalMoves(position, side).isEmpty();
    }

    /**
     * Plays a legal move: clears the squares it passes, which removes a captured piece, and crowns
     * a man that reaches the far row.
     */
    static void move_board(int[][] position, int[] move) {
        int piece = position[move[0]][move[1]];
        int di = Integer.signum(move[2] - move[0]), dj = Integer.signum(move[3] - move[1]);
        for (int x = move[0], y = move[1]; x != move[2]; x += di, y += dj)
            position[x][y] = Game.EMPTY;
        if (piece == Game.WHITE && move[3] == 7)
            piece = Game.WKING;
        else if (piece == Game.BLACK && move[3] == 0)
            piece = Game.BKING;
        position[move[2]][move[3]] = piece;
    }
}
