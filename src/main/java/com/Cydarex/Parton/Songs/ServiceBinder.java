package com.Cydarex.Parton.Songs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: a reference to the service itself. */
public class ServiceBinder<T>
  extends Binder
{
  /**
   * The reference is weak, so a held binder does not keep the service alive; get() may return
   * null.
   */
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service)
  {
    this.serviceRef = new WeakReference<>(service);
  }
}
