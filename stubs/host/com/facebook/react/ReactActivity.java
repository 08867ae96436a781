/*
 * Stand-in for React Native's ReactActivity: an activity whose lifecycle goes through its
 * ReactActivityDelegate to the application's ReactHost. It reports its lifecycle state to readers
 * (androidx LifecycleOwner); back with no JavaScript handler runs the default back behaviour.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Reports lifecycle state for readers only: addObserver throws here, unlike androidx's Lifecycle,
 * which registers and notifies observers. The state changes only in onCreate, onResume, onPause
 * and onDestroy, so it stays STARTED through onStop.
 */
public class ReactActivity extends Activity implements LifecycleOwner {
  private ReactActivityDelegate delegate;
  private Lifecycle.State state = Lifecycle.State.INITIALIZED;
  private final Lifecycle lifecycle = new Lifecycle() {
    @Override public void addObserver(@NonNull LifecycleObserver observer) {
      throw new UnsupportedOperationException("This stand-in only reports its state");
    }
    @Override public void removeObserver(@NonNull LifecycleObserver observer) {}
    @NonNull @Override public State getCurrentState() { return state; }
  };

  protected String getMainComponentName() { return null; }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @NonNull @Override public Lifecycle getLifecycle() { return lifecycle; }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    state = Lifecycle.State.CREATED;
    delegate = createReactActivityDelegate();
    delegate.onCreate();
  }

  @Override protected void onResume() {
    super.onResume();
    state = Lifecycle.State.RESUMED;
    delegate.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
    state = Lifecycle.State.STARTED;
    delegate.onPause();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    state = Lifecycle.State.DESTROYED;
    delegate.onDestroy();
  }

  @Override public void onBackPressed() {
    if (!delegate.onBackPressed()) invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
