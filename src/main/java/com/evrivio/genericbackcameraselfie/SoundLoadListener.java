/*
 * Sets the owning SoundEffects object's loaded flag whenever the SoundPool finishes a load,
 * whatever the sample id or status.
 */
package com.evrivio.genericbackcameraselfie;

import android.media.SoundPool;

// Listener for sound loading.

class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    final SoundEffects owner;

    SoundLoadListener(SoundEffects whose)
    {
        owner = whose;
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        owner.loaded = true;
    }
}
