/*
 * The phone's part of the host (a device stand-in): a Robolectric runner that leaves the project's
 * declaration of the hidden telephony service (stubs/java, com.android.internal.telephony.ITelephony)
 * to the ordinary class loader, so the app and ShadowPhoneTelephonyManager share it, that puts
 * ShadowPhoneTelephonyManager and ShadowPhoneActivity in force for every test it runs, and that runs each test on a fresh
 * phone (a sandbox of its own). Its class loader gives android.os.Build and Build.VERSION the public
 * fields a phone's have: Robolectric's instrumentation adds a public instance field (__robo_data__)
 * to them, on which Field.get(null) throws, so the app's device info (crash reports) came out empty;
 * the field is made private there (the android-all jar may come instrumented already, so leaving the
 * two classes out of the instrumentation alone does not do it).
 */
package host;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Opcodes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.AndroidSandbox.SdkSandboxClassLoader;
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec;
import org.robolectric.internal.SandboxManager.SandboxBuilder;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.ClassNodeProvider;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.pluginapi.Sdk;

public class PhoneRunner extends RobolectricTestRunner {

	public PhoneRunner(Class<?> testClass) throws InitializationError {
		super(testClass, defaultInjector().bind(SandboxBuilder.class, PhoneSandboxBuilder.class).build());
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

	/** Builds each sandbox as Robolectric does, with a PhoneClassLoader. */
	public static class PhoneSandboxBuilder implements SandboxBuilder {
		private final TestEnvironmentSpec spec;
		private final ShadowProviders shadows;
		private final ClassInstrumentor instrumentor;

		@Inject
		public PhoneSandboxBuilder(TestEnvironmentSpec spec, ShadowProviders shadows, ClassInstrumentor instrumentor) {
			this.spec = spec;
			this.shadows = shadows;
			this.instrumentor = instrumentor;
		}

		@Override
		public AndroidSandbox build(InstrumentationConfiguration config, Sdk runtimeSdk, Sdk compileSdk, ResourcesMode.Mode resourcesMode,
				SQLiteMode.Mode sqliteMode) {
			return new AndroidSandbox(runtimeSdk, compileSdk, resourcesMode, spec, new PhoneClassLoader(config, runtimeSdk, instrumentor), shadows, sqliteMode);
		}
	}

	/** The sandbox's class loader: android.os.Build and Build.VERSION as Robolectric makes them, but with __robo_data__ private. */
	static class PhoneClassLoader extends SdkSandboxClassLoader {
		private final InstrumentationConfiguration config;
		private final ClassInstrumentor instrumentor;

		PhoneClassLoader(InstrumentationConfiguration config, Sdk runtimeSdk, ClassInstrumentor instrumentor) {
			super(config, runtimeSdk, instrumentor);
			this.config = config;
			this.instrumentor = instrumentor;
		}

		@Override
		public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!"android.os.Build".equals(name) && !"android.os.Build$VERSION".equals(name)) {
				return super.loadClass(name, resolve);
			}
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null) {
					ClassDetails details = new ClassDetails(bytes(name));
					byte[] b = config.shouldInstrument(details) ? instrumentor.instrument(details, config, new ClassNodeProvider() {
						@Override
						protected byte[] getClassBytes(String className) throws ClassNotFoundException {
							return bytes(className);
						}
					}) : details.getClassBytes();
					ClassWriter w = new ClassWriter(0);
					new ClassReader(b).accept(new ClassVisitor(Opcodes.ASM9, w) {
						@Override
						public FieldVisitor visitField(int access, String field, String descriptor, String signature, Object value) {
							return super.visitField("__robo_data__".equals(field) ? access & ~Opcodes.ACC_PUBLIC | Opcodes.ACC_PRIVATE : access,
									field, descriptor, signature, value);
						}
					}, 0);
					b = w.toByteArray();
					c = defineClass(name, b, 0, b.length);
				}
				return c;
			}
		}

		private byte[] bytes(String name) throws ClassNotFoundException {
			try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
				if (in == null) {
					throw new ClassNotFoundException(name);
				}
				return in.readAllBytes();
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}
}
