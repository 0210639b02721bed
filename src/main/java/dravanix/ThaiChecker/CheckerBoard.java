/*
 * Draws the board and turns drags into moves. A DrawThread repaints the surface about every 20 ms
 * from game.position, Game.actMovList, Game.cpAniList and this view's drag fields. PieceMoveThread
 * steps its done fraction through eight frames, and onDraw uses it to slide the last step's piece.
 * size, left and top from onSizeChanged are shared by screen() for drawing and square() for
 * touches. A drop is matched against Move.legalMoves and recorded by ActionMsg.addInfo before
 * Move.move_board changes the board; the turn stays while the moved piece can capture again.
 */
package dravanix.ThaiChecker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;

/**
 * The board: drawn by its own thread, since Game blocks the UI thread while a move is animated,
 * and played by dragging pieces.
 */
public class CheckerBoard extends SurfaceView implements SurfaceHolder.Callback {
    private final Game game;
    /**
     * uFirstMov makes the next finished step clear actMovList first, and is false during a capture
     * chain so its steps stay marked. dragFromMovablePiece means a picked piece is drawn at (nx,
     * ny) instead of on its square. incomplete means a chain is open, and only the piece on
     * (pickI, pickJ) may be picked.
     */
    boolean uFirstMov, dragFromMovablePiece, highlight, incomplete;
    float nx, ny;
    PieceMoveThread drawPMT;
    DrawThread sThread;
    /** The square size and the board's top left corner, shared by drawing and touches. */
    float size, left, top;
    /** The square of the picked piece. */
    int pickI, pickJ;
    /**
     * Shared by every draw; markSquare switches it to STROKE and back, and the other draws rely on
     * FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckerBoard(Game game) {
        super(game);
        this.game = game;
        getHolder().addCallback(this);
        drawPMT = new PieceMoveThread();
        drawPMT.start();
    }

    /**
     * A thread that does its work over and over while not paused, and waits on a lock while
     * paused. It is created paused, and ends once end() is called and its current work is done.
     */
    abstract static class PausableThread extends Thread {
        private final Object lock = new Object();
        /**
         * volatile so that flags set on other threads are seen. onPause sets paused without the
         * lock, so a pause takes hold only when the current work() returns and the loop checks
         * again.
         */
        volatile boolean paused = true, ended;

        PausableThread() {
            setDaemon(true);
        }

        public void onPause() {
            paused = true;
        }

        public void onResume() {
            synchronized (lock) {
                paused = false;
                lock.notifyAll();
            }
        }

        public void end() {
            synchronized (lock) {
                ended = true;
                lock.notifyAll();
            }
        }

        /**
         * ended is checked after each wait, so end() stops a paused thread too. An interrupt
         * during wait() or during a sleep in work() also ends the loop, and surfaceDestroyed stops
         * drawing this way.
         */
        @Override
        public void run() {
            try {
                while (true) {
                    synchronized (lock) {
                        while (paused && !ended)
                            lock.wait();
                    }
                    if (ended)
                        return;
                    work();
                }
            } catch (InterruptedException e) {
                // ended
            }
        }

        abstract void work() throws InterruptedException;
    }

