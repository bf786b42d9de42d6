package com.bumptech.glide.r.l;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods for pools that build a new instance when empty and can run a reset hook on every
 * release.
 */
public final class a {

  private static <T extends f_2> Pools.Pool<T> a(Pools.Pool<T> pool,
      d_2<T> factory) {
    // Types that track their pooled state get a reset hook that does nothing, because the wrapper
    // itself updates the tracker on acquire and release.
    return b(pool, factory, c());
  }

  private static <T> Pools.Pool<T> b(Pools.Pool<T> pool, d_2<T> factory,
      g_2<T> resetter) {
    return new e_2<>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> g_2<T> c() {
    // The shared hook ignores its argument, so one instance serves every type and the unchecked
    // cast cannot fail.
    return (g_2<T>) a;
  }

  /**
   * Returns a {@link Pools.Pool} of lists that keeps up to 20 lists.
   *
   * @param <T> The type of the List's elements.
   */
  public static <T> Pools.Pool<List<T>> e() {
    int defaultPoolSize = 20;
    return f(defaultPoolSize);
  }

  /**
   * Returns a {@link Pools.Pool} of lists that keeps up to the given number of lists and clears
   * each list when it is released.
   *
   * @param <T> The type of the List's elements.
   */
  public static <T> Pools.Pool<List<T>> f(int size) {
    // SynchronizedPool lets lists be acquired and released from different threads.
    return b(new Pools.SynchronizedPool<List<T>>(size), new d_2<List<T>>() {
      @Override
      public List<T> a() {
        return new ArrayList<>();
      }
    }, new g_2<List<T>>() {
      @Override
      public void a(List<T> object) {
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
  public static <T extends f_2> Pools.Pool<T> d(int size, d_2<T> factory) {
    return a(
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
  public interface g_2<T> {
    void a(T object);
  }

  /**
   * An interface that can be implemented by classes that should track whether or not they are
   * pooled.
   */
  public interface f_2 {

    c_2 f();
  }

  private static final g_2<Object> a = new g_2<Object>() {
    @Override
    public void a(Object object) {
      // Do nothing.
    }
  };

  /**
   * An interface that can be used to create new instances of a class for a
   * {@link Pools.Pool}.
   *
   * @param <T> The type of object to instantiate.
   */
  public interface d_2<T> {
    T a();
  }

  private static final class e_2<T> implements Pools.Pool<T> {
    private final Pools.Pool<T> c;
    private final d_2<T> a;
    private final g_2<T> b;

    e_2(Pools.Pool<T> pool, d_2<T> factory, g_2<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T acquire() {
      T result = c.acquire();
      // An empty backing pool returns null, so a fresh instance comes from the factory instead.
      if (result == null) {
        result = a.a();
        if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
          Log.v("FactoryPools", "Created new " + result.getClass());
        }
      }
      // Objects implementing f_2 get b(false) on every acquire and b(true) on every release.
      if (result instanceof f_2) {
        ((f_2) result).f().b(false);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      if (instance instanceof f_2) {
        ((f_2) instance).f().b(true);
      }
      // The reset runs before the backing pool decides whether to keep the object, so it also runs
      // on objects that are then dropped.
      b.a(instance);
      // Returns false when the backing pool is full; the instance is then not kept.
      return c.release(instance);
    }
  }
}
