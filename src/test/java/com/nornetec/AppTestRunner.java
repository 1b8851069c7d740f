package com.nornetec;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * The runner of the app's Robolectric tests. GALRALOR.CPUID loads libcpuid (JNI) in its static
 * initializer, into the class loader of the Robolectric sandbox it runs in, and a JVM can bind a
 * native library to one class loader only. CPUID cannot be kept out of the sandbox (doNotAcquire)
 * as its methods take the sandbox's Android types, so the tests share one sandbox instead: tests
 * run with this runner keep the default SDK and modes (no @Config(sdk), @GraphicsMode, @LooperMode,
 * @SQLiteMode or custom shadows, which would each make a second sandbox where CPUID cannot load).
 */
public class AppTestRunner extends RobolectricTestRunner {
  public AppTestRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }
}
