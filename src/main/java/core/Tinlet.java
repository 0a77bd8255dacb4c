/*
 * Ties the MIDlet lifecycle to one static game thread: startApp creates and starts it once and
 * later only clears its paused flag, pauseApp pauses it, and destroyApp stops it and waits for it.
 */
package core;

import javax.microedition.midlet.MIDlet;

import unnamed.GameApp;
import unnamed.GameThread;

public class Tinlet extends MIDlet
{
    private static GameThread engine;
    
    protected void startApp()
    {
        // Init engine if necessary, otherwise resume it
        if (engine == null) {
            engine = GameApp.createInstance();
            engine.start(this);
		} else {
            engine.paused = false;
        }
	}
    
    protected void pauseApp()
    {
        if (GameThread.instance != null)
            GameThread.instance.pause();
    }
    
    protected void destroyApp(boolean unconditional)
    {
        GameThread thread = GameThread.instance;
        if (thread != null) {
            thread.stop();
            Thread.yield();
            // Polls every 20 ms, so destroyApp returns only after the thread has set stopped.
            while (!thread.stopped) {
                try { Thread.sleep(20); } catch (Exception e) { }
            }
        }
        engine = null; // Allow GC to reclaim the thread instance
        Thread.yield();
    }
}