    /** Draws the board onto the surface. */
    class DrawThread extends PausableThread {
        /**
         * lockCanvas can return null while the surface is not ready, and the frame is then
         * skipped; the 20 ms sleep limits drawing to about 50 frames a second.
         */
        void work() throws InterruptedException {
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                onDraw(canvas);
                getHolder().unlockCanvasAndPost(canvas);
            }
            Thread.sleep(20);
        }
    }

    /** Carries the piece of the last step in Game.actMovList from its square to the next. */
    class PieceMoveThread extends PausableThread {
        static final int FRAMES = 8;
        volatile boolean ready = true, moving, moveForward;
        volatile float done;

        /**
         * Each resume gives one pass of 8 frames of 25 ms, about 200 ms, because the thread pauses
         * itself at the end. done runs 0.125, 0.25 ... 1 and is not reset here, so it stays at 1
         * until the next pass. moving is cleared and the thread paused before ready is set, so a
         * caller that waits on ready finds the thread idle.
         */
        void work() throws InterruptedException {
            for (int frame = 1; frame <= FRAMES; frame++) {
                Thread.sleep(25);
                done = (float) frame / FRAMES;
            }
            moving = false;
            onPause();
            ready = true;
        }
    }

    /**
     * A Thread cannot be started twice, so each new surface gets a new DrawThread, which starts
     * paused and is resumed at once.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        sThread = new DrawThread();
        sThread.start();
        sThread.onResume();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        sThread.interrupt();
        sThread = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Game.width = w;
        Game.height = h;
        // One tenth of the shorter side leaves a square of margin. For a 480 by 800 view: size 48,
        // left (480 - 384) / 2 = 48, top 48.
        size = Math.min(w, h) / 10f;
        left = (w - 8 * size) / 2;
        top = size;
    }

    /** The screen coordinate of column or row k, turned half a turn when white is reversed. */
    private float screen(int k, float origin) {
        return origin + (Game.reverseWhite == 1 ? 7 - k : k) * size;
    }

    private int square(float p, float origin) {
        // floor, not a cast, so a touch just above or left of the board gives -1, not 0, and an
        // off-board square matches no legal move.
        int k = (int) Math.floor((p - origin) / size);
        return Game.reverseWhite == 1 ? 7 - k : k;
    }

    private void drawPiece(Canvas canvas, int piece, float x, float y, float scale) {
        paint.setColor(Move.color(piece) == Game.WHITE ? Color.RED : Color.BLACK);
        canvas.drawCircle(x, y, size * 0.4f * scale, paint);
        if (piece == Game.WKING || piece == Game.BKING) {
            paint.setColor(Color.YELLOW);
            canvas.drawCircle(x, y, size * 0.15f * scale, paint);
        }
    }

    private void markSquare(Canvas canvas, int i, int j, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(color);
        float x = screen(i, left), y = screen(j, top);
        canvas.drawRect(x + 2, y + 2, x + size - 2, y + size - 2, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[][] position = game.position;
        float half = size / 2;
        canvas.drawColor(Color.WHITE);
        paint.setTextSize(half);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                paint.setColor(Game.possible_square(i, j) ? Color.rgb(40, 120, 60) : Color.rgb(240, 220, 180));
                canvas.drawRect(screen(i, left), screen(j, top), screen(i, left) + size, screen(j, top) + size, paint);
            }
            if (Game.header_name == 1) {
                paint.setColor(Color.BLACK);
                canvas.drawText(String.valueOf((char) ('A' + i)), screen(i, left) + half, top + 8 * size + half * 1.5f, paint);
                canvas.drawText(String.valueOf(8 - i), left - half, screen(i, top) + half * 1.3f, paint);
            }
        }
        // Loops over a copy, so another thread adding to or clearing the Vector cannot disturb the
        // iteration.
        for (ActionMsg msg : new Vector<ActionMsg>(Game.actMovList)) {
            markSquare(canvas, msg.fromX, msg.fromY, Color.YELLOW);
            markSquare(canvas, msg.toX, msg.toY, Color.YELLOW);
        }
        if (highlight)
            markSquare(canvas, pickI, pickJ, Color.CYAN);
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                if (position[i][j] != Game.EMPTY && !(dragFromMovablePiece && i == pickI && j == pickJ))
                    drawPiece(canvas, position[i][j], screen(i, left) + half, screen(j, top) + half, 1);
        if (drawPMT.moving && !Game.actMovList.isEmpty()) {
            ActionMsg msg = Game.actMovList.lastElement();
            float done = drawPMT.moveForward ? drawPMT.done : 1 - drawPMT.done;
            // who plus 2 rebuilds a king's code, as ReplayMatch.takeBack also does. At done 0.5
            // the piece is halfway between the squares; going back, 1 - done slides it from the
            // target toward the source.
            drawPiece(canvas, msg.bKing ? msg.who + 2 : msg.who,
                    screen(msg.fromX, left) + (screen(msg.toX, left) - screen(msg.fromX, left)) * done + half,
                    screen(msg.fromY, top) + (screen(msg.toY, top) - screen(msg.fromY, top)) * done + half, 1);
        }
        // Walks backward so removeElementAt(k) skips nothing; scale drops by 0.1 each frame, so a
        // capture fades in about ten frames.
        for (int k = Game.cpAniList.size() - 1; k >= 0; k--) {
            CapturePieceAni ani = Game.cpAniList.elementAt(k);
            drawPiece(canvas, ani.piece, screen(ani.i, left) + half, screen(ani.j, top) + half, ani.scale);
            ani.scale -= 0.1f;
            if (ani.scale <= 0)
                Game.cpAniList.removeElementAt(k);
        }
        if (dragFromMovablePiece)
            drawPiece(canvas, position[pickI][pickJ], nx, ny, 1);
        paint.setColor(Color.BLACK);
        canvas.drawText(game.toMoveLabel, getWidth() / 2f, top - half * 0.6f, paint);
    }

    /** The legal move of the side to move from the picked piece to (i, j), or null. */
    private int[] legalMove(int i, int j) {
        for (int[] move : Move.legalMoves(game.position, Game.toMove))
            if (move[0] == pickI && move[1] == pickJ && move[2] == i && move[3] == j)
                return move;
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!Game.running) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                game.playAgain();
            return true;
        }
        if (Game.numPlayer != 2 && (Game.numPlayer != 1 || Game.toMove != Game.player1Color))
            return true;
        int i = square(event.getX(), left), j = square(event.getY(), top);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In a capture chain, only the piece that has just captured can be picked up.
                if (incomplete && (i != pickI || j != pickJ))
                    break;
                // A piece can be picked only if a legal move starts on it, and legalMoves yields
                // only captures when any exist.
                for (int[] move : Move.legalMoves(game.position, Game.toMove)) {
                    if (move[0] == i && move[1] == j) {
                        pickI = i;
                        pickJ = j;
                        dragFromMovablePiece = highlight = true;
                        nx = event.getX();
                        ny = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                nx = event.getX();
                ny = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!dragFromMovablePiece)
                    break;
                // Cleared before the legality check, so a refused drop puts the piece back on its
                // square.
                dragFromMovablePiece = highlight = false;
                nx = ny = -100;
                int[] move = legalMove(i, j);
                if (move == null)
                    break;
                if (uFirstMov)
                    Game.actMovList.clear();
                // Checked before the move: if the piece can capture, legalMoves held only
                // captures, so this step is one of them.
                boolean capture = Move.canCapture(game.position, pickI, pickJ);
                // addInfo must run before move_board because it reads the moving piece and its
                // prey from the unchanged board.
                ActionMsg.addInfo(game.position, move);
                Move.move_board(game.position, move);
                // move_board has already crowned the piece, so this check uses its new kind.
                if (capture && Move.canCapture(game.position, i, j)) {
                    incomplete = highlight = true;
                    uFirstMov = false;
                    pickI = i;
                    pickJ = j;
                } else {
                    incomplete = false;
                    uFirstMov = true;
                    game.switch_toMove();
                }
                break;
        }
        return true;
    }
}
