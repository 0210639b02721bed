package dravanix.ThaiChecker;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Replays a finished game on the board, driven by Game's playback buttons. displayIndex is the last
 * move shown (-1: the opening position). Woken with playForward it sets the board to just before
 * move playIndex and shows moves until displayIndex is rePlayTo - 1, keeping playIndex on the move
 * just shown; else it takes moves back until displayIndex is rePlayTo.
 */
public class ReplayMatch extends CheckerBoard.PausableThread {
    int[][] position, backupBoard;
    Vector<ActionMsg> actMsgList, actMovList;
    Vector<CapturePieceAni> cpAniList;
    int displayIndex, playIndex, rePlayTo;
    volatile boolean playForward, stopStepForward, stopStepBackward, finished;
    private final Game game;
    private final Handler handler;

    public ReplayMatch(int[][] position, Vector<ActionMsg> actMsgList, Vector<CapturePieceAni> cpAniList,
            Game game, Handler handler) {
        this.position = position;
        this.actMsgList = actMsgList;
        this.cpAniList = cpAniList;
        this.game = game;
        this.handler = handler;
    }

    void work() throws InterruptedException {
        if (playForward) {
            send(1);
            while (displayIndex >= playIndex && displayIndex >= 0)
                takeBack(false);
            while (displayIndex < playIndex - 1)
                show(false);
            while (displayIndex < rePlayTo - 1 && !paused) {
                show(Game.playAnimate > 0);
                playIndex = displayIndex;
                if (Game.playAnimate == 0)
                    Thread.sleep(200);
            }
            if (displayIndex == actMsgList.size() - 1)
                stopStepForward = finished = true;
            send(0);
        } else {
            while (displayIndex > rePlayTo)
                takeBack(Game.playAnimate > 0);
        }
        onPause();
        game.playView = false;
    }

    private void send(int replay) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putInt("replay", replay);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void animate(boolean forward) {
        game.animateMove();
        game.checkerBoard.drawPMT.moveForward = forward;
        game.waitAnimate();
    }

    /** Plays the move after displayIndex again. */
    private void show(boolean animated) {
        ActionMsg msg = actMsgList.elementAt(displayIndex + 1);
        actMovList.clear();
        actMovList.addElement(msg);
        if (animated) {
            int piece = position[msg.fromX][msg.fromY];
            position[msg.fromX][msg.fromY] = Game.EMPTY;
            animate(true);
            position[msg.fromX][msg.fromY] = piece;
        }
        if (msg.prey != Game.EMPTY)
            cpAniList.addElement(new CapturePieceAni(msg.prey, msg.preyX, msg.preyY));
        Move.move_board(position, new int[] {msg.fromX, msg.fromY, msg.toX, msg.toY});
        displayIndex++;
    }

    /** Takes the move at displayIndex back. */
    private void takeBack(boolean animated) {
        ActionMsg msg = actMsgList.elementAt(displayIndex);
        actMovList.clear();
        actMovList.addElement(msg);
        position[msg.toX][msg.toY] = Game.EMPTY;
        if (animated)
            animate(false);
        position[msg.fromX][msg.fromY] = msg.bKing ? msg.who + 2 : msg.who;
        if (msg.prey != Game.EMPTY)
            position[msg.preyX][msg.preyY] = msg.prey;
        displayIndex--;
    }
}
