package dravanix.ThaiChecker;

/**
 * The record of one step: enough to play it again or take it back in a replay. Every value is a
 * single digit, as Game's saved string needs.
 */
public class ActionMsg {
    int who, fromX, fromY, toX, toY, prey, preyX, preyY;
    boolean bKing;

    /**
     * Records move from the board as it stands before the move is played, and appends the record
     * to the game's list and to the list of the last player's steps.
     */
    static void addInfo(int[][] position, int[] move) {
        ActionMsg msg = new ActionMsg();
        int piece = position[move[0]][move[1]];
        msg.who = Move.color(piece);
        msg.bKing = piece == Game.WKING || piece == Game.BKING;
        msg.fromX = move[0];
        msg.fromY = move[1];
        msg.toX = move[2];
        msg.toY = move[3];
        int di = Integer.signum(move[2] - move[0]), dj = Integer.signum(move[3] - move[1]);
        for (int x = move[0] + di, y = move[1] + dj; x != move[2]; x += di, y += dj) {
            if (position[x][y] != Game.EMPTY) {
                msg.prey = position[x][y];
                msg.preyX = x;
                msg.preyY = y;
            }
        }
        Game.actMsgList.addElement(msg);
        Game.actMovList.addElement(msg);
    }
}
