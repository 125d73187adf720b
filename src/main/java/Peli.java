import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Peli extends MIDlet {
    //======================================================
    //      R U N T I M E   V A R I A B L E
    private GameCanvas gameCanvas = null;

    //======================================================
    //      C O N S T R U C T O R
    public Peli() {
        // Only the canvas is built here. The board is created later, in startApp.
        gameCanvas = new GameCanvas(this, Display.getDisplay(this));
    }

    //======================================================
    //      L I F E C Y C L E   M E T H O D S
    protected void pauseApp() {
    }

    protected void startApp() {
        // The display has no current screen only on the first start. On resume after a pause, the
        // running game is kept rather than recreated.
        if (Display.getDisplay(this).getCurrent() == null) {
            gameCanvas.startGame();
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    //======================================================
    //      P U B L I C   M E T H O D S
    public void setCurrent(Displayable d) {
        Display.getDisplay(this).setCurrent(d);
    }

    //======================================================
    //      M I D L E T   M E T H O D S
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
