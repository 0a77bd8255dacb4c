package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.Log;
import unnamed.MathUtil;
import unnamed.ResourceManager;
import unnamed.SoundController;
import unnamed.SoundTrack;

/**
 * Sound engine implementation using MIDP 2.0 mobile media API.
 * Supports multiple soundtracks.
 * Soundtracks are prepared in memory to reduce sound latency.
 */
public class Sound implements SoundController {

	static private String[] mimeTypes;
	private int soundSetId = -1;
	private SoundTrack[] voices;
	private SoundTrack lastVoice;
	/** Number of tracks that are playing. */
	private int activeVoices;
	private boolean muted;
	private int volume = 100;
	/** Used to schedule the playing of a voice: managed by update(). */
	private int scheduleCountdown = -1;
	private int scheduledIndex = -1;
	
	static {
		// Indexed by the mime value in column 3 of a sound set row; indices 5 to 8 stay null.
		mimeTypes = new String[13];
		mimeTypes[0] = "audio/midi";
		mimeTypes[1] = "audio/x-mid";
		mimeTypes[2] = "audio/sp-midi";
		mimeTypes[4] = "audio/amr";
		mimeTypes[3] = "audio/x-wav";
		mimeTypes[9] = "audio/mpeg";
		mimeTypes[10] = "audio/x-caf";
		mimeTypes[11] = "audio/x-vag";
		mimeTypes[12] = "audio/ogg";
	}
				
	/**
	 * Sets the sound set to use.
	 * <p> This implementation creates a soundtrack for every sound in this set.
	 * @param setId Resource id of the sound set.
	 */
	public final void setSoundSet(int setId) {
		soundSetId = setId;
		// The set's height is its sound count, and each row gets its own prepared track.
		int soundCount = ResourceManager.getHeight(soundSetId);
		voices = new SoundTrack[soundCount];
		for (int i = 0; i < soundCount; i++) {
			voices[i] = new SoundTrack();
			voices[i].prepare(this, soundSetId, i);
		}
	}
	
	public final void dispose() {
		if (voices != null) {
			int soundCount = voices.length;
			for (int i = 0; i < soundCount; i++) {
				voices[i].deallocate();
				voices[i] = null;
			}
			voices = null;
		}
	}
					
	public final Player createPlayer(int sound) {
		Player player = null;
		int mime = ResourceManager.getValueAt(soundSetId, sound, 3);
		int soundId = ResourceManager.getValueAt(soundSetId, sound, 0);
		ByteArrayInputStream inputStream = new ByteArrayInputStream(ResourceManager.getBytes(soundId)); 
		
		try {
			player = Manager.createPlayer(inputStream, mimeTypes[mime]);
		} catch (Exception e) {
			Log.exception(e);
		}
		if (player != null) {
			realizePlayer(player);
		}
		// Allocate resources
		try {
			player.prefetch();
		} catch (Exception e) {
			Log.debug("error prefetching player: " + e.getMessage());
		}
		if (player != null) {
			// Play each sound once rather than looping.
			player.setLoopCount(1);
		}
		return player;
	}

	private static boolean realizePlayer(Player player) {
		boolean realizeSuccessful = false;
		try {
			// Obtain any resources required for the Player to operate.
			player.realize();
			realizeSuccessful = true;
		} catch (MediaException e) {
			Log.debug("realize failed - calling gc(): " + e.getMessage());
			System.gc();
		}
		return realizeSuccessful;
	}
	
	public final void play(int sound) {
		if (muted)
			return;
		SoundTrack voice = voices[sound];
		// If sounds are playing, stop them (fading out) and play this sound once they have stopped.
		if (activeVoices > 0) {
			if (!voice.playing) {
				stop();
				// Set after stop(), which clears the schedule.
				scheduledIndex = sound;
				scheduleCountdown = 1;
			}
		}
		else {
			if (voice.player == null) {
				voice.prepare(this, soundSetId, sound);
			}
			voice.setVolume(volume);
			voice.play();
		}
	}
	
	private void clearSchedule() {
		scheduledIndex = -1;
		scheduleCountdown = -1;
	}
	
	public final void stop() {
		if (voices != null) {
			int soundCount = voices.length;
			for (int i = 0; i < soundCount; i++) {
				SoundTrack voice = voices[i];
				if (voice.playing) {
					voice.paused = false;
					// A voice with a negative fadeStep is already fading out and keeps its current
					// step.
					if (voice.fadeStep >= 0) {
						// Fade out over the configured time, or stop at once
						int fadeTime = ResourceManager.getValueAt(voice.dataSetId, voice.soundId, 2);
						if (fadeTime > 0) {
							// fadeLevel runs from 0 to 1024. A fadeTime of 8 gives a step of -128,
							// reaching silence after 8 updates.
							voice.fadeStep = - (1024 / fadeTime);
						} else {
							voice.stop();
						}
					}
				}
			}
		}
		clearSchedule();
	}
	
	public final void setMute(boolean value) {
		// Stop only when mute is first switched on.
		if (value && !muted) {
			stop();
		}
		muted = value;
	}
	
	public final void deallocate() {
		if (voices != null) {
			int soundCount = voices.length;
			for (int i = 0; i < soundCount; i++) {
				voices[i].deallocate();
			}
			lastVoice = null;
		}
	}

	public final void update() {
		if (soundSetId < 0)
			return;

		int soundCount = voices.length;
		// Recounted on every update. A voice that fades to silence during this call is still
		// counted once.
		activeVoices = 0;
		for (int i = 0; i < soundCount; i++) {
			SoundTrack voice = voices[i];
			if (voice.playing) {
				if (voice.playing && voice.fadeStep != 0) {
					voice.fadeLevel = MathUtil.clamp(voice.fadeLevel + voice.fadeStep, 0, 1024);
					if (voice.fadeLevel <= 0 || voice.fadeLevel >= 1024) {
						voice.fadeStep = 0;
						if (voice.fadeLevel <= 0) {
							voice.stop();
						}
					}
					voice.applyVolume();
				}
				activeVoices++;
			} else if (voice == null) {
				lastVoice = null;
			}
		}
		// With a countdown of 1, the scheduled sound plays on the first update after it was set.
		if (scheduledIndex >= 0 && --scheduleCountdown == 0) {
			int index = scheduledIndex;
			clearSchedule();
			Log.debug("Scheduled play: " + index);
			play(index);
		}
	}
	
}
