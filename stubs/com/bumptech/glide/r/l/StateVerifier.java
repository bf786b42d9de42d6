// Stand-in for Glide's StateVerifier, the pooled-state holder that the stray Glide pool fragment
// FactoryPools.java names (Glide's own one can't be used from this package): remembers whether its
// owner currently sits in a pool.
package com.bumptech.glide.r.l;

public final class StateVerifier {
    private volatile boolean recycled;

    public void setRecycled(boolean isRecycled) {
        recycled = isRecycled;
    }
}
