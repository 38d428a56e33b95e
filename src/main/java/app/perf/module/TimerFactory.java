/*
 * Supplies the module's timer field, which is separate from the clock: get calls provideTimer,
 * which hands PerfModule.getTimer and a null-return message to k7.b_2.c.
 */
package app.perf.module;

public final class TimerFactory implements b8.a_2<j5.b_2> {
  private final PerfModule module;

  public TimerFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public j5.b_2 get() {
    return provideTimer(module);
  }

  public static TimerFactory create(PerfModule module) {
    return new TimerFactory(module);
  }

  public static j5.b_2 provideTimer(PerfModule instance) {
    return k7.b_2.c(instance.getTimer(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
