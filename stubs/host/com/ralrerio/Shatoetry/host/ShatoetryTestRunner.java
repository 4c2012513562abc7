// Part of the Android host stand-in: the Robolectric runner for the tests and the start command.
// The AWS SDK brings its own org.apache.http, which must not be swapped for android-all's old copy.
package com.ralrerio.Shatoetry.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class ShatoetryTestRunner extends RobolectricTestRunner
{
	public ShatoetryTestRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
