/*
 * Plays game sounds from byte arrays that init loads once per slot, creating a fresh Player on
 * each play. play maps a request id through soundSlot to a slot, refuses while a higher-priority
 * sound is still playing, records a resumable slot in Engine.savedState, and stops the current
 * Player before starting a new one. stop releases the current Player, and resumePending replays
 * the recorded slot when nothing is playing. init must run before play, because play reads
 * midiData.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private static Player[] players;
	private static byte[][] midiData;
	private static Player current;
	/**
	 * Holds -1 after init succeeds, then the slot most recently started.
	 */
	private static int currentIndex;
	private static int[] resourceIds;
	private static boolean[] loops;
	private static int[] soundSlot;
	private static int[] priority;
	
	public static void init()
	{
		try
		{
			players = new Player[resourceIds.length];
			midiData = new byte[resourceIds.length][];
			for (int i = 0; i < players.length; i++)
				midiData[i] = ResourceLoader.getResource(resourceIds[i]);
			
			// This line is reached only if every load succeeds; after an exception, currentIndex
			// keeps its default of 0.
			currentIndex = -1 ;
		}
		catch (Exception ex)
		{
			System.out.println(new StringBuffer().append("DeviceSound.init() :: ").append(ex).toString());
		}
	}
	
	public static void play(int slotId)
	{
		// The request id is replaced by its slot, and -1 means the request has no sound. Example:
		// play(2) uses slot 11.
		if ((slotId = soundSlot[slotId]) == -1) return;
		
		if (currentIndex >= 0)
		{
			// A lower-priority request is dropped only while the current sound is still playing.
			// Example: slot 0 (priority 3) blocks slot 11 (priority 0).
			if (priority[currentIndex] > priority[slotId])
			{

				if (isPlaying())
				{
				
					return;
				}
			}
			
		}
		
		// Non-looping slots other than 0 store -1, so resumePending replays only looping slots and
		// slot 0. This is recorded even when sound is off.
		Engine.savedState = (!loops[slotId] && slotId != 0) ? -1: slotId;
		
		
		if (Engine.soundEnabled)
		{
			if (Engine.soundOn) //SOUND && ! MUTED CHECK
			{
				try
				{
					stop();
					
					currentIndex = slotId;
					// Slots below 8 are decoded as MIDI and the rest as AMR.
					players[slotId] = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(midiData[slotId]), slotId < 8 ? "audio/midi": "audio/amr");
					current = players[slotId];
															
					players[slotId].realize();
					players[slotId].prefetch();
					

		
					
					// A loop count of -1 repeats until stopped.
					current.setLoopCount(loops[slotId] ? -1 : 1);
					current.setMediaTime(0L);
					current.start();
						
						
					
				}
				
				catch (Exception ex)
				{
					
					System.out.println(new StringBuffer().append("DeviceSound.play(").append(slotId).append(") :: ").append(ex).toString());
				}
			}
		}
	}
	
	public static void stop()
	{
		try
		{
			if (current != null)
			{
				current.stop();
							
				current.deallocate();
				
				current.close();
				// Only the players entry is cleared; currentIndex keeps the last slot for the
				// priority check.
				players[currentIndex] = null;
				current = null;		
				
			}
		}
		
		catch (Exception ex)
		{
			System.out.println(new StringBuffer().append("DeviceSound.stop() :: ").append(ex).toString());
		}
	}
	
	/**
	 * Returns true when there is nothing to replay or something is already playing; otherwise it
	 * returns whether the replay started.
	 */
	public static boolean resumePending()
	{
		int id = Engine.savedState;
		
		if (Engine.soundEnabled)
		{
			if (id != -1) // -1 means nothing pending
			{
								
				if (!isPlaying())
				{
					SoundPlayer.play(id);
					return isPlaying();
				}
			}
		}
		return true;
	}
	
	private static boolean isPlaying()
	{
		if (current != null && current.getState() == Player.STARTED) return true;
		return false;
	}
	
	static
	{
		
		// soundSlot is indexed by request id, while the other tables are indexed by slot.
		resourceIds = new int[]{65558, -1, 65548, 65552, 65547, 65549, 65559, 65550, -1, -1, -1, -1, -1, -1};
		loops = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false, false, false};
		soundSlot = new int[]{0, -1, 11, 9, -1, 8, 6, 7, 5, 3, 4, 2, -1, -1};
		priority = new int[]{3, 0, 1, 1, 0, 2, 2, 2, 0, 2, 2, 0, 1, 1};
		
	}
	
}
