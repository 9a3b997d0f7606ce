/*
 * The start (host side): one session of the phone with the app on it, run by host.PhoneRunner so
 * the hidden telephony answers. Boots the phone (Device) on the files named in the system
 * properties phone.contacts, phone.graph and phone.steps ("-" or absent: standard input), opens the
 * app from the launcher (-Dphone.log=true also prints the app's log to standard error) and then takes the user's steps, one a line, printing the screen after each.
 *
 * Steps ('#' starts a comment):
 *   tap <id name or text>        type <field id or hint> <text>     menu      choose <item title or id>
 *   back      wait [seconds]     open (the app from the launcher)   screen (print it again)
 *   call <number>  (rings)       answer      hangup      dial <number> (outgoing call)
 *   sms <number> <text>          lock        unlock      install <package>     remove <package>
 *   slide <tab text> (a SlidingTab's Answer or Decline across)   scroll <text> (a list until the row shows)
 *   tap on an ad banner: the ad leaves for the advertiser's page, which the phone opens
 */
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(PhoneRunner.class)
@LazyApplication(LazyLoad.ON)
public class PhoneSession {

	@Test
	public void run() throws Exception {
		String steps = System.getProperty("phone.steps", "-");
		String graph = System.getProperty("phone.graph");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				"-".equals(steps) ? System.in : new FileInputStream(steps), "UTF-8"));
		run(new File(System.getProperty("phone.contacts")), graph == null ? null : new File(graph), in, System.out);
	}

	/** Boots the phone, opens the app and runs the steps; call it inside a PhoneRunner with a lazy application. */
	public static void run(File contacts, File graph, BufferedReader steps, PrintStream out) throws Exception {
		if (Boolean.getBoolean("phone.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.err;
		}
		Device phone = new Device(out);
		phone.boot(contacts, graph);
		try {
			out.println("> open");
			phone.open();
			phone.settle();
			phone.show();
			String line;
			while ((line = steps.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				out.println("> " + line);
				String[] w = line.split("\\s+", 2);
				String arg = w.length > 1 ? w[1] : "";
				try {
					if (!step(phone, w[0], arg)) {
						out.println("  (" + ("".equals(arg) ? "cannot do that now" : "no '" + arg + "' here") + ")");
					}
				} catch (RuntimeException e) {
					// What the app throws on the main thread while handling the user's step is a crash.
					if (e.getStackTrace().length > 0 && PhoneSession.class.getName().equals(e.getStackTrace()[0].getClassName())) {
						throw e;
					}
					phone.crashed(e);
				}
				phone.settle();
				phone.show();
			}
		} finally {
			phone.stop();
		}
	}

	static boolean step(Device phone, String verb, String arg) throws Exception {
		String[] two = arg.split("\\s+", 2);
		String rest = two.length > 1 ? two[1] : "";
		switch (verb) {
		case "tap":
			return phone.tap(arg);
		case "slide":
			return phone.slide(arg);
		case "scroll":
			return phone.scroll(arg);
		case "type":
			return phone.type(two[0], rest);
		case "menu":
			return phone.openMenu();
		case "choose":
			return phone.choose(arg);
		case "back":
			phone.back();
			return true;
		case "wait":
			phone.pass(arg.length() == 0 ? 1 : Double.parseDouble(arg));
			return true;
		case "open":
			phone.open();
			return true;
		case "screen":
			return true;
		case "call":
			phone.ring(arg);
			return true;
		case "answer":
			phone.answer();
			return true;
		case "hangup":
			phone.hangUp();
			return true;
		case "dial":
			phone.dial(arg);
			return true;
		case "sms":
			phone.sms(two[0], rest);
			return true;
		case "lock":
		case "unlock":
			phone.lock("lock".equals(verb));
			return true;
		case "install":
			phone.install(arg);
			return true;
		case "remove":
			phone.remove(arg);
			return true;
		default:
			throw new IllegalArgumentException("unknown step: " + verb);
		}
	}
}
