/*
 * Stand-in for the phone's microphone driver: a Robolectric shadow of android.media.AudioRecord,
 * registered in robolectric.properties in place of Robolectric's ShadowAudioRecord. The minimum
 * buffer is a phone's, 40 ms of samples (640 bytes at 8 kHz, mono, 16 bits), where Robolectric
 * asks for a quarter second; recording starts, and reads come from the source that
 * ShadowAudioRecord.setSource gives, as with Robolectric's own shadow.
 */
package stubs;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

@Implements(AudioRecord.class)
public class ShadowPhoneMic {
	@RealObject
	private AudioRecord realObject;

	@Implementation
	protected static int native_get_min_buff_size(int sampleRateInHz, int channelCount, int audioFormat) {
		return sampleRateInHz / 25 * channelCount * (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
	}

	@Implementation
	protected int native_start(int syncEvent, int sessionId) {
		return AudioRecord.SUCCESS;
	}

	@Implementation
	protected int native_read_in_byte_array(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
		AtomicReference<ShadowAudioRecord.AudioRecordSourceProvider> sources =
				ReflectionHelpers.getStaticField(ShadowAudioRecord.class, "audioRecordSourceProvider");
		return sources.get().get(realObject).readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking);
	}
}
