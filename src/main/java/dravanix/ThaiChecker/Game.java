/*
 * Runs a checkers game on Android in one of three modes: the computer plays both sides, the
 * computer plays against a person, or two people play. A finished game can then be replayed step
 * by step. onCreate decodes a saved string of board digits, settings and 9-digit move records, and
 * initGame then sets up the board and side to move for the mode taken from the intent extra. When
 * called with toMove on the person's side, switch_toMove lets Engine.MiniMax pick the computer's
 * reply and applies it through Move.move_board; it then checks for a draw or a stuck side and
 * calls stop to end the game. stop hands the board and move list to a ReplayMatch thread, which
 * the playback buttons steer through shared fields such as playIndex and playView, and onPause
 * writes everything back into the string.
 */
package dravanix.ThaiChecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Vector;

public class Game extends Activity implements View.OnClickListener{
	static int height, width;
    CheckerBoard checkerBoard;
    private static final String TAG = "Game";
    protected static final String PREF_PUZZLE = "thaichecker";
    public static final String KEY_DIFFICULTY = "dravanix.ThaiChecker.difficulty";
    /**
     * Mode for initGame that restores the saved game instead of starting a new one.
     */
    public static final int NPLAYER_CONTINUE = -1;
    /**
     * Piece codes stored in position; WHITE and BLACK also name sides in toMove, loser and
     * player1Color, and DRAW only ever appears as a loser value. Every code is a single digit,
     * which the saved string needs.
     */
    public static final int EMPTY = 0;
    public static final int WHITE = 1;
    public static final int BLACK = 2;
    public static final int WKING = 3;
    public static final int BKING = 4;
    public static final int DRAW = 5;
    public static boolean running;
    /**
     * whoStart1 equal to 1 makes the computer open a one-player game, whoStart2 equal to 0 gives
     * black the first move with two players, and playAnimate above 0 animates computer moves. In
     * switch_toMove the computer answers whenever toMove equals player1Color, so player1Color is
     * the person's side.
     */
    static int toMove, whoStart1 = 0, whoStart2 = 0, player1Color = BLACK, playAnimate=1;
    /**
     * Both settings are only stored here and saved with the game; header_name becomes 1 when the
     * first dialog item is picked.
     */
    protected static int reverseWhite = 0, header_name=1;
    /**
     * numPlayer is 0, 1 or 2 as set by initGame; gameDiff is the difficulty index 0 to 2.
     */
    static int numPlayer = 1, gameDiff = 0;
    private AdView adView;
    public String toMoveLabel;
    /**
     * Indexed [i][j]; only squares where possible_square holds are used or saved.
     */
    int[][] position = new int[8][8];
    /**
     * 0 while a game is open, otherwise the side that lost (WHITE or BLACK) or DRAW.
     */
    int loser;
    /**
     * Side that made the first move of the current game; playAgain reads it to choose who opens
     * the next one.
     */
    int lastGameStartWith = 0;
 
    /**
     * Full move record of the game; it is saved in onPause and is what the replay walks through.
     * Being static, it outlives one activity instance.
     */
    public static Vector<ActionMsg> actMsgList =  new Vector<ActionMsg>();
    /**
     * Moves of the latest turn only, newest first when rebuilt by createContinueGameMoveList;
     * cleared before each computer move.
     */
    public static Vector<ActionMsg> actMovList =  new Vector<ActionMsg>();
    static Vector<ActionMsg> cActMovList =  new Vector<ActionMsg>();
    static Vector<CapturePieceAni> cpAniList =  new Vector<CapturePieceAni>();
    String puz, actMsgListStr;
    /**
     * Search depth passed to Engine.MiniMax for every computer move.
     */
    int maxDepth = 4;
    /**
     * Intent extra that onCreate passes to initGame as the mode; it defaults to 0 when the extra
     * is absent.
     */
    int diff;
    /**
     * playView is true while the replay thread is stepping, pausePressed marks a pause from the
     * play button, lastBackClick marks a step back as the last replay action, and playViewable is
     * set once stop has prepared the replay.
     */
    boolean pausePressed, firstLoadFlag, lastBackClick, 
    	playView, playViewable, replayViewClick;
    Button playButton;
    Button stepbackButton;
    Button stepforwardButton;
    LinearLayout playbackLayout;
    FrameLayout fLayout;
    ReplayMatch replayObj;
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       
    	
    	// Must come before setContentView, since window features cannot be requested after content
    	// is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
		
    	super.onCreate(savedInstanceState);

