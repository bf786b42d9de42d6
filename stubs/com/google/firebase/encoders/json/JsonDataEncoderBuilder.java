// Stand-in for firebase-encoders-json (not on the class path): only the fallback (encodeFallback)
// that the stray encoder fragment FallbackEncoder.java calls; it is used for values no encoder is
// registered for, so it fails.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class JsonDataEncoderBuilder {
    private JsonDataEncoderBuilder() {
    }

    static void encodeFallback(Object value, ObjectEncoderContext context) {
        throw new EncodingException("No encoder registered for " + value.getClass().getCanonicalName());
    }
}
