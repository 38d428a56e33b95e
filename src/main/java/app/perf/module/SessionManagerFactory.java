/*
 * Supplies a SessionManager: get calls provideSessionManager, which hands
 * PerfModule.getSessionManager, itself a SessionManager.getInstance call, and a null-return
 * message to k7.b_2.c.
 */
package app.perf.module;

import com.google.firebase.perf.session.SessionManager;

public final class SessionManagerFactory implements b8.a_2<SessionManager> {
  private final PerfModule module;

  public SessionManagerFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public SessionManager get() {
    return provideSessionManager(module);
  }

  public static SessionManagerFactory create(PerfModule module) {
    return new SessionManagerFactory(module);
  }

  public static SessionManager provideSessionManager(PerfModule instance) {
    return k7.b_2.c(instance.getSessionManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
