package unnamed;

/**
 * A display canvas that hands paint, key and size events to its screen.
 */
public interface GameCanvas {
	/**
	 * Replaces the screen that receives the paint, key and size events.
	 */
	public void setScreen(CanvasScreen screen);
}
