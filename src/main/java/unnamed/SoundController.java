package unnamed;

public interface SoundController {
	public void play(int id);
	public void pause();
	public void resume();
	public void stop();
	public void release();
	public void setMute(boolean mute);
	public void setVolume(int soundSetId);
}
