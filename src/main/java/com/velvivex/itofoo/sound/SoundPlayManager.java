/*
 * Maps the two sound ids to system tones and plays them through one ToneGenerator, created on
 * first use and shared through sInstance. playSound is synchronized, so only one thread at a time
 * creates or uses the generator.
 */
package com.velvivex.itofoo.sound;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the short feedback sounds of the app: SOUND_CLICK (1) when an item is chosen,
 * SOUND_OPEN (2) when a menu opens. Each is a short system tone.
 */
public class SoundPlayManager
{
	public static final int SOUND_CLICK = 1;
	public static final int SOUND_OPEN = 2;
	private static final int DURATION_MS = 80;

	public static final SoundPlayManager sInstance = new SoundPlayManager();

	private ToneGenerator mToneGenerator;

	private SoundPlayManager()
	{
	}

	/** Plays the sound; an unknown id plays nothing. */
	public synchronized void playSound(int sound)
	{
		int tone;
		if(sound == SOUND_CLICK)
			tone = ToneGenerator.TONE_PROP_BEEP;
		else if(sound == SOUND_OPEN)
			tone = ToneGenerator.TONE_PROP_ACK;
		else
			return;
		try
		{
			// The generator is made on first use at half volume; after a failure it is null again,
			// so the next sound tries to create it anew.
			if(mToneGenerator == null)
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME / 2);
			mToneGenerator.startTone(tone, DURATION_MS);
		}
		catch(RuntimeException e)
		{
			// no audio output available: the sound is skipped
			mToneGenerator = null;
		}
	}
}
