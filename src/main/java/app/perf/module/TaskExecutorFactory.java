/*
 * Supplies the executor stored in the module: get calls provideExecutor, which hands
 * PerfModule.getExecutor and a null-return message to k7.b_2.c on every call.
 */
package app.perf.module;

public final class TaskExecutorFactory implements b8.a_2<k5.e_2> {
  private final PerfModule module;

  public TaskExecutorFactory(PerfModule module) {
    this.module = module;
  }

  @Override
  public k5.e_2 get() {
    return provideExecutor(module);
  }

  public static TaskExecutorFactory create(PerfModule module) {
    return new TaskExecutorFactory(module);
  }

  public static k5.e_2 provideExecutor(PerfModule instance) {
    return k7.b_2.c(instance.getExecutor(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
