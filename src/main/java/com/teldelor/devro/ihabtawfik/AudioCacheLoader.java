/*
 * Runs on the IntentService worker thread and reads the whole private file into memory, then has a
 * Parcel rebuild the map through AudioCacheMap.CREATOR, so the file must hold exactly the bytes
 * AudioCacheSaver marshalled. The reply is created as ERROR first and switched to LOADED only
 * after the map is attached, so a null or empty name, a missing file or a bad record still answers
 * once.
 */
package com.teldelor.devro.ihabtawfik;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap written by AudioCacheSaver from the private file EXTRA_FILENAME and
 * answers with LOADED, carrying the map in EXTRA_AUDIO_CACHE, or ERROR; both carry the file name.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.teldelor.devro.ihabtawfik.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if (fileName != null && fileName.length() > 0) {
            Parcel parcel = Parcel.obtain();
            try (FileInputStream in = openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                // unmarshall leaves the read position at the end of the data; rewinding to 0 lets
                // createFromParcel start at the item count.
                parcel.setDataPosition(0);
                broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
                broadcastIntent.setAction(BROADCAST_LOADED);
            } catch (IOException | RuntimeException exc) {
                exc.printStackTrace();
            } finally {
                // Parcels come from a pool, so this one goes back whether the read worked or not.
                parcel.recycle();
            }
        }
        sendBroadcast(broadcastIntent);
    }
}
