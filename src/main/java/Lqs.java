/*
 * MIDlet entry point: the constructor creates a GameCanvas, shows it and starts its game thread,
 * and quit shuts the MIDlet down and clears the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Lqs extends MIDlet {

    public static Lqs instance;
    public GameCanvas screen;

    public Lqs() {
        instance = this;
        screen = new GameCanvas(instance);
        Display.getDisplay(this).setCurrent(screen);
        // The thread starts here in the constructor, before the system calls startApp.
        screen.startGameThread();
    }


    public void startApp() throws MIDletStateChangeException {
        init();
    }

    public void init() {

    }


    public void quit() {
        destroyApp(true);
        notifyDestroyed();
        instance = null;
    }


    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

}
