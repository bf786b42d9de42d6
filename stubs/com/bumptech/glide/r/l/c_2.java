// Stand-in for the pooled-state holder that the stray Glide pool fragment a.java names (missing from
// the first commit): remembers whether its owner currently sits in a pool.
package com.bumptech.glide.r.l;

public final class c_2 {
    private volatile boolean recycled;

    public void b(boolean isRecycled) {
        recycled = isRecycled;
    }
}