    	checkerBoard = new CheckerBoard(this);
       	
    	
    	
        setContentView(R.layout.checkerboard);
        playViewable = false;
        playView = false;

        // turn on flag to take action for first move of a game
        firstLoadFlag = true;
        diff = this.getIntent().getIntExtra(KEY_DIFFICULTY, 0);
  
        toMoveLabel = "";
      
        fLayout = findViewById(R.id.subLayout);
        fLayout.addView(checkerBoard);
       
        playbackLayout = findViewById(R.id.playbackLayout);
        // Keeps the playback buttons drawn above the board; they stay hidden until stop shows
        // them.
        playbackLayout.bringToFront();
        playbackLayout.setVisibility(View.INVISIBLE);
        // With no saved game puz is empty, so the first fromPuzzle call throws
        // StringIndexOutOfBoundsException and the catch starts a one-player game instead.
        try {
            puz = this.getPreferences(MODE_PRIVATE).getString(PREF_PUZZLE, "");
            gameDiff = fromPuzzle(puz, "gameDiff");
            changeDiff(gameDiff);
            reverseWhite = fromPuzzle(puz, "reverseWhite");
            header_name = fromPuzzle(puz, "header_name");
            playAnimate = fromPuzzle(puz, "playAnimate");
            actMsgListStr =fromPuzzleActionMsgList(puz);
            // Integer division drops a trailing partial record; a 27-character list gives 3 moves.
            int listLength = actMsgListStr.length()/9;
            int k;
            // The list is static, so entries from an earlier instance must be dropped before
            // decoding.
            actMsgList.clear();
            for(int i=0; i<listLength; i++){
            	k=i*9;
            	String tokenStr = actMsgListStr.substring(k,k+9);
            	ActionMsg actMsg = new ActionMsg();
            	 // Subtracting '0' turns a digit character into its value ('7' gives 7). The format
            	 // only survives values 0 to 9, because toPuzzleString appends ints and a
            	 // two-digit value would shift every later field.
            	 actMsg.who = tokenStr.charAt(0) - '0';
            	 // A '1' in the second position marks a move made by a king; any other character
            	 // reads as not a king.
            	 if(tokenStr.charAt(1) == '1')
            		 actMsg.bKing = true;
            	 else
            		 actMsg.bKing = false;
            	 
            	 // Remaining digits are source x and y, target x and y, then the three capture
            	 // fields, in the order toPuzzleString writes them.
            	 actMsg.fromX = tokenStr.charAt(2) - '0';
            	 actMsg.fromY = tokenStr.charAt(3) - '0';
            	 actMsg.toX = tokenStr.charAt(4) - '0';
            	 actMsg.toY = tokenStr.charAt(5) - '0';
            	 actMsg.prey = tokenStr.charAt(6) - '0';
            	 actMsg.preyX = tokenStr.charAt(7) - '0';
            	 actMsg.preyY = tokenStr.charAt(8) - '0';
                 actMsgList.addElement(actMsg);          	 
            }            
            // Resets the board view's drag state to the same values resetBoard uses.
            checkerBoard.uFirstMov = true;
            checkerBoard.dragFromMovablePiece = false;
            checkerBoard.nx = checkerBoard.ny = -100;
            // A mode of NPLAYER_CONTINUE in the intent restores the decoded game; other modes
            // start fresh.
            initGame(diff);
        } catch (Exception e) {
            initGame(1);
        }
        // Banner ad appended to the main layout below the existing views.
        adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
        adView.loadAd(new AdRequest());

        LinearLayout layout = findViewById(R.id.mainLayout);
        layout.addView(adView);

