/*
 * Supplies the module's clock field, not its timer: get calls provideClock, which hands
 * PerfModule.getClock and a null-return message to k7.b_2.c each time.
 */
package app.perf.module;

public final class ClockFactory implements b8.a_2<j5.b_2> {
  private final PerfModule module;

  public ClockFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public j5.b_2 get() {
    return provideClock(module);
  }

  public static ClockFactory create(PerfModule module) {
    return new ClockFactory(module);
  }

  public static j5.b_2 provideClock(PerfModule instance) {
    return k7.b_2.c(instance.getClock(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
