/*
 * Holds a row of realized MMAPI players, one per sound resource, and plays one of them at a time.
 * The constructor loads resources startIndex to startIndex + playerCount - 1 into slots 0 onward,
 * and select and play then work on slot numbers, with currentIndex as the selected slot. Switching
 * slots stops and rewinds the previous player, and each play reapplies the stored volume level to
 * every player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private Player[] players;// java Player

	private InputStream stream;
	private VolumeControl[] volumeControls;
	private int currentIndex;

	private String fileExtension;//the ext of filename
	private String mimeSubtype;
	private int count;//the count for load file
	private int volumeLevel;
	public int mode;

	public long timeOffset;

	public SoundPlayer(String resFileName, int startIndex, int playerCount) {
		try {
			this.count = playerCount;
			currentIndex = 0;

			players = new Player[playerCount];
			volumeControls = new VolumeControl[playerCount];

			// For resFileName snd, startIndex 3 and playerCount 2 this opens snd3 and snd4, each
			// with the extension setFormat picks from Resources.soundFormats at that resource
			// number.
			for (int i = startIndex; i < startIndex + playerCount; i++) 
			{
				setFormat(Resources.soundFormats[i]);
				
				stream = getClass().getResourceAsStream(resFileName + i + "." + fileExtension);
				
				players[i - startIndex] = Manager.createPlayer(stream, "audio/" + mimeSubtype);
				// Realizing first lets getControl return the VolumeControl.
				players[i - startIndex].realize();
				
				volumeControls[i - startIndex] = (VolumeControl) players[i - startIndex].getControl("VolumeControl");
			}

			stream = null;
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void select(int titleId) 
	{
		System.out.println("sound open : " + titleId);
		// An out-of-range id is ignored and the previous selection stays, so play then acts on
		// that previous slot.
		if(titleId>= 0 && titleId< players.length)
		{
			if (currentIndex != titleId) 
				stopAndRewind();
			currentIndex = titleId;
		}
	}

	public void play(int titleId, int times) 
	{
		select(titleId);
		if (currentIndex >= 0 && currentIndex < players.length)//the id  valid 
		{
			if (players[currentIndex] == null) return;
			// Returning here keeps setLoopCount, which MMAPI rejects on a started player, from
			// being reached.
			if (players[currentIndex].getState() == Player.STARTED)//already playing
				return;
			try 
			{
				System.out.println(titleId + " sound play: " + times);
				System.out.println("sound level: " + volumeLevel);
				System.out.println("set time : " + timeOffset);
				
				// MMAPI rejects a loop count of 0, so 0 leaves the current count in place; -1
				// loops forever.
				if (times != 0)//play times number
					players[currentIndex].setLoopCount(times);
				players[currentIndex].start();
				
				setVolume(volumeLevel);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only a started player is stopped and rewound; a stopped one keeps its position.
	 */
	public void rewind() {
		try {
			if (players[currentIndex] == null) return;
			if (players[currentIndex].getState() == Player.STARTED)
			{
				players[currentIndex].stop();
				players[currentIndex].setMediaTime(0L);
			} 		
		} catch (Exception e) {
		}
	}

	public void stopAndRewind() {
		try {
			if (players[currentIndex] == null) return;
			if (players[currentIndex].getState() == Player.STARTED)
			{
				players[currentIndex].stop();
				players[currentIndex].setMediaTime(0L);
			} 			
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	// level 0..5, scaled to the 0..100 volume range
	public void setVolume(int level) {
		volumeLevel = level;
		try {
			for (int i = 0; i < count; i++) {
				if (volumeControls[i] != null) {
					// Level 3 gives 60; MMAPI clamps levels outside 0 to 100, so any level above 5
					// also gives 100.
					volumeControls[i].setLevel(volumeLevel * 20);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getPositionSeconds(int titleId) {
		if (players != null && titleId >= 0 && titleId < players.length)
			return players[titleId].getMediaTime() / 1000000;
		else
			return 0;
	}

	public void closeAll() {
		if (players == null) return;
		try {
			for (int i = 0; i < players.length; i++) 
			{
				players[i].close();
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		players = null;
		stream = null;
		System.gc();

	}

	public void seek(long offset) {
		try {
			// offset is in microseconds and applies to the selected slot only.
			players[currentIndex].setMediaTime(offset);
		} catch (Exception e) {
		}
	}

	private void setFormat(int audioType) {
		// Types 0 to 3 pick amr, mid, wav or mp3 with their MIME subtypes; any other value keeps
		// the previous pair.
		if (audioType == 0) {
			fileExtension = "amr";
			mimeSubtype = "amr";

		} else if (audioType == 1) {
			fileExtension = "mid";
			mimeSubtype = "midi";

		} else if (audioType == 2) {
			fileExtension = "wav";
			mimeSubtype = "x-wav";

		} else if (audioType == 3) {
			fileExtension = "mp3";
			mimeSubtype = "mpeg";

		}
	}
}
