/*
 * Supplies a RemoteConfigManager: get calls provideRemoteConfigManager, which hands
 * PerfModule.getRemoteConfigManager, itself a RemoteConfigManager.getInstance call, and a
 * null-return message to k7.b_2.c.
 */
package app.perf.module;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigManagerFactory implements b8.a_2<RemoteConfigManager> {
  private final PerfModule module;

  public RemoteConfigManagerFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public RemoteConfigManager get() {
    return provideRemoteConfigManager(module);
  }

  public static RemoteConfigManagerFactory create(PerfModule module) {
    return new RemoteConfigManagerFactory(module);
  }

  public static RemoteConfigManager provideRemoteConfigManager(PerfModule instance) {
    return k7.b_2.c(instance.getRemoteConfigManager(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
