import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Form for entering the player's name when a high score is reached. */
public final class HighScoreForm extends Form implements CommandListener {
    //======================================================
    //      R U N T I M E   V A R I A B L E S
    private Command okCommand;
    private TextField nameField;
    private ScoreCanvas scoreCanvas;
    private final GameCanvas gameCanvas;
    private int score;

    //======================================================
    //      C O N S T R U C T O R
    public HighScoreForm(GameCanvas gameCanvas, ScoreCanvas scoreCanvas, int score) {
        super("New high score");
        this.scoreCanvas = scoreCanvas;
        this.gameCanvas = gameCanvas;
        this.score = score;

        // The name field is limited to 10 characters, matching the fixed name width of a score
        // record. Its initial text is empty.
        nameField = new TextField("New high score " + score, null, 10, TextField.ANY);
        append(nameField);

        // Ok is the only command, so this form is left only through it. Its BACK type lets the
        // device place it on its back key.
        okCommand = new Command("Ok", Command.BACK, 1);
        addCommand(okCommand);
        setCommandListener(this);
    }

    //======================================================
    //      C O M M A N D - L I S T E N E R   M E T H O D S
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String name = nameField.getString();
            // The name may be empty or shorter than 10 characters; addScore pads it with spaces.
            scoreCanvas.addScore(score, name);
            gameCanvas.showScores();
        }
    }
}
