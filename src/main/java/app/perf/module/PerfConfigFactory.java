/*
 * Supplies a performance config object: get calls providePerfConfig, which hands
 * PerfModule.providePerfConfig and a null-return message to k7.b_2.c. The module computes that
 * value on each call rather than storing it.
 */
package app.perf.module;

public final class PerfConfigFactory implements b8.a_2<com.google.firebase.perf.config.a_2> {
  private final PerfModule module;

  public PerfConfigFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public com.google.firebase.perf.config.a_2 get() {
    return providePerfConfig(module);
  }

  public static PerfConfigFactory create(PerfModule module) {
    return new PerfConfigFactory(module);
  }

  public static com.google.firebase.perf.config.a_2 providePerfConfig(PerfModule instance) {
    return k7.b_2.c(instance.providePerfConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
