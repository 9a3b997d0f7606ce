/*
 * The start's command (host side): host.Phone <address-book file> <graph file> [<steps file>|-]
 * runs host.PhoneSession under Robolectric with the phone's stand-ins; steps come from the file or
 * from standard input.
 */
package host;

import java.io.File;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Phone {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: host.Phone <address-book file> <graph file> [<steps file>|-]");
			System.exit(2);
		}
		System.setProperty("phone.contacts", new File(args[0]).getAbsolutePath());
		System.setProperty("phone.graph", new File(args[1]).getAbsolutePath());
		System.setProperty("phone.steps", args.length > 2 && !"-".equals(args[2]) ? new File(args[2]).getAbsolutePath() : "-");
		// Robolectric's default is true (preinstrumented jars); here it becomes false unless set
		// on the command line.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		}
		Result result = new JUnitCore().run(PhoneSession.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
