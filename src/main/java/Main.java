import javax.microedition.midlet.MIDlet;

public class Main
extends MIDlet {

    public static Main instance;
    private Engine engine;

    public Main() {
        Main.instance = this;
        this.engine = new Engine(this);
    }

    public void startApp() {
        // Undoes pauseApp, so that a MIDlet the phone paused and started again runs on.
        Engine.paused = false;
    }

    public void pauseApp() {
        if (this.engine != null) {
            // Only the static flag is set; the engine's own loop decides what a pause means.
            Engine.paused = true;
        }
    }

    public void destroyApp(final boolean flag) {
        // Media is stopped before the running flag is cleared so that nothing keeps playing after
        // the engine loop ends.
        Engine.runCommand(1);
        Engine.running = false;
    }
}
