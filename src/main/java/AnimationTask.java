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
        // Each run moves the board one step through its end-of-round sequence. States not listed
        // here are left unchanged, and only the repaint below happens.
        switch (GameBoard.getState(board)) {
            case GameBoard.STATE_GAME_OVER:
            case GameBoard.STATE_LEVEL_COMPLETE:
            case GameBoard.STATE_START_SCREEN:
                GameBoard.setState(board, GameBoard.STATE_GAME);
                break;
            case GameBoard.STATE_TRY_AGAIN:
                //Regenerate cubes and continue
                GameBoard.regenerate(board);
                GameBoard.setState(board, GameBoard.STATE_GAME);
                break;
            case GameBoard.STATE_GAME_OVER_HIGH_SCORE:
                //Animate a bit and continue
                GameBoard.getTimer(board).schedule(new AnimationTask(board), 1000L);
                GameBoard.setState(board, GameBoard.STATE_HIGH_SCORE_DONE);
                break;
            case GameBoard.STATE_HIGH_SCORE:
                //Show the high score form
                GameBoard.setState(board, GameBoard.STATE_GAME_OVER);
                GameBoard.getCanvas().showHighScoreForm(GameBoard.getScore(board));
                break;
            case GameBoard.STATE_HIGH_SCORE_DONE:
                //animate a bit and continue to high score
                GameBoard.getTimer(board).schedule(new AnimationTask(board), 1300L);
                GameBoard.setState(board, GameBoard.STATE_HIGH_SCORE);
                break;
            default:
                break;
        }
        // Repaint after every transition, including ignored states.
        GameBoard.getCanvas().repaint();
    }
}
