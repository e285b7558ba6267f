/*
 * Shutter callback that plays a system sound effect at the moment the camera captures.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;

class ShutterSoundCallback implements Camera.ShutterCallback {
    final MainActivity mainActivity;
    ShutterSoundCallback(MainActivity activity){this.mainActivity=activity;}

    public void onShutter()
    {
      AudioManager audioManager = (AudioManager)mainActivity.getSystemService(Context.AUDIO_SERVICE);
      // The focus-navigation sound effect serves as the shutter cue.
      audioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
    }
  }
