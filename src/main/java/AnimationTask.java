import java.util.TimerTask;

/** Timer task that advances the board's animation state. */
final class AnimationTask extends TimerTask {
    //======================================================
    //      R U N T I M E   V A R I A B L E
    private final GameBoard board;

    //======================================================
    //      C O N S T R U C T O R
    AnimationTask(GameBoard board) {
        this.board = board;
    }

    //======================================================
    //      P U B L I C   M E T H O D S
    public final void run() {
        switch (GameBoard.getState(board)) {
            case 1:
            case 2:
            case 4:
                GameBoard.setState(board, 0);
                break;
            case 3:
                //Regenerate cubes and continue
                GameBoard.regenerate(board);
                GameBoard.setState(board, 0);
                break;
            case 5:
                //Animate a bit and continue
                GameBoard.getTimer(board).schedule(new AnimationTask(board), 1000L);
                GameBoard.setState(board, 7);
                break;
            case 6:
                //Show the high score form
                GameBoard.setState(board, 1);
                GameBoard.getCanvas().showHighScoreForm(GameBoard.getScore(board));
                break;
            case 7:
                //animate a bit and continue to high score
                GameBoard.getTimer(board).schedule(new AnimationTask(board), 1300L);
                GameBoard.setState(board, 6);
                break;
            default:
                break;
        }
        GameBoard.getCanvas().repaint();
    }
}
