import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/** Displays the actual gameplay. */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    //======================================================
    //      R U N T I M E   V A R I A B L E S
    private GameBoard board;

    //======================================================
    //      C O M M A N D   V A R I A B L E S
    private final Command helpCommand = new Command("Help", Command.HELP, 1);
    private final Command restartCommand = new Command("Restart", Command.SCREEN, 1);
    private final Command highScoreCommand = new Command("High score", Command.SCREEN, 1);

    //======================================================
    //      R U N T I M E   V A R I A B L E S
    private final Peli midlet;
    private ScoreCanvas scoreCanvas;
    private HelpForm helpForm;

    //======================================================
    //      C O N S T R U C T O R
    public GameCanvas(Peli midlet, Display display) {
        // Full-screen mode is set before any size query. getWidth and getHeight in startGame and
        // ScoreCanvas then report the full-screen area.
        setFullScreenMode(true);
        this.midlet = midlet;
        addCommand(helpCommand);
        addCommand(restartCommand);
        addCommand(highScoreCommand);
        setCommandListener(this);
    }

    //======================================================
    //      P U B L I C   M E T H O D S
    /** Actual game is started. */
    public final void startGame() {
        // ScoreCanvas is built first because GameBoard receives it. It reads this canvas's size
        // and loads the stored scores.
        scoreCanvas = new ScoreCanvas(midlet, this);
        board = new GameBoard(this, scoreCanvas, getWidth(), getHeight());
    }

    public final void paint(Graphics g) {
        // board stays null until startGame runs. Painting, keys and commands all rely on
        // Peli.startApp having called startGame first.
        board.paint(g);
    }

    public final void run() {
        repaint();
    }

    /** Handle key pressed -event */
    public final void keyPressed(int keyCode) {
        // Key codes are mapped to game actions, so the board only sees device-independent actions
        // such as UP or FIRE.
        int gameAction = getGameAction(keyCode);
        board.handleKey(gameAction);
    }

    //======================================================
    //      C O M M A N D - L I S T E N E R   M E T H O D S
    public final void commandAction(Command command, Displayable displayable) {
        // Commands are compared by identity; each one is a single instance held in a field.
        if (command == helpCommand) {
            showHelp();
        } else if (command == restartCommand) {
            board.reset();
        } else if (command == highScoreCommand) {
            showScores();
        }
    }

    //======================================================
    //      S C R E E N   M E T H O D S
    public final void showHelp() {
        // The help form is created on first use and reused afterwards.
        if (helpForm == null) {
            helpForm = new HelpForm(midlet, this);
        }
        midlet.setCurrent(helpForm);
    }

    public final void restartGame() {
        board.reset();
    }

    public final void showScores() {
        midlet.setCurrent(scoreCanvas);
    }

    public final void showHighScoreForm(int score) {
        // A new form is built for each high score because it carries that score.
        HighScoreForm highScoreForm = new HighScoreForm(this, scoreCanvas, score);
        midlet.setCurrent(highScoreForm);
    }
}
