import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Displays the high scores list. */
public final class ScoreCanvas extends Canvas implements CommandListener {
    //======================================================
    //      C O M M A N D   V A R I A B L E S
    private final Command backCommand = new Command("Back", Command.BACK, 1);
    private final Command restartCommand = new Command("Restart", Command.SCREEN, 1);
    private final Command helpCommand = new Command("Help", Command.SCREEN, 1);

    //======================================================
    //      R U N T I M E   V A R I A B L E S
    private RecordStore recordStore = null;
    private final Peli midlet;
    private final GameCanvas gameCanvas;
    private int width, height;
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Each record is a 4-digit zero-padded score followed by a 10-character name, 14 characters in
     * all. These defaults follow that layout.
     */
    private String[] scores = {"0000", "0000", "0000", "0000", "0000", "0000", "0000", "0000"};
    private String[] names = {"          ", "          ", "          ", "          ", "          ", "          ", "          ",
                "          "};
    private Image buffer;
    private Graphics bufferGraphics;

    //======================================================
    //      C O N S T R U C T O R
    public ScoreCanvas(Peli midlet, GameCanvas gameCanvas) {
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        width = gameCanvas.getWidth();
        height = gameCanvas.getHeight();
        addCommand(backCommand);
        addCommand(restartCommand);
        addCommand(helpCommand);
        setCommandListener(this);

        // Open recordstore and read/create scores
        try {
            // The store is created if it does not exist yet.
            recordStore = RecordStore.openRecordStore("Peli", true);
            int records = recordStore.getNumRecords();
            // An empty store is seeded with the eight defaults so that record ids 1 to 8 exist for
            // the read loop below.
            if (records == 0) {
                //There were no score records, create empty ones
                for (int i = 0; i < 8; i++) {
                    byte[] data = new StringBuffer().append(scores[i]).append(names[i]).toString().getBytes();
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            for (int i = 0; i < 8; i++) {
                // Record ids start at 1, so slot i is stored as record i+1.
                byte[] b = recordStore.getRecord(i+1);
                String record = new String(b);
                // This is a fixed-width parse: characters 0 to 3 hold the score and 4 to 13 the
                // name.
                String score = record.substring(0, 4);
                String name = record.substring(4, 14);
                scores[i] = score;
                names[i] = name;
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            //no RMS available, keep the default scores
        }
    }

    //======================================================
    //      P U B L I C   M E T H O D S
    public final void paint(Graphics g) {
        // The off-screen image is created on the first paint, using the size taken in the
        // constructor.
        if (buffer == null) {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        }
        for (int i = 0; i < 8; i++) {
            // Rows darken by 17 per step, from 0xCC at row 0 down to 0x55 at row 7. Each band is
            // height/7 tall but steps by height/8, so bands overlap with no gaps (height 208: step
            // 26, band 29).
            bufferGraphics.setColor(0xCC-(17*i), 0x00, 0xCC-(17*i));
            bufferGraphics.fillRect(0, i*(height/8), width, height/7);
        }

        bufferGraphics.setColor(0);
        //paint High scores list
        textBuffer.setLength(0);
        // The top entry is drawn in the large font at (10, 10).
        textBuffer.append(scores[0]); //scores
        textBuffer.append(" ");
        textBuffer.append(names[0]);//names
        bufferGraphics.setFont(GameBoard.largeFont);
        int rowHeight = 10;
        int x = 10;
        int y = 10;
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        textBuffer.setLength(0);
        textBuffer.append(scores[1]); //score
        textBuffer.append(" ");
        textBuffer.append(names[1]);//name
        bufferGraphics.setFont(GameBoard.plainFont);
        // The step after the top row uses the plain font height plus 5, not the large font height.
        rowHeight = bufferGraphics.getFont().getHeight();
        y += rowHeight + 5;
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight + 2;
        textBuffer.setLength(0);
        textBuffer.append(scores[2]);
        textBuffer.append(" ");
        textBuffer.append(names[2]);
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        textBuffer.setLength(0);
        // From the fourth entry onward, rows use the body font and step by its height plus 1 or 2.
        bufferGraphics.setFont(GameBoard.bodyFont);
        rowHeight = bufferGraphics.getFont().getHeight();
        y += rowHeight + 2;
        textBuffer.append(scores[3]);
        textBuffer.append(" ");
        textBuffer.append(names[3]);
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        textBuffer.setLength(0);
        y += rowHeight + 1;
        textBuffer.append(scores[4]);
        textBuffer.append(" ");
        textBuffer.append(names[4]);
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight + 1;
        textBuffer.setLength(0);
        textBuffer.append(scores[5]);
        textBuffer.append(" ");
        textBuffer.append(names[5]);
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight + 1;
        textBuffer.setLength(0);
        textBuffer.append(scores[6]);
        textBuffer.append(" ");
        textBuffer.append(names[6]);
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        y += rowHeight + 1;
        textBuffer.setLength(0);
        textBuffer.append(scores[7]);
        textBuffer.append(" ");
        textBuffer.append(names[7]);
        bufferGraphics.drawString(textBuffer.toString(), x, y, Graphics.LEFT | Graphics.TOP);
        bufferGraphics.setColor(0xCC, 0, 0xCC);
        // The frame is inset 2 pixels from the edges.
        bufferGraphics.drawRect(2, 2, width-5, height-5);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Check if the given score is a new high score. */
    public final boolean qualifiesForHighScore(int score) {
        // A score qualifies only if it is strictly higher than a stored score, so tying the lowest
        // entry does not qualify.
        for (int i = 0; i < 8; i++) {
            if (Integer.parseInt(scores[i]) < score) {
                return true;
            }
        }
        return false;
    }

    public final void addScore(int newScore, String name) {
        //find the insertion point
        int insertPoint = 0;
        // The new score goes into the first slot holding a lower score, below any equal ones.
        // qualifiesForHighScore applies the same test, so a qualifying score finds a slot below 8.
        for (insertPoint = 0; insertPoint < 8; insertPoint++) {
            if (Integer.parseInt(scores[insertPoint]) < newScore) {
                break;
            }
        }
        //fill user name to length 10 characters
        while (name.length() < 10) {
            name = name + " ";
        }
        //change score to String
        String st = "0000";
        // The score is zero-padded to 4 digits, for example 7 becomes "0007" and 123 becomes
        // "0123".
        if (newScore < 10) {
            st = "000" + newScore;
        } else if (newScore < 100) {
            st = "00" + newScore;
        } else if (newScore < 1000) {
            st = "0" + newScore;
        } else {
            st = String.valueOf(newScore);
        }
        //Move the lowest scores (and the names) down one position (the user wants to save a high score!)
        for (int i = 7; i > insertPoint; i--) {
            scores[i] = scores[i-1];
            names[i] = names[i-1];
        }
        //Insert the new high score
        scores[insertPoint] = st;
        names[insertPoint] = name;
        //Rewrite all eight records: first score, then name
        try {
            // The store is deleted and rebuilt so that records 1 to 8 are back in rank order, as
            // the constructor reads them. The arrays are already updated even if this write fails.
            RecordStore.deleteRecordStore("Peli");
            recordStore = RecordStore.openRecordStore("Peli", true);
            for (int i = 0; i < 8; i++) {
                String record = new StringBuffer().append(scores[i]).append(names[i]).toString();
                byte[] b = record.getBytes();
                recordStore.addRecord(b, 0, b.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
            //Fine! carry on.
        }
    }

    //======================================================
    //      C O M M A N D - L I S T E N E R   M E T H O D S
    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            midlet.setCurrent(gameCanvas);
        } else if (command == restartCommand) {
            // The board is reset before the game canvas is shown again.
            gameCanvas.restartGame();
            midlet.setCurrent(gameCanvas);
        } else if (command == helpCommand) {
            gameCanvas.showHelp();
        }
    }
}
