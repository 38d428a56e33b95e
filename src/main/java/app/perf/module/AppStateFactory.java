/*
 * Supplies the module's app state: get calls provideAppState, which passes PerfModule.getAppState
 * and a null-return message to k7.b_2.c on every call.
 */
package app.perf.module;

public final class AppStateFactory implements b8.a_2<g4.f_2> {
  private final PerfModule module;

  public AppStateFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public g4.f_2 get() {
    return provideAppState(module);
  }

  public static AppStateFactory create(PerfModule module) {
    return new AppStateFactory(module);
  }

  public static g4.f_2 provideAppState(PerfModule instance) {
    return k7.b_2.c(instance.getAppState(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
