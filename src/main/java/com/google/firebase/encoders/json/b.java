package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

/**
 * Singleton; the private constructor leaves a as the only instance.
 */
public final class b implements ObjectEncoder {
    public static final b a = new b();

    private b() {
    }

    @Override
    public final void encode(Object object, Object encoderContext) {
        JsonDataEncoderBuilder.access$5300(object, (ObjectEncoderContext) encoderContext);
        throw null;
    }
}
