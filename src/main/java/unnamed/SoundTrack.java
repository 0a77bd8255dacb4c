/*
 * Wraps one MMAPI Player for one row of a sound table, with looping from flags, volume scaled by a
 * per-sound percentage and a fade level. prepare must run first; play starts or re-seeds the fade,
 * stop halts, and deallocate releases the player and resets every level. fadeLevel uses 1024 as
 * full volume and is set here only by initFade and by the end-of-media event.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import sound.mmapi.Sound;

public final class SoundTrack implements PlayerListener {
	public int soundId, dataSetId;
	public Player player;
	private int volumeLevel, lastVolume = -1;
	public int fadeStep, fadeLevel;
	private int soundFlags;
	private boolean looping;
	public boolean paused, playing;
	
	/**
	 * Column 6 holds flags, bit 2 meaning loop; only one-shot tracks register a listener, since
	 * only they need the end-of-media event.
	 */
	public final void prepare(Sound manager, int dataSetId, int soundId) {
		this.dataSetId = dataSetId;
		this.soundId = soundId;
		soundFlags = ResourceManager.getValueAt(dataSetId, soundId, 6);
		player = manager.createPlayer(this.soundId);
		ResourceManager.getValueAt(dataSetId, soundId, 5);
		looping = (soundFlags & 2) != 0;
		if (!looping) {
			player.addPlayerListener(this);
		}
	}
	
	/**
	 * Column 4 is a percentage; a request of 80 on a sound at 50 gives 40, clamped to 0 to 100.
	 */
	public final void setVolume(int newValue) {
		newValue = (newValue * ResourceManager.getValueAt(dataSetId, soundId, 4)) / 100;
		newValue = MathUtil.clamp(newValue, 0, 100);
		volumeLevel = newValue;
		applyVolume();
	}
	
	public void applyVolume() {
		if (!playing) {
			return;
		}
		// Combines level and fade, then scales to 90 percent; level 40 at full fade gives 36.
		// Unchanged values skip the control call.
		int volume = ((volumeLevel * fadeLevel) >> 10) * 90 / 100;
		if (volume == lastVolume) {
			return;
		}
		
		try {
			VolumeControl vc = ((VolumeControl) player.getControl("VolumeControl"));
			if (vc != null) {
				vc.setLevel(volume);
			}
		} catch (Exception e) {
			Log.exception(e);
		}
		lastVolume = volume;
	}
	
	/**
	 * A playing track only re-seeds its fade.
	 */
	public final void play() {
		if (playing) {
			initFade();
			return;
		}
		if (player == null) {
			return;
		}
		try {
			stop();
			initFade();
			if (looping) {
				player.setLoopCount(-1);
			} else {
				player.setLoopCount(1);
			}
			player.start();
			
			playing = true;
			applyVolume();
		} catch (Exception e) {
			Log.exception(e);
		}
	}
	
	/**
	 * Re-seeds only when silent or after the track ended; column 1 is fade-in frames, so 8 gives a
	 * step of 128, and 1 or less starts at full volume.
	 */
	private void initFade() {
		if (fadeLevel == 0 || fadeStep < 0) {
			int fadeIn = ResourceManager.getValueAt(dataSetId, soundId, 1);
			if (fadeIn > 1) {
				fadeStep = 1024 / fadeIn;
			} else {
				fadeStep = 0;
				fadeLevel = 1024;
			}
		}
	}
	
	public final void deallocate() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				Log.info(e.getMessage());
			}
			// Waits until the player has left STARTED before deallocating it.
			while (player.getState() == Player.STARTED) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {}
			}
			try {
				player.deallocate();
			} catch (Exception e) {}
			if (!looping) {
				try {
					player.removePlayerListener(this);
				} catch (Exception e) {}
			}
			try {
				player.close();
			} catch (Exception e) {}
			player = null;
		}
		
		volumeLevel = 0;
		lastVolume = -1;
		fadeStep = 0;
		fadeLevel = 0;
		playing = false;
		paused = false;
	}
	
	public final void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				Log.info(e.getMessage());
			}
		}
		playing = false;
		paused = false;
	}
	
	/**
	 * Ignores other players; END_OF_MEDIA sets fadeStep to -1 so the next play re-seeds the fade.
	 */
	public final void playerUpdate(Player player, String event, Object data) {
		if (looping || player != this.player) {
			return;
		}
		if (!looping) {
			if (event.equals(PlayerListener.END_OF_MEDIA)) {
				fadeLevel = 0;
				fadeStep = -1;
				playing = false;
			}
		}
	}
	
	
}
