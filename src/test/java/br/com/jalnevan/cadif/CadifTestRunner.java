/*
 * Runs tests under Robolectric but loads org.apache.http from the regular test classpath instead
 * of the Android jar.
 */
package br.com.jalnevan.cadif;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.5.14 rather than from the few
 * platform classes android-all carries (whose SSLSocketFactory doesn't fit httpclient's).
 */
public class CadifTestRunner extends RobolectricTestRunner {
	public CadifTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// doNotAcquirePackage hands this package to the parent class loader, so its classes are
		// neither instrumented nor taken from android-all.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
