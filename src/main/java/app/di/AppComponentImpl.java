/*
 * Builds a PerfMonitor from one PerfModule. Builder takes the module, and build() checks that it
 * was set before constructing the component. The constructor runs initialize(), which asks seven
 * module factories for providers and hands all of them to PerfMonitorFactory.create. The result is
 * wrapped by CachingProvider and kept in providerH, and getRoot() reads it through that wrapper.
 */
package app.di;

import app.perf.PerfMonitor;
import app.perf.PerfMonitorFactory;
import app.perf.module.AppStateFactory;
import app.perf.module.ClockFactory;
import app.perf.module.PerfConfigFactory;
import app.perf.module.PerfModule;
import app.perf.module.RemoteConfigManagerFactory;
import app.perf.module.SessionManagerFactory;
import app.perf.module.TaskExecutorFactory;
import app.perf.module.TimerFactory;
import inject.InstanceProvider;
import injectutil.CachingProvider;
import injectutil.Requirements;

public final class AppComponentImpl implements AppComponent {
  private       InstanceProvider        providerA;
  private       InstanceProvider        providerB;
  private       InstanceProvider        providerC;
  private       InstanceProvider        providerD;
  private       InstanceProvider        providerE;
  private       InstanceProvider        providerF;
  private       InstanceProvider        providerG;
  private       InstanceProvider        providerH;

  /**
   * Private, so a component comes only from Builder.build, after the module has been checked.
   */
  private AppComponentImpl(PerfModule module) {

    initialize(module);

  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final PerfModule module){
    this.providerA          = AppStateFactory.provideAppState(module);
    this.providerB          = ClockFactory.provideClock(module);
    this.providerC          = TaskExecutorFactory.provideExecutor(module);
    this.providerD          = TimerFactory.provideTimer(module);
    this.providerE          = RemoteConfigManagerFactory.provideRemoteConfigManager(module);
    this.providerF          = PerfConfigFactory.providePerfConfig(module);
    this.providerG          = SessionManagerFactory.provideSessionManager(module);
    // Must run after the seven assignments above, because it reads all of them. The cast of
    // providerG is checked at run time and throws ClassCastException if that provider is not a
    // SessionManagerFactory.
    this.providerH          = CachingProvider.wrap(PerfMonitorFactory.create(providerA, providerB, providerC, providerD, providerE, providerF, (SessionManagerFactory) providerG));
  }

  @Override
  public PerfMonitor getRoot() {
    // Casts whatever providerH yields, so a result that is not a PerfMonitor throws
    // ClassCastException here.
    return (PerfMonitor) providerH.get();
  }

  public static final class Builder {
    private PerfModule module;

    private Builder() {
    }

    public AppComponent build() {
      // Stops construction when setModule was never called.
      Requirements.requireSet(module, PerfModule.class);
      return new AppComponentImpl(module);
    }

    public Builder setModule(PerfModule module) {
      // A later call replaces the module stored by an earlier one.
      this.module = (PerfModule) Requirements.requireNonNull(module);
      return this;
    }
  }
}
