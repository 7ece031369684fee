/*
 * Loads and plays short WAV clips through the MIDP media API: chi, peng, gang and hu calls in two
 * voice sets, a play cue, two dice clips and one more clip, bu. The constructor creates, realizes
 * and prefetches the players in one try block; if a load throws there, the players after it stay
 * null. Each play method stops all players, builds its own player if it is null, and starts it
 * only when Config.soundEnabled is set. Only the second dice clip keeps its VolumeControl, and its
 * level is set from the static volume each time that clip plays.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	/**
	 * Fields load from /nv for chi, peng, gang and nvhu, from /nan for the nan fields, and from
	 * the resource root for nvplay, both dice clips and bu.
	 */
	private Player nvhu;
	private Player nanhu;
	private Player nangang;
	private Player nanpeng;
	private Player nanchi;
	private Player nvplay;
	private Player gang;
	private Player peng;
	private Player chi;
	private Player saizi0;
	private Player saizi1;
	/**
	 * The only volume control kept; it belongs to the second dice clip.
	 */
	private VolumeControl diceVolume;
	private Player bu;

	/**
	 * Shared by all instances; VolumeControl takes levels 0 to 100, so the default 15 becomes 75.
	 */
	private static int volume = 15;

	public SoundPlayer() {
		try {
			this.nvplay = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/nvplay.wav"), "audio/x-wav");
			// Realizing and prefetching up front acquires the clip's resources so a later start
			// has less to do; the control fetched next is discarded.
			this.nvplay.realize();
			this.nvplay.prefetch();
			this.nvplay.getControl("VolumeControl");
			this.saizi0 = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/sezi0.wav"), "audio/x-wav");
			this.saizi0.realize();
			this.saizi0.prefetch();
			this.saizi0.getControl("VolumeControl");
			this.saizi1 = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/sezi1.wav"), "audio/x-wav");
			this.saizi1.realize();
			this.saizi1.prefetch();
			// Unlike the other players, this control is kept for playSezi1.
			this.diceVolume = (VolumeControl) this.saizi1.getControl("VolumeControl");
			this.bu = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/bu.wav"), "audio/x-wav");
			this.bu.realize();
			this.bu.prefetch();
			this.bu.getControl("VolumeControl");
			this.chi = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nv/chi.wav"), "audio/x-wav");
			this.chi.realize();
			this.chi.prefetch();
			this.chi.getControl("VolumeControl");
			this.peng = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nv/peng.wav"), "audio/x-wav");
			this.peng.realize();
			this.peng.prefetch();
			this.peng.getControl("VolumeControl");
			this.gang = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nv/gang.wav"), "audio/x-wav");
			this.gang.realize();
			this.gang.prefetch();
			this.gang.getControl("VolumeControl");
			this.nvhu = Manager.createPlayer(this.getClass()
					.getResourceAsStream("/nv/hu.wav"), "audio/x-wav");
			this.nvhu.realize();
			this.nvhu.prefetch();
			this.nvhu.getControl("VolumeControl");
			this.nanchi = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nan/chi.wav"), "audio/x-wav");
			this.nanchi.realize();
			this.nanchi.prefetch();
			this.nanchi.getControl("VolumeControl");
			this.nanpeng = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nan/peng.wav"), "audio/x-wav");
			this.nanpeng.realize();
			this.nanpeng.prefetch();
			this.nanpeng.getControl("VolumeControl");
			this.nangang = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nan/gang.wav"), "audio/x-wav");
			this.nangang.realize();
			this.nangang.prefetch();
			this.nangang.getControl("VolumeControl");
			this.nanhu = Manager.createPlayer(this.getClass().getResourceAsStream(
					"/nan/hu.wav"), "audio/x-wav");
			this.nanhu.realize();
			this.nanhu.prefetch();
			this.nanhu.getControl("VolumeControl");
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void playNvChi() {
		// Stopping everything first means a new clip cuts off whichever one was playing.
		this.stopAllSounds();
		try {
			// Rebuilds the player with the same steps as the constructor if loading failed before
			// reaching it.
			if (this.chi == null) {
				this.chi = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nv/chi.wav"), "audio/x-wav");
				this.chi.realize();
				this.chi.prefetch();
				this.chi.getControl("VolumeControl");
			}
			// The player is loaded even when sound is off; only start is skipped.
			if (Config.soundEnabled) {
				this.chi.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * As in every play method here, exceptions from loading or starting are printed and swallowed,
	 * so a missing clip plays nothing and the caller carries on.
	 */
	public final void playNvPeng() {
		this.stopAllSounds();
		try {
			if (this.peng == null) {
				this.peng = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nv/peng.wav"), "audio/x-wav");
				this.peng.realize();
				this.peng.prefetch();
				this.peng.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.peng.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void playNvGang() {
		this.stopAllSounds();
		try {
			if (this.gang == null) {
				this.gang = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nv/gang.wav"), "audio/x-wav");
				this.gang.realize();
				this.gang.prefetch();
				this.gang.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.gang.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void playNvHu() {
		this.stopAllSounds();
		try {
			if (this.nvhu == null) {
				this.nvhu = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nv/hu.wav"), "audio/x-wav");
				this.nvhu.realize();
				this.nvhu.prefetch();
				this.nvhu.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.nvhu.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Counterpart of playNvChi in the /nan voice set, with the same stop, lazy load and sound
	 * check.
	 */
	public final void playNanChi() {
		this.stopAllSounds();
		try {
			if (this.nanchi == null) {
				this.nanchi = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nan/chi.wav"), "audio/x-wav");
				this.nanchi.realize();
				this.nanchi.prefetch();
				this.nanchi.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.nanchi.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void playNanPeng() {
		this.stopAllSounds();
		try {
			if (this.nanpeng == null) {
				this.nanpeng = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nan/peng.wav"), "audio/x-wav");
				this.nanpeng.realize();
				this.nanpeng.prefetch();
				this.nanpeng.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.nanpeng.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	public final void playNanGang() {
		this.stopAllSounds();
		try {
			if (this.nangang == null) {
				this.nangang = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nan/gang.wav"), "audio/x-wav");
				this.nangang.realize();
				this.nangang.prefetch();
				this.nangang.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.nangang.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Stops any clip in progress first, including the clips of the other voice set.
	 */
	public final void playNanHu() {
		this.stopAllSounds();
		try {
			if (this.nanhu == null) {
				this.nanhu = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nan/hu.wav"), "audio/x-wav");
				this.nanhu.realize();
				this.nanhu.prefetch();
				this.nanhu.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.nanhu.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same pattern for the play cue, the first clip the constructor loads.
	 */
	public final void playNvPlay() {
		this.stopAllSounds();
		try {
			if (this.nvplay == null) {
				this.nvplay = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/nvplay.wav"), "audio/x-wav");
				this.nvplay.realize();
				this.nvplay.prefetch();
				this.nvplay.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.nvplay.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * First dice clip; unlike playSezi1, it leaves the volume alone.
	 */
	public final void playSezi0() {
		this.stopAllSounds();
		try {
			if (this.saizi0 == null) {
				this.saizi0 = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/sezi0.wav"), "audio/x-wav");
				this.saizi0.realize();
				this.saizi0.prefetch();
				this.saizi0.getControl("VolumeControl");
			}
			if (Config.soundEnabled) {
				this.saizi0.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Second dice clip, the only one played at the stored volume.
	 */
	public final void playSezi1() {
		this.stopAllSounds();
		try {
			if (this.saizi1 == null) {
				this.saizi1 = Manager.createPlayer(this.getClass()
						.getResourceAsStream("/sezi1.wav"), "audio/x-wav");
				this.saizi1.realize();
				this.saizi1.prefetch();
				// Rebuilding also refreshes diceVolume, since the control belongs to the new
				// player.
				this.diceVolume = (VolumeControl) this.saizi1.getControl("VolumeControl");
			}
			// diceVolume can be null if saizi1 was never loaded or the device lacks a volume control.
			if (this.diceVolume != null) {
				this.diceVolume.setLevel(volume * 5);
			}
			if (Config.soundEnabled) {
				this.saizi1.start();
			}
		} catch (final Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Each stop has its own try, so one failing player does not keep the rest from being stopped.
	 */
	private void stopAllSounds() {
		if (this.chi != null) {
			try {
				this.chi.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.gang != null) {
			try {
				this.gang.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.nvhu != null) {
			try {
				this.nvhu.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.peng != null) {
			try {
				this.peng.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.nvplay != null) {
			try {
				this.nvplay.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.saizi0 != null) {
			try {
				this.saizi0.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		if (this.saizi1 != null) {
			try {
				this.saizi1.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
		// The /nan players are gathered in an array and stopped with the same per-player handling.
		final Player[] male = { this.nanchi, this.nanpeng, this.nangang, this.nanhu };
		for (int index = 0; index < male.length; index++) {
			if (male[index] != null) {
				try {
					male[index].stop();
				} catch (final Exception exception) {
					exception.printStackTrace();
				}
			}
		}
		if (this.bu != null) {
			try {
				this.bu.stop();
			} catch (final Exception exception) {
				exception.printStackTrace();
			}
		}
	}
}
