import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/** Form for displaying help to the user. */
public final class HelpForm extends Form implements CommandListener {
    //======================================================
    //      C O M M A N D   V A R I A B L E S
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command restartCommand = new Command("Restart", Command.SCREEN, 1);
    private final Command highScoreCommand = new Command("High score", Command.SCREEN, 1);

    //======================================================
    //      R U N T I M E   V A R I A B L E S
    private final Peli midlet;
    private final GameCanvas gameCanvas;

    //======================================================
    //      C O N S T R U C T O R
    public HelpForm(Peli midlet, GameCanvas gameCanvas) {
        super("Help");
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        // These are the same Restart and High score choices the game canvas offers, so the player
        // can leave help either way.
        addCommand(backCommand);
        addCommand(restartCommand);
        addCommand(highScoreCommand);
        setCommandListener(this);

        // All help text sits in one StringItem, with sections separated by blank lines.
        String info = "Aim of the game\n\nClear the table by selecting a cube which has another matching color cube next to it. Holes in the table are filled by cubes above. If a whole column is cleared columns beside are moved towards the middle of screen.\n"
         + "\nScoring\n\nScore for every removed cube equals to the current level.\n"
         + "\nControls\n\nMove the cursor by control stick, push it to remove cubes.\n"
         + "\nCopyright 2003 J Doe (jdoe@mail.example)";
        append(new StringItem("", info));
    }

    //======================================================
    //      C O M M A N D - L I S T E N E R   M E T H O D S
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            midlet.setCurrent(gameCanvas);
        } else if (command == restartCommand) {
            // The game canvas becomes current first, then the board is reset.
            midlet.setCurrent(gameCanvas);
            gameCanvas.restartGame();
        } else if (command == highScoreCommand) {
            // This delegates to the game canvas so that the single shared ScoreCanvas is shown.
            gameCanvas.showScores();
        }
    }
}
