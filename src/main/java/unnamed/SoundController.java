/*
 * Interface for playing sounds by id, muting, switching sound sets and releasing players.
 */
package unnamed;

public interface SoundController {
	public void play(int id);
	public void dispose();
	public void deallocate();
	public void stop();
	public void update();
	public void setMute(boolean mute);
	public void setSoundSet(int soundSetId);
}
