package com.zallalio.chmreader

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration

/**
 * Robolectric runner that loads ChmNative outside the sandbox, so libchmreader is loaded once per
 * JVM however many sandboxes the tests make. Named by -Dandroid.junit.runner for AndroidJUnit4.
 */
class ChmTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * This runs for every test method. Without doNotAcquireClass, each sandbox class loader would
     * load ChmNative again, and a JVM lets a native library be bound to only one class loader.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass("com.zallalio.chmreader.core.chm.ChmNative")
            .build()
}
