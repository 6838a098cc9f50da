/*
 * Supplies the music playback service with its injected members through a service component
 * manager. The manager is created on first request and shared by every later generatedComponent
 * call.
 */
package ru.welvetec.android.ui.music;

import androidx.annotation.CallSuper;
import androidx.media3.session.MediaSessionService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * A generated base class to be extended by the @dagger.hilt.android.AndroidEntryPoint annotated
 * class. The service is injected from its service component once, in onCreate, before the
 * Media3 session service sets itself up.
 */
public abstract class Hilt_MusicPlaybackService extends MediaSessionService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  Hilt_MusicPlaybackService() {
    super();
  }

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // check inside the lock keeps two threads from each creating a manager.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    // The flag limits injection to one run, even if a subclass or onCreate calls inject again.
    if (!injected) {
      injected = true;
      ((MusicPlaybackService_GeneratedInjector) this.generatedComponent()).injectMusicPlaybackService(UnsafeCasts.<MusicPlaybackService>unsafeCast(this));
    }
  }
}
