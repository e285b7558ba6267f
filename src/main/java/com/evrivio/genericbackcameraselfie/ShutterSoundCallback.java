package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

/**
 * Plays a system sound effect as the shutter fires.
 */
class ShutterSoundCallback implements Camera.ShutterCallback {
    final MainActivity mainActivity;
    ShutterSoundCallback(MainActivity activity){this.mainActivity=activity;}

    public void onShutter()
    {
      AudioManager localAudioManager = (AudioManager)mainActivity.getSystemService(Context.AUDIO_SERVICE);
      // Effect index 4 is passed to AudioManager unchanged.
      localAudioManager.playSoundEffect(4);
    }
  }
