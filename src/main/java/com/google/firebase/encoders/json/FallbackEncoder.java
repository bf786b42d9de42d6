/*
 * Object encoder that passes each object, with its context cast to ObjectEncoderContext, to
 * JsonDataEncoderBuilder.encodeFallback.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

/**
 * Singleton; the private constructor leaves INSTANCE as the only instance.
 */
public final class FallbackEncoder implements ObjectEncoder {
    public static final FallbackEncoder INSTANCE = new FallbackEncoder();

    private FallbackEncoder() {
    }

    @Override
    public final void encode(Object object, Object encoderContext) {
        // A context of any other type fails this cast with ClassCastException.
        JsonDataEncoderBuilder.encodeFallback(object, (ObjectEncoderContext) encoderContext);
        throw null;
    }
}
