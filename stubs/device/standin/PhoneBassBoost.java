package standin;

import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * Stand-in for a phone's bass boost engine: strength is supported and reads back as set, 0
 * before (Robolectric's throws on reading a strength never set).
 */
@Implements(BassBoost.class)
public class PhoneBassBoost extends ShadowAudioEffect {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        return PhoneVirtualizer.strengthDefault(parameter);
    }
}
