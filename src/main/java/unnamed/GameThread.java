/*
 * Runs the game loop on its own thread and keeps the running instance in a static field. start()
 * stores the midlet, calls init() on the caller's thread and then starts run(). run() counts
 * timers down, calls update() and paces each frame to about 60 ms until running turns false; then
 * exit() clears the instance and notifies the midlet.
 */
package unnamed;

import core.Tinlet;

public abstract class GameThread implements Runnable {

	volatile boolean running;

	public volatile boolean stopped;

	public int frameCount;

	public static GameThread instance;

	private int frameTime;

	private int deltaTime;

	private long lastTickTime;

	private int averageFrameTime;

	private int averageDelta;

	public Tinlet midlet;

	private Thread thread;

	public volatile boolean paused;

	/**
	 * Per-frame countdowns that stop at -1.
	 */
	private int[] timers = new int[2];

	/**
	 * Positive values are millisecond timestamps; once reached, the loop sets them to -1.
	 */
	public long[] timerDeadlines = new long[2];

	protected abstract void init();

	protected abstract void update();

	public GameThread()
	{
		GameThread.instance = this;
	}

	public final void start(Tinlet midlet)
	{
		this.midlet = midlet;
		init();
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void stop()
	{
		running = false;
		// Gives the loop thread a moment to see the flag.
		sleep(10);
	}

	protected void beforeUpdate() {};

	protected void exit()
	{
		stopped = true;
		thread = null;
		GameThread.instance = null;
		if (midlet != null)
		{
			midlet.notifyDestroyed();
			midlet = null;
		}
		Log.info("Game exited");
	}

	public final void run()
	{
		running = true;
		while (running)
		{
			// While paused, the loop checks again every 100 ms without updating or counting
			// frames.
			if (paused)
			{
				sleep(100);
				continue;
			}
			beforeUpdate();
			long tStart = System.currentTimeMillis();
			try
			{
				int[] counters = timers;
				for (int i = timers.length; --i >= 0;)
				{
					int count = counters[i];
					if (count > 0)
					{
						// Counters 0 and above step down to -1, for example 2, 1, 0, -1, and then
						// stay there.
						counters[i]--;
					} else if (count == 0)
					{
						counters[i]--;
					}
				}

				long now = System.currentTimeMillis();
				long[] deadlines = timerDeadlines;
				for (int i = timerDeadlines.length; --i >= 0;)
				{
					long deadline = deadlines[i];
					if (deadline > 0)
					{
						if (now < deadline)
						{
							continue;
						} else
						{
							deadlines[i] = -1;
						}
					}
				}

				update();

			} catch (Exception e)
			{
				Log.exception(e);
				// Any exception from update ends the loop, and exit() follows.
				stop();
			}
			long tEnd = System.currentTimeMillis();
			frameCount++;
			frameTime = (int) Math.abs(tEnd - tStart);
			averageFrameTime += frameTime;

			// Pads each frame to 60 ms. For example, a 25 ms update sleeps 35 ms, and an update of
			// 60 ms or more only yields.
			sleep(Math.max(0, 60 - frameTime));

			long tickTime = System.currentTimeMillis();
			deltaTime = (int) (tickTime - lastTickTime);
			lastTickTime = tickTime;
			averageDelta += deltaTime;
			// Every 8 frames both running sums are divided by 8 and kept at a minimum of 1.
			if ((frameCount & 7) == 0) {
				averageDelta /= 8;
				averageFrameTime /= 8;
				if (averageDelta <= 0) averageDelta = 1;
				if (averageFrameTime <= 0) averageFrameTime = 1;
			}
		}
		exit();
	}

	public synchronized void pause()
	{
		paused = true;
	}

	public void resume()
	{
		paused = false;
	}

	public static void sleep(long duration)
	{
		// A zero or negative duration yields instead of sleeping.
		if (duration <= 0)
		{
			Thread.yield();
			return;
		}
		try
		{
			Thread.sleep(duration);
		} catch (InterruptedException e)
		{
		}
	}

	public final int getFrameCount() {
		return frameCount;
	}

	/**
	 * Create a new object from the given class path.
	 * 
	 * @param 	path	Class path as String.
	 * @return			Instantiated object.
	 */
	public static Object createObject(String path)
	{
		Object result = null;
		try
		{
			Class type = Class.forName(path);
			result = type.newInstance();
		} catch (Exception e)
		{
			Log.exception(e);
		}
		return result;
	}
}
