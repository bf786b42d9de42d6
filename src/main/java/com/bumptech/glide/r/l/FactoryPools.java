package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods for pools that build a new instance when empty and can run a reset hook on every
 * release.
 */
public final class FactoryPools {

  private static <T extends Poolable> Pools.Pool<T> build(Pools.Pool<T> pool,
      Factory<T> factory) {
    // Types that track their pooled state get a reset hook that does nothing, because the wrapper
    // itself updates the tracker on acquire and release.
    return build(pool, factory, emptyResetter());
  }

  private static <T> Pools.Pool<T> build(Pools.Pool<T> pool, Factory<T> factory,
      Resetter<T> resetter) {
    return new FactoryPool<>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> Resetter<T> emptyResetter() {
    // The shared hook ignores its argument, so one instance serves every type and the unchecked
    // cast cannot fail.
    return (Resetter<T>) EMPTY_RESETTER;
  }

  /**
   * Returns a {@link Pools.Pool} of lists that keeps up to 20 lists.
   *
   * @param <T> The type of the List's elements.
   */
  public static <T> Pools.Pool<List<T>> threadSafeList() {
    int defaultPoolSize = 20;
    return threadSafeList(defaultPoolSize);
  }

  /**
   * Returns a {@link Pools.Pool} of lists that keeps up to the given number of lists and clears
   * each list when it is released.
   *
   * @param <T> The type of the List's elements.
   */
  public static <T> Pools.Pool<List<T>> threadSafeList(int size) {
    // SynchronizedPool lets lists be acquired and released from different threads.
    return build(new Pools.SynchronizedPool<List<T>>(size), new Factory<List<T>>() {
      @Override
      public List<T> create() {
        return new ArrayList<>();
      }
    }, new Resetter<List<T>>() {
      @Override
      public void reset(List<T> object) {
        // Cleared on release so a reused list never carries elements from its previous holder.
        object.clear();
      }
    });
  }

  /**
   * Returns a new {@link Pools.Pool} that keeps up to the given number of objects.
   *
   * @param <T>         The type of object that can be stored in the returned <code>Pool</code>.
   * @param size        The maximum size of the backing pool.
   * @param factory     The factory to use to create new instances of <code>T</code>, if there are
   *                    none in the pool.
   */
  public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
    return build(
        new Pools.SynchronizedPool<T>(
            size
        ),
        factory);
  }

  /**
   * An interface that can be used to perform arbitrary reset operations on objects when they're
   * released back into the pool.
   *
   * @param <T> Each instance of this interface will only deal with one type of object.
   */
  public interface Resetter<T> {
    void reset(T object);
  }

  /**
   * An interface that can be implemented by classes that should track whether or not they are
   * pooled.
   */
  public interface Poolable {

    StateVerifier getVerifier();
  }

  private static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
    @Override
    public void reset(Object object) {
      // Do nothing.
    }
  };

  /**
   * An interface that can be used to create new instances of a class for a
   * {@link Pools.Pool}.
   *
   * @param <T> The type of object to instantiate.
   */
  public interface Factory<T> {
    T create();
  }

  private static final class FactoryPool<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> pool;
    private final Factory<T> factory;
    private final Resetter<T> resetter;

    FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      T result = pool.acquire();
      // An empty backing pool returns null, so a fresh instance comes from the factory instead.
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Objects implementing Poolable get setRecycled(false) on every acquire and setRecycled(true) on
      // every release.
      if (result instanceof Poolable) {
        ((Poolable) result).getVerifier().setRecycled(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      if (instance instanceof Poolable) {
        ((Poolable) instance).getVerifier().setRecycled(true);
      }
      // The reset runs before the backing pool decides whether to keep the object, so it also runs
      // on objects that are then dropped.
      resetter.reset(instance);
      // Returns false when the backing pool is full; the instance is then not kept.
      return pool.release(instance);
    }
  }
}
