/*
 * Answers virtualizer parameter queries with defaults: strength support reads 1, an unset strength
 * reads zero, others have none.
 */
package standin;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

/**
 * Stand-in for a phone's virtualizer engine: strength is supported and reads back as set, 0
 * before (Robolectric's throws on reading a strength never set).
 */
@Implements(Virtualizer.class)
public class PhoneVirtualizer extends ShadowAudioEffect {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        return strengthDefault(parameter);
    }

    /** BassBoost and Virtualizer share the numbers: 0 asks if strength is supported, 1 the strength. */
    static Optional<ByteBuffer> strengthDefault(ByteBuffer parameter) {
        switch (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
            case Virtualizer.PARAM_STRENGTH_SUPPORTED:
                return Optional.of(ByteBuffer.wrap(AudioEffect.intToByteArray(1)));
            case Virtualizer.PARAM_STRENGTH:
                return Optional.of(PhoneEqualizer.shorts((short) 0));
            default:
                return Optional.empty();
        }
    }
}
