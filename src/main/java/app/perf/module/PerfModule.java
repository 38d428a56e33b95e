/*
 * Holds the app state, executor, clock and timer passed to its constructor and hands them to this
 * package's factories through package-private methods. The config, RemoteConfigManager and
 * SessionManager are looked up on each call instead of being stored.
 */
package app.perf.module;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

public class PerfModule {

  private final g4.f_2 appState;
  private final k5.e_2 executor;
  private final j5.b_2 clock;
  /**
   * Same type as clock but a separate value; TimerFactory reads this one.
   */
  private final j5.b_2 timer;

  public PerfModule(
      g4.f_2 appState,
      k5.e_2 executor,
      j5.b_2 clock,
      j5.b_2 timer) {
    this.appState = appState;
    this.executor = executor;
    this.clock = clock;
    this.timer = timer;
  }

  com.google.firebase.perf.config.a_2 providePerfConfig() {
    return com.google.firebase.perf.config.a_2.g();
  }

  g4.f_2 getAppState() {
    return appState;
  }

  k5.e_2 getExecutor() {
    return executor;
  }

  j5.b_2 getClock() {
    return clock;
  }

  RemoteConfigManager getRemoteConfigManager() {
    return RemoteConfigManager.getInstance();
  }

  SessionManager getSessionManager() {
    return SessionManager.getInstance();
  }

  j5.b_2 getTimer() {
    return timer;
  }
}
