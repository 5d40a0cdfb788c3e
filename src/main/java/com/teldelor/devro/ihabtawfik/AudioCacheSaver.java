/*
 * On the worker thread the map writes itself into a Parcel, whose marshalled bytes replace the
 * file opened in MODE_PRIVATE. The action starts as ERROR and becomes SAVED only after the write
 * returns, so a missing map, a null or empty name or an IOException all answer ERROR, and the
 * reply, carrying the file name, is sent for every non-null intent.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the private file EXTRA_FILENAME, as its
 * parcelled bytes, and answers with SAVED or ERROR, each carrying the file name.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.teldelor.devro.ihabtawfik.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        if (map != null && fileName != null && fileName.length() > 0) {
            Parcel parcel = Parcel.obtain();
            // Opening the file without append truncates it before the new bytes go in.
            try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.writeToParcel(parcel, 0);
                // These raw parcel bytes are what AudioCacheLoader hands back to unmarshall.
                out.write(parcel.marshall());
                action = BROADCAST_SAVED;
            } catch (IOException exc) {
                exc.printStackTrace();
            } finally {
                parcel.recycle();
            }
        }
        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcastIntent);
    }
}
