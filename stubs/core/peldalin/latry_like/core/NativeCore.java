// Stand-in for the app's C++/Qt core (not in this repository). Robolectric shadows answer every
// `native` method of the app; each call goes into one ordered record, and the values the natives
// return come from the state held here. Audio frames are counted, not recorded one by one.
package peldalin.latry_like.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeCore {
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /** What getNetworkNamesNative answers: empty, so the app's own fallback shows. */
    public static volatile String[] networkNames = new String[0];
    /** What isBtPttEnabled answers. */
    public static volatile boolean btPttEnabled = true;
    public static final AtomicLong micFrames = new AtomicLong();
    public static final AtomicLong speakerFrames = new AtomicLong();

    private NativeCore() {}

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : args[i]);
        }
        calls.add(sb.append(')').toString());
    }

    /** A copy of the ordered record, e.g. "MainActivity.notifyKeyDetected(24, 0)". */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static long count(String call) {
        return calls().stream().filter(call::equals).count();
    }

    public static void reset() {
        calls.clear();
        networkNames = new String[0];
        btPttEnabled = true;
        micFrames.set(0);
        speakerFrames.set(0);
    }
}
