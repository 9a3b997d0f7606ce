/*
 * The phone's part of the host (a device stand-in): a Robolectric runner that leaves the project's
 * declaration of the hidden telephony service (stubs/java, com.android.internal.telephony.ITelephony)
 * to the ordinary class loader, so the app and ShadowPhoneTelephonyManager share it, that puts
 * ShadowPhoneTelephonyManager and ShadowPhoneActivity in force for every test it runs, and that runs each test on a fresh
 * phone (a sandbox of its own).
 */
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class PhoneRunner extends RobolectricTestRunner {

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The second name is never loaded: it only keys a sandbox of its own to each test, so every
		// test starts on a fresh phone (the app's static fields included).
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony")
				.doNotAcquireClass("host.FreshPhone." + method.getDeclaringClass().getName() + "." + method.getName()).build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		return new Class<?>[] { ShadowPhoneTelephonyManager.class, ShadowPhoneActivity.class };
	}
}
