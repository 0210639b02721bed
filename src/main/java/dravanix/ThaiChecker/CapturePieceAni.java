package dravanix.ThaiChecker;

/**
 * A piece captured in a replay, which the board draws shrinking away from its square.
 */
public class CapturePieceAni {
    int piece, i, j;
    float scale = 1f;

    CapturePieceAni(int piece, int i, int j) {
        this.piece = piece;
        this.i = i;
        this.j = j;
    }
}
