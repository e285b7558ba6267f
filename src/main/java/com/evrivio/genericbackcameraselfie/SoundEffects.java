/*
 * Wraps a SoundPool for voice cues, plus AudioManager volume helpers. loadAllSounds rebuilds the
 * pool, then stores each clip's sample ID in public fields; playSound takes those IDs and returns
 * a stream ID that stopSound accepts. The pool must exist, via createSoundPool or loadAllSounds,
 * before loadSound or stopSound run.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.evrivio.backcameraselfie.R;

public class SoundEffects
{
	public int soundLeft;
	public int soundRight;
	public int soundUp;
	public int soundDown;
	public int soundHoldStillSmile;
	public int soundHoldStillSmileFast;
	public boolean loaded;

	private SoundPool soundPool;
	private Context context;

	SoundEffects(Context context)
	{
		this.context = context;
	}

	/**
	 * Clears loaded on every call, so playback stays off until the listener attached in
	 * createSoundPool reacts to a completed load.
	 */
	public int loadSound(int resId)
	{
		loaded = false;
		return soundPool.load(context, resId, 1);
	}

	public void createSoundPool()
	{
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
	}

	public void setStreamVolume(int streamType, int volume)
	{
		AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(streamType, volume, 0);
	}

	public int getStreamVolume(int streamType)
	{
		AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamVolume(streamType);
	}

	public int getStreamMaxVolume(int streamType)
	{
		AudioManager audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getStreamMaxVolume(streamType);
	}

	/**
	 * Full volume on both channels, no loop, normal rate; returns 0 while loading, which callers
	 * treat as nothing playing.
	 */
	public int playSound(int soundID)
	{
		// if finished loading
		if (loaded)
			return soundPool.play(soundID, 1, 1, 1, 0, 1f);
		else
			return 0;
	}


	public void releasePool()
	{
		if (soundPool != null)
		{
			soundPool.release();
			soundPool = null;
		}
	}

	public void resetPool()
	{
		releasePool();
		createSoundPool();
	}

	public void stopSound(int soundID)
	{
		soundPool.stop(soundID);
	}

	public void loadAllSounds()
	{
		// Rebuilding discards earlier sample IDs, so every field is reloaded.
		resetPool();
		soundLeft = loadSound(R.raw.s_left);
		soundRight = loadSound(R.raw.s_right);
		soundUp = loadSound(R.raw.s_up);
		soundDown = loadSound(R.raw.s_down);
		soundHoldStillSmile = loadSound(R.raw.s_holdstillsmile);
		soundHoldStillSmileFast = loadSound(R.raw.s_holdstillsmile_fast);
	}
}
