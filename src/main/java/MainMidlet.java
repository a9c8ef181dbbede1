/*
 * MIDlet lifecycle wrapper that builds one GameCanvas, shows and launches it on start, refreshes
 * it on pause, and stops its thread before signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    
    GameCanvas controller;
    
    
    /**
     * Set in the constructor so other code can reach the running MIDlet statically.
     */
    static MainMidlet instance = null;

    public MainMidlet() 
    {
        System.gc();
        instance = this;
        
        try
        {
            controller = new GameCanvas(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void pauseApp()
    {
        controller.refresh();
    }

    public void showScreen (Displayable tela)
    {
        Display.getDisplay(this).setCurrent (tela);
    }

    public void startApp() 
    {
        System.gc();

        showScreen (controller);        
        controller.launch();
    }

    public void destroyApp(boolean unconditional) 
    {
        controller.stopThread();
        notifyDestroyed();
    }


    public void quit ()
    {
        // destroyApp ignores the flag, so this always stops the thread and calls notifyDestroyed.
        destroyApp (false);
    }
}