        // playback button
        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        // step backward button
        stepbackButton = findViewById(R.id.stepback_button);
        stepbackButton.setOnClickListener(this);
        // step forward button
        stepforwardButton = findViewById(R.id.stepforward_button);
        stepforwardButton.setOnClickListener(this);

    }

    /**
     * Sets up a game for mode 0, 1, 2 or NPLAYER_CONTINUE; any other mode changes nothing.
     * Exceptions are logged and not passed on, so a bad saved string can leave a partly restored
     * game.
     */
    void initGame(int mode) {
        try {
            switch (mode) {
                case 0:
                    // computer plays both sides
                    numPlayer = 0;
                    firstLoadFlag = false;
                    start();
                    resetBoard();
                    // switch_toMove plays the side after toMove, so black opens as in modes 1 and 2
                    toMove = WHITE;
                    // Because switch_toMove calls itself while numPlayer is 0, the whole
                    // computer-only game is played through nested calls before this returns.
                    switch_toMove();
                    break;
                case 1:
                    numPlayer = 1;
                    firstLoadFlag = false;
                    start();
                    resetBoard();
                	// When the computer opens, lastGameStartWith is the side opposite
                	// player1Color; with player1Color BLACK it becomes WHITE, and switch_toMove
                	// makes the first move.
                	if(isComStartFirst()){
        				lastGameStartWith = toMove = player1Color;
        				if(player1Color == WHITE)
        					lastGameStartWith = BLACK;
        				else
        					lastGameStartWith = WHITE;
        				switch_toMove();
        			}
        			else{
        				lastGameStartWith = toMove = player1Color; 
        			}
        			updateMoveLabel();
                    break;
                case 2:
                    // two players
                    numPlayer = 2;
                    firstLoadFlag = false;
                    // Mode 2 needs no computer move, so toMove alone sets who opens.
                    if (whoStart2 == 0) {
                        toMove = BLACK;
                    } else {
                        toMove = WHITE;
                    }

                    
                    lastGameStartWith = toMove;                    
                    resetBoard();
                    start();
                    updateMoveLabel();
                    break;

                case NPLAYER_CONTINUE:
                    // continue saved game
                	position = fromPuzzleString(puz);
                    // Each setting is one digit at a fixed offset after the 32 board digits.
                    toMove = fromPuzzle(puz, "toMove");
                    loser = fromPuzzle(puz, "loser");
                    numPlayer = fromPuzzle(puz, "numPlayer");
                    lastGameStartWith = fromPuzzle(puz, "lastGameStartWith");
                    updateMoveLabel();
                    checkerBoard.highlight = false;
                    checkerBoard.incomplete = false;
                    replayViewClick = false;
                    // A decided game is not resumed; stop sets up the replay of its saved moves
                    // instead.
                    if (loser == 0){
                    	start();
                    }
                    else
                    	stop();
                    createContinueGameMoveList();
                    // Hands the pending turn to the computer: toMove is set to the person's side,
                    // and switch_toMove then plays the reply when numPlayer gives the computer a
                    // side, otherwise it only flips toMove.
                    if(running && toMove != player1Color){
                    	toMove = player1Color;
                    	switch_toMove(); 
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "initGame:"+e.getMessage());
        }
    }
    /**
     * Walks actMsgList from the end and keeps the run of entries whose who matches the last one,
     * stopping at the first different side. For who values 1, 2, 2 it keeps the last two, newest
     * first; an empty list leaves actMovList empty.
     */
    void createContinueGameMoveList(){
 	   int who=0;
 	   actMovList.clear();
 	   for(int i=(actMsgList.size()-1); i>=0; i--){
 		   ActionMsg  actMsg = actMsgList.elementAt(i);
 		   if(i == actMsgList.size()-1){
 			   who = actMsg.who;
 			   actMovList.addElement(actMsg);
 		   }
 		   else{
 			   if(who == actMsg.who)
 				   actMovList.addElement(actMsg);
 			   else
 				   break;
 		   }
 		  
 	   }  	   
    }
    
    
    /**
     * With fewer than two players the winner opens the next game and after a draw the same side
     * opens again; when that side is the computer's, switch_toMove makes its first move at once.
     */
    void playAgain() {
        playbackLayout.setVisibility(View.INVISIBLE);
        if (numPlayer < 2) {
            if (loser == DRAW) {
            	if(player1Color == lastGameStartWith){
    				toMove = lastGameStartWith = player1Color;
    				resetBoard();
            		start();
            	}
            	else{
    				toMove = player1Color;
    				if(player1Color == BLACK)
    					lastGameStartWith = WHITE;
    				else
    				lastGameStartWith = BLACK;
    				resetBoard();
                    start();
    				updateMoveLabel();
    				switch_toMove();
    			}

            } else if (player1Color == loser) {
				// The person lost, so the computer's side (opposite player1Color) is recorded as
				// the opener and moves immediately.
				toMove = player1Color;
				if(player1Color == BLACK)
					lastGameStartWith = WHITE;
				else
				lastGameStartWith = BLACK;
				resetBoard();
                start();
				updateMoveLabel();
				switch_toMove();
            } else { 
				// The person won, so they open and no computer move is made.
				toMove = lastGameStartWith = player1Color;
				resetBoard();
                start();
			}
        } else {
            // two human players: the loser's opponent starts
            if (loser == WHITE) 
          
                toMove = BLACK;
            else if (loser == BLACK)
                toMove = WHITE;
            else
                toMove = lastGameStartWith;
            // A draw or unknown result leaves the previous opener in place.
            lastGameStartWith = toMove;            
            resetBoard();
            start();
        }
        updateMoveLabel();
    }


    /**
     * Called when starting a new game. Clear the board, reset flags and move
     * lists, and set up the white and black pieces.
     */
    private void resetBoard() {

        checkerBoard.highlight = false;
        checkerBoard.incomplete = false;
        checkerBoard.dragFromMovablePiece = false;
        loser = 0;
        checkerBoard.nx = checkerBoard.ny = -100;

        checkerBoard.uFirstMov = true;
        if (actMsgList != null)
            actMsgList.clear();
        if (actMovList != null)
            actMovList.clear();
        replayViewClick = false;
        /* initialize the board */
        for (int i = 0; i < 8; i++) {
            int j;
            for (j = 0; j < 8; j++)
                position[i][j] = EMPTY;

            // White fills rows j 0 and 1 and black rows 6 and 7, only on squares where i+j is odd,
            // so each side gets 8 pieces, starting at (1,0) and (0,1) for white.
            for (j = 0; j < 2; j++)
                if (possible_square(i, j))
                    position[i][j] = WHITE;
            for (j = 6; j < 8; j++)
                if (possible_square(i, j))
                    position[i][j] = BLACK;
        }
    }

    /**
     * Start a new game: running
     */
    public void start() {
        // Only sets flags; the board is left as it is, so callers run resetBoard themselves.
        running = true;
        playViewable = false;
    }

    /**
     * Stop the current game: not running
     */
    public void stop() {
        // Ends play and shows the playback buttons; the replay thread is created on the first call
        // and only reset afterwards.
        running = playView = false;
        pausePressed = false;
        playbackLayout.setVisibility(View.VISIBLE);
        if(replayObj == null){
        	createReplayMatchThread();

        }
        else{
        	replayObj.stopStepForward = true;
        	replayObj.stopStepBackward = false;
        	replayObj.finished = false;
        }
        
        // Replay starts at the last recorded move; with no moves both indices are -1.
        replayObj.displayIndex = replayObj.playIndex = actMsgList.size()-1;
        // Keeps a copy of the final board for onPause, while the replay gets the live array
        // itself.
        replayObj.backupBoard = Engine.copy_board(position);
        replayObj.position = position;
        
        playViewable = true;
        lastBackClick = false;

    }

    public void switch_toMove() {
        // Filled by Engine.MiniMax; a first pair of 0,0 marks that no move was found, which works
        // because (0,0) is never a playable square.
        int result[] = new int[4];
        // computer plays white
       if((toMove == BLACK && ((numPlayer == 1 && player1Color == BLACK) || numPlayer == 0))
       ){
       	
        toMove = WHITE;
        updateMoveLabel();
        
        // Searches for WHITE, since toMove was just switched to the computer's side.
        Engine.MiniMax(position, 0, maxDepth, result, toMove);
        
          if (result[0] == 0 && result[1] == 0) {
                // no move found: white loses
                loser = WHITE;
                stop();
                updateMoveLabel();
            } else {
				// Lets any earlier animation finish before the next one starts.
				if (playAnimate > 0)
					waitAnimate();
				actMovList.clear();
				// Records the move while the board still shows the position before it.
				ActionMsg.addInfo(position, result);

				if (playAnimate > 0) {
					// The source square is emptied while the animation runs, so the moving piece
					// is not also drawn at its origin, and it is restored before Move.move_board
					// applies the move.
					int tmpPos = position[result[0]][result[1]];
					position[result[0]][result[1]] = EMPTY;
					animateMove();
					waitAnimate();
					position[result[0]][result[1]] = tmpPos;
				}
				Move.move_board(position, result);
                // Only a computer-only game continues here; the nested call plays black's reply.
                if (running && loser == 0 && (numPlayer == 0) && !chkDrawGame())
                    switch_toMove();
                // Returns the turn marker to the person's side after the computer's reply.
                toMove = BLACK;
                checkerBoard.uFirstMov = true;
            }
       
       }
       else if ((toMove == WHITE && ((numPlayer == 1 && player1Color == WHITE) || numPlayer == 0))
       ){
    	   
          toMove = BLACK;
          updateMoveLabel();

          Engine.MiniMax(position, 0, maxDepth, result, toMove);
          if (result[0] == 0 && result[1] == 0) {

              loser = BLACK;
              stop();
              updateMoveLabel();
          } else {
				if (playAnimate > 0)
					waitAnimate();
				actMovList.clear();
				ActionMsg.addInfo(position, result);

				if (playAnimate > 0) {
					int tmpPos = position[result[0]][result[1]];
					position[result[0]][result[1]] = EMPTY;
					animateMove();
					waitAnimate();
					position[result[0]][result[1]] = tmpPos;
				}
				Move.move_board(position, result);
	           // For numPlayer 1 with player1Color WHITE, the nested call takes the final branch
	           // and only flips toMove, which is then set here anyway.
	           if (running && loser == 0 && (numPlayer >= 0) && !chkDrawGame())
                    switch_toMove();
                toMove = WHITE;
                checkerBoard.uFirstMov = true;
            }
          
       }
       else {
            // Not a computer turn in this mode, so only the side to move changes.
            if (toMove == WHITE)
                toMove = BLACK;
            else
                toMove = WHITE;
        }

        // Runs after every branch, so a draw or a stuck side ends the game even after a person's
        // move.
        if (chkDrawGame()) {
            loser = DRAW;
            stop();
            updateMoveLabel();
        } else if (Move.noMovesLeft(position, toMove)){
            // The side in toMove has no legal move and loses.
            if (toMove == WHITE)
                loser = WHITE;
            else
                loser = BLACK;
            stop();
           
        }
        updateMoveLabel();
    }
  void waitAnimate(){
        
        // Blocks the calling thread, polling every 10 ms, until drawPMT sets ready again.
        // animateMove clears it, and if it is never set back this loop never returns.
        while(!checkerBoard.drawPMT.ready){    
        	try {
            Thread.sleep(10);
        } catch (InterruptedException e) {}
        }
    }
    /**
     * Clears the capture animations and clears the drawing thread's ready flag before resuming it,
     * so waitAnimate blocks until that thread sets ready again.
     */
    void animateMove(){
        cpAniList.clear();
        checkerBoard.drawPMT.moving = true;
        checkerBoard.drawPMT.moveForward =true;
        checkerBoard.drawPMT.ready =false;
        checkerBoard.drawPMT.onResume();
    
    }
    /**
     * WHITE is shown to the player as Red; a decided game's result overrides the turn text.
     */
    void updateMoveLabel() {
        if (toMove == WHITE)
            toMoveLabel = "Red to move";
        else
            toMoveLabel = "Black to move";

        if (loser == WHITE) 
            toMoveLabel = "Black wins!";
        else if (loser == BLACK) 
            toMoveLabel = "Red wins!";
        else if (loser == DRAW)
            toMoveLabel = "Draw Game";

    }
    

    /**
     * Checks for a draw: each side has exactly one piece left, both are kings,
     * and the side to move cannot capture.
     */
    private boolean chkDrawGame(){
        // Scans the 32 playable squares, keeping the square of the one piece each side may have.
        int nBlack = 0, nWhite= 0;
        int blackI=0,blackJ=0,whiteI=0,whiteJ=0;
        boolean bBKING = false, bWKING = false;
        for(int i=0; i<8; i++){
            for(int j=0; j<8; j++){
                if(possible_square(i, j)){
                    if(Move.color(position[i][j]) == BLACK){
                        // Any side with a second piece rules out a draw at once.
                        if(++nBlack > 1)
                            return false;
                        blackI = i;
                        blackJ = j;
                        if(position[i][j] == BKING)
                            bBKING = true;     
                    }
                    else if(Move.color(position[i][j]) == WHITE){
                        if(++nWhite > 1)
                            return false;
                        whiteI = i;
                        whiteJ = j;
                        if(position[i][j] == WKING)
                            bWKING = true;
                    }               
                }               
            }           
        } 
        // A side with no pieces also gives false.
        if(nBlack == 1 && nWhite == 1){
                if(bBKING && bWKING){

                    // not a draw if the side to move can capture
                    if(toMove== BLACK){
                        if(Move.canCapture(position, blackI, blackJ))
                            return false;
                    }
                    else if(Move.canCapture(position, whiteI, whiteJ))
                        return false;

                    // kings on the same diagonal, at least two squares apart
                    int i = Math.abs(blackI - whiteI);
                    int j = Math.abs(blackJ - whiteJ);
                    
                    // Kings at (2,3) and (5,6) differ by 3 and 3, so they share a diagonal and
                    // this is not a draw; at (2,3) and (3,4) the difference is 1 and the check
                    // goes on.
                    if(i == j && i>= 2)
                        return false;
                   
                        // Otherwise it is a draw only when at least one of the corner squares
                        // (0,7) and (7,0) is empty; with both occupied it falls through to false.
                        if(position[0][7] == EMPTY || position[7][0] == EMPTY)
                            return true;
                    
                    
                }
        }
            return false;
    }

    /**
     * True for the 32 dark squares, such as (0,1), and false for squares such as (0,0).
     */
    static boolean possible_square(int i,int j){
        return (((i + j) % 2) == 1);
    }
    /**
     * Reads the first 32 characters in the same i then j order toPuzzleString writes; a shorter
     * string throws.
     */
    protected static int[][] fromPuzzleString(String string) {
		int[][] puz = new int[8][8];
		int i, j, n = 0;
		for (i = 0; i < 8; i++) {
			for (j = 0; j < 8; j++) {
				if (possible_square(i, j)) {
					puz[i][j] = string.charAt(n) - '0';
					n++;
				}
			}
		}
		
		return puz;
	}
    /**
     * Move records begin after the 32 board digits and 8 setting digits.
     */
    private static String fromPuzzleActionMsgList(String string) {
			return string.substring(40);
	}
    // saved string: 32 board squares, 8 single-digit settings, then 9 digits per recorded move
    private static int fromPuzzle(String string, String flag) {
    	  int i = 0;
    	  // Matches the flag by reference against the literals below; an unmatched flag gives 0.
    	  if(flag == "toMove")
    		  i = string.charAt(32) - '0';
    	  else if(flag == "loser")
    		  i = string.charAt(33) - '0';
    	  else if(flag == "numPlayer")
    		  i = string.charAt(34) - '0';
    	  else if(flag == "gameDiff")
    		  i = string.charAt(35) - '0';
    	  else if(flag == "reverseWhite")
    		  i = string.charAt(36) - '0';
    	  else if(flag == "header_name")
   			  i = string.charAt(37) - '0';
   		  else if(flag == "lastGameStartWith")
    		  i = string.charAt(38) - '0';
    	  else if(flag == "playAnimate")
     		  i = string.charAt(39) - '0';
    	  return i;
    }

    /**
     * Writes the position field in row order as 32 digits, then the 8 settings at the offsets
     * fromPuzzle reads, then each move as 9 digits.
     */
    private String toPuzzleString(int[][] puz) {
		StringBuilder buf = new StringBuilder();
		int i, j;
		for (i = 0; i < 8; i++) {
			for (j = 0; j < 8; j++) {
				if (possible_square(i, j))
					buf.append(position[i][j]);
			}
		}
			buf.append(toMove);
			buf.append(loser);
			buf.append(numPlayer);
			buf.append(gameDiff);
			buf.append(reverseWhite);
			buf.append(header_name);
			buf.append(lastGameStartWith);
			buf.append(playAnimate);
			// Every field is appended as a decimal int, so the fixed 9-character records hold only
			// while each value is 0 to 9.
			for(i=0; i<actMsgList.size(); i++){
				ActionMsg actMsg = actMsgList.elementAt(i);
				buf.append(actMsg.who);
				if(actMsg.bKing)
					buf.append(1);
				else 
					buf.append(0);
				buf.append(actMsg.fromX);
				buf.append(actMsg.fromY);
				buf.append(actMsg.toX);
				buf.append(actMsg.toY);
				buf.append(actMsg.prey);
				buf.append(actMsg.preyX);
				buf.append(actMsg.preyY);				
				
			}		
		return buf.toString();
	}

    @Override
    protected void onPause() {
        super.onPause();
        // The replay works on the live board, so a finished game is saved from the copy of the
        // final position that stop made.
        if(loser != 0 && !running && playViewable){
        	// display last board
        	position = Engine.copy_board(replayObj.backupBoard);

        }
        // commit writes synchronously, so the state is stored before the activity can be killed.
        getPreferences(MODE_PRIVATE).edit().putString(PREF_PUZZLE, toPuzzleString(position))
                .commit(); 
        if(checkerBoard.drawPMT != null)	
        	checkerBoard.drawPMT.onPause();
        if(checkerBoard.sThread != null)	
        	checkerBoard.sThread.onPause();
        if(replayObj != null)
        	replayObj.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        if(checkerBoard.sThread != null)	
        	checkerBoard.sThread.onResume();
        // onPause may have replaced the position array, so the replay is pointed at the current
        // one and set back to the last move.
        if(!running){
        	replayObj.displayIndex = replayObj.playIndex = actMsgList.size()-1;	
        	replayObj.position = position;
        	
        }
        
        playView = false;
        setPlaySymbol(playView);
       
        
    }

    @Override
    public void onDestroy() {
        // Stops the helper threads before the activity goes away.
        if(replayObj != null)
        	replayObj.end();
        checkerBoard.drawPMT.end();
        System.gc();
        this.finish();
        super.onDestroy();

    }
    /**
     * Throws if i is outside the recorded moves.
     */
    public static ActionMsg getActMsg(int i) {
    	return actMsgList.elementAt(i);
    }
    
    private boolean isComStartFirst(){
		if(whoStart1 == 1)
			return true;
		else
			return false;
	}   
   @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }
    private void openReverseWhiteDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.reverse_white_title)
                .setItems(R.array.reverse_white, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int sel) {
                        changeReverseWhite(sel);
                    }
                }).show();
    }

    /**
     * Selections other than 0 and 1 leave reverseWhite unchanged.
     */
    private void changeReverseWhite(int sel) {
        switch (sel) {
            case 0:
                reverseWhite = 0;
                break;
            case 1:
                reverseWhite = 1;
                break;
            default:
                break;
        }
    }

    private void openDifficultyDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.difficulty_title)
                .setItems(R.array.difficulty, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selection) {
                        changeDiff(selection);
                    }
                }).show();
    }
    private void openplayAnimateDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.play_animate_title)
                .setItems(R.array.animate_array, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int sel) {
                        changeplayAnimate(sel);
                    }
                }).show();
    }

    private void openHeaderNameDialog(){
    	new AlertDialog.Builder(this).setTitle(R.string.header_name_title)
        .setItems(R.array.header_name, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int sel) {
                changeDisplayHeaderName(sel);
            }
        }).show();
    }
    /**
     * The mapping is inverted: the first item sets header_name to 1, the second to 0.
     */
    private void changeDisplayHeaderName(int sel) {
        switch (sel) {
            case 0:
            	header_name = 1;
                break;
            case 1:
            	header_name = 0;
                break;
            default:
                break;
        }
    }


    
    /**
     * The new value takes effect in saved state at the next onPause; other selections are ignored.
     */
    private void changeDiff(int selection) {
        switch (selection) {
            case 0:
                gameDiff = 0;
                break;
            case 1:
                gameDiff = 1;
                break;
            case 2:
                gameDiff = 2;
                break;
            default:
                break;
        }
    }
   /**
    * The first item turns animation on (1), the second turns it off (0).
    */
   private void changeplayAnimate(int selection) {
        switch (selection) {
            case 0:
                playAnimate = 1;
                break;
            case 1:
                playAnimate = 0;
                break;
            default:
                break;
        }
    }
   @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item){
	   // Each item only opens its dialog; the actual change happens when a dialog item is picked.
	   switch(item.getItemId()){
		   case R.id.set_difficulty:
			   openDifficultyDialog();
			   break;
		   case R.id.reverse_white:
			   openReverseWhiteDialog();
			   break;
		   case R.id.row_col_name:
			   openHeaderNameDialog();
			   break;
		   case R.id.play_animate_menu:
			   openplayAnimateDialog();
			   break;
           	default:
                break;
		   
	   }
	   	   
	   return super.onMenuItemSelected(featureId, item);
   }

   @Override
   public void onClick(View v) {
	   // Records that a playback button was used; resetBoard and the continue path clear it again.
	   replayViewClick = true;
	   switch(v.getId()){
	   case R.id.stepback_button:
		   // At the first move there is nothing to step back to.
		   if(replayObj.stopStepBackward)
			   break;
		   replayObj.actMovList = actMovList;
		   // playIndex is adjusted first so that rePlayStepBackward, which aims at playIndex-1,
		   // lands on the right move for each state the replay can be in.
		   if(playView){ // is playViewing
			   replayObj.onPause();
			   replayObj.playIndex--;
		   }
		   else if(pausePressed){
			   replayObj.playIndex--;
			   pausePressed = false;
		   }
		   else if(!lastBackClick && !replayObj.stopStepForward&& !playView){
			   replayObj.playIndex--;
		   }
			   
			rePlayStepBackward();
		   replayObj.stopStepForward = false;
		   lastBackClick = true;
		   setPlaySymbol(playView);
		  break;
	   case R.id.play_button:
		   if(!playView){
			   playView =true;
			   replayObj.actMovList = actMovList;
			   // Undoes the extra decrement left by a step back, so play resumes from the shown
			   // move.
			   if(lastBackClick && !replayObj.stopStepBackward){
				   replayObj.playIndex++;
			   }
			   // At the end with no step back, play starts again from the first move.
			   if(replayObj.playIndex == actMsgList.size()-1 && !lastBackClick)
				   replayObj.playIndex = 0;

			   // Lets the replay run through to the last recorded move.
			   replayObj.rePlayTo = actMsgList.size();
			   setPlaySymbol(playView);
			   replayObj.playForward = true;
			   replayObj.stopStepForward = false;
			   replayObj.onResume();
			   lastBackClick = false;
			   replayObj.stopStepBackward = false;
		   }
		   else{
			  
			   pausePressed = true;
			   playView = false;
			   replayObj.onPause();
			   setPlaySymbol(playView);
		       
		   }
		  break;
	   case R.id.stepforward_button:
		   // Nothing is done past the last move.
		   if(replayObj.stopStepForward || replayObj.playIndex > actMsgList.size()-1)
			   break;
		   replayObj.actMovList = actMovList;
	   		if(lastBackClick && !replayObj.stopStepBackward){
				   replayObj.playIndex++;
			}
		   if(playView){
			   replayObj.onPause();
			   rePlayStepForward();
		   }
		   else if(pausePressed){

			   	pausePressed= false;
			   	rePlayStepForward();
		   }
			rePlayStepForward(); 
		   lastBackClick = false;
		   replayObj.stopStepBackward = false;
		   setPlaySymbol(playView);
		   break;
	   default:
		   break;
	   }
   }
   /**
    * Sets the target one move ahead and resumes the replay, then blocks the calling thread,
    * checking every 10 ms, until playView becomes false. It then advances playIndex or marks the
    * end.
    */
   void rePlayStepForward(){
	   replayObj.rePlayTo = replayObj.playIndex+1;
	   playView =true;
	   replayObj.playForward = true;
	   replayObj.onResume();
	   while(playView){
			try {
               Thread.sleep(10);
           } catch (InterruptedException e) {}
       }
	   if(replayObj.playIndex < actMsgList.size()-1)
		   replayObj.playIndex++;
	   else
		   replayObj.stopStepForward = true;

   }
   /**
    * Mirror of rePlayStepForward: it targets one move back and, once the step ends, moves
    * playIndex down or marks the start with stopStepBackward.
    */
   void rePlayStepBackward(){
	   replayObj.rePlayTo = replayObj.playIndex-1;
	   playView =true;
	   replayObj.playForward = false;
	   replayObj.onResume();
	   while(playView){
		  
			try {
               Thread.sleep(10);
           } catch (InterruptedException e) {}
       }
	   if(replayObj.playIndex > 0)
		   replayObj.playIndex--;
	   else
		   replayObj.stopStepBackward = true;

   }
   /**
    * Shows a double bar while replay is running and a play triangle otherwise.
    */
   void setPlaySymbol(boolean pv){
	   if(pv){
		   playButton.setText( "\u2016" );
	   } 
	   else
		   playButton.setText( "\u25B6" );
   }
   
   
/**
 * Created with the main thread's looper, since field initialisers run there, so messages it gets
 * update the button on the UI thread. It is passed to ReplayMatch; a "replay" value of 1 shows the
 * running symbol.
 */
final Handler handler = new Handler(){
	      public void handleMessage(Message msg){
	    	int replay = msg.getData().getInt("replay");
	    	if(replay == 1)
	    		setPlaySymbol(true); 
	    	else
	    		setPlaySymbol(false); 
	    }
	  };
	    
	/**
	 * The new thread shares position, actMsgList and cpAniList, and stopStepForward starts true
	 * because replay begins at the last move.
	 */
	void createReplayMatchThread(){
		replayObj = new ReplayMatch(position,actMsgList,cpAniList,this,handler);
		replayObj.setPriority(Thread.MIN_PRIORITY);
	
		replayObj.position = position;
		
		replayObj.stopStepForward = true;
		replayObj.stopStepBackward = false;
		replayObj.displayIndex = replayObj.playIndex = actMsgList.size()-1;
		replayObj.finished = false;
		replayObj.start();
		// Started and then paused at once, so it waits until a playback button resumes it.
		replayObj.onPause();
		
	}
        
  

   
   
}
