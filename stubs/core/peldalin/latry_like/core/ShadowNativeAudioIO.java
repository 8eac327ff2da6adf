// Part of the C++ core stand-in (see NativeCore): answers the natives that NativeAudioIO declares.
// The core takes each microphone frame and gives silence to play; both are counted.
package peldalin.latry_like.core;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

import peldalin.latry_like.NativeAudioIO;

@Implements(NativeAudioIO.class)
public class ShadowNativeAudioIO {
    @Implementation
    protected static void pushMicFrames(short[] samples, int count) {
        NativeCore.micFrames.addAndGet(count);
    }

    @Implementation
    protected static int pullSpeakerFrames(short[] samples) {
        Arrays.fill(samples, (short) 0);
        NativeCore.speakerFrames.addAndGet(samples.length);
        return samples.length;
    }
}
