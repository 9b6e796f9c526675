/*
 * Runs SetRingtoneService's onHandleIntent directly with an asset AudioItem and a ringtone type,
 * then checks the broadcast it sent and the system default for that type. On success, the test
 * expects the sound to be a MediaStore audio entry under Notifications that is flagged as a
 * notification sound and holds the asset's exact bytes. A missing asset must produce an ERROR
 * broadcast carrying a message with the item's title and must leave the default unset.
 */
package com.pelvario.laguindia.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SetRingtoneService with the intent a screen's context menu sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Action and extra names for this service are this prefix plus a name such as RINGTONE_SET or
     * AUDIO_ITEM.
     */
    private static final String PREFIX = "com.pelvario.laguindia.offline.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent setSound(String asset, int type) {
        // The item is an ASSET titled Tone with no description, and the folder extra is set
        // explicitly to null.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Tone", null, AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", (String) null)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // A fresh service is built for each call and its handler runs on the test thread, so its
        // broadcast has been sent by the time this returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is returned, which is the service's final result.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsTheNotificationSound() throws Exception {
        Intent sent = setSound("tone_a.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(PREFIX + "RINGTONE_SET", sent.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default points into MediaStore's external audio table, not at the asset itself.
        assertTrue(sound.toString().startsWith("content://media/external/audio/media/"));
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The entry sits under the Notifications relative path and is flagged IS_NOTIFICATION
            // = 1.
            assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open("tone_a.wav")) {
            // Reading both streams in full shows the stored copy matches the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aMissingAssetBroadcastsAnError() {
        // The asset does not exist, so copying it fails.
        Intent sent = setSound("missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", sent.getAction());
        // The message names the item's title, Tone.
        assertEquals("Unable to set Tone as the sound",
                sent.getStringExtra("com.pelvario.laguindia.offline.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
