/*
 * Runs scripted user sessions on a simulated phone and checks the printed transcript. session
 * boots a Device on the sample address book and a given graph file, appends test config and opens
 * the app. For each step it prints a "> step" marker, hands the step to PhoneSession.step, lets
 * the phone settle and prints the screen. after cuts the transcript from a step's last marker to
 * the next marker, and count counts occurrences, so each test asserts on what one step showed.
 * sampleGraphWith writes a graph with extra friends into a temporary folder, and the crash test
 * also reads the intent the phone handed to another app.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The app's screens from the start: main list, preview, suggestions, tutorial, fatal error. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScreensTest {
	/**
	 * A relative path, resolved against the working directory, so these tests expect to run from
	 * the project root; the sample graph paths below work the same way.
	 */
	static final File CONTACTS = new File("stubs/sample/contacts.txt");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Set by each session and left in place afterwards, so a test can still read phone.handedOut
	 * once the session has ended.
	 */
	Device phone;

	/** Runs the steps on the sample address book; config lines are added to the app's config file. */
	String session(File graph, String config, String steps) throws Exception {
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		PrintStream out = new PrintStream(screen, true, "UTF-8");
		phone = new Device(out);
		phone.boot(CONTACTS, graph);
		// Written after boot, which creates the config file with the server line; appending (the
		// true argument) keeps that line and adds the test's own, e.g. "hard_crash: yes".
		FileWriter w = new FileWriter(new File(phone.app.getFilesDir(), "config"), true);
		w.write(config);
		w.close();
		try {
			phone.open();
			phone.settle();
			// String.split drops trailing empty strings, so a script ending in a newline, such as
			// StartTest.FIRST_START, adds no empty step.
			for (String line : steps.split("\n")) {
				out.println("> " + line);
				// Splits at the first space only: "tap Bob Stone" gives the command tap and the
				// argument "Bob Stone", while "back" gets an empty argument.
				String[] v = line.split(" ", 2);
				try {
					PhoneSession.step(phone, v[0], v.length > 1 ? v[1] : "");
				} catch (RuntimeException e) {
					// A step's exception is handled as an app crash: the phone prints it and
					// clears its screens, and the script goes on with the next step.
					phone.crashed(e);
				}
				phone.settle();
				phone.show();
			}
		} finally {
			// Stops the graph server even when a step throws something other than a
			// RuntimeException.
			phone.stop();
		}
		return screen.toString("UTF-8");
	}

	static String after(String screen, String step) {
		// The last marker for the step wins, so for a repeated step such as tap wiz_button_next
		// this is its final occurrence; the assert fails with the whole transcript as its message
		// when the step never ran.
		int at = screen.lastIndexOf("> " + step + "\n");
		assertTrue(screen, at >= 0);
		// The slice ends at the next step's marker, or at the end of the transcript for the last
		// step.
		int end = screen.indexOf("\n> ", at + 1);
		return screen.substring(at, end < 0 ? screen.length() : end);
	}

	static int count(String s, String part) {
		// The -1 limit keeps trailing empty parts, so a match at the very end still counts: "a x b
		// x" split on "x" gives three parts, so the count is 2. Pattern.quote makes the part
		// literal text.
		return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void tutorialPreviewAnimationUnmatchAndNoSuggestions() throws Exception {
		String screen = session(new File("stubs/sample/graph.json"), "", "tap intro_button\ntap wiz_button_next\n"
				+ "tap wiz_button_prev\ntap wiz_button_next\ntap wiz_button_next\ntap wiz_button_next\ntap wiz_button_next\n"
				+ "wait 3\ntap dialog_refresh_topbtn\ntap btnOk\ntap Bob Stone\nback\ntap Alice Walker\ntap Preview\n"
				+ "tap Close\ntap Bob Stone\ntap Un-match\nmenu\nchoose show_suggestions\ntap OK");
		assertTrue(screen, after(screen, "tap wiz_button_prev").contains("wizard_image [image: wizard_1]"));
		String alice = after(screen, "tap Alice Walker");
		assertEquals(alice, 1, count(alice, "contact_name"));
		assertTrue(alice, alice.contains("contact_name \"Alice Walker\""));
		String anim = after(screen, "tap Preview");
		assertTrue(anim, anim.contains("== AnimationActivity") && anim.contains("name \"Alice Walker\"")
				&& anim.contains("status \"") && anim.contains("view2 [image: "));
		// startsWith also proves that nothing, such as a toast or a crash line, was printed before
		// the main list.
		assertTrue(screen, after(screen, "tap Close").startsWith("> tap Close\n== MatcherActivity"));
		assertTrue(screen, after(screen, "tap Un-match").contains("picture_unknown]\n    name \"Bob Stone\""));
		assertTrue(screen, after(screen, "choose show_suggestions").contains("No suggested matches were found."));
		assertFalse(screen, after(screen, "tap OK").contains("== dialog"));
	}

	/** The sample graph with the given friends first in its list. */
	File sampleGraphWith(String friends) throws Exception {
		// TemporaryFolder.newFile fails when the file already exists, so this can be called only
		// once per test.
		File graph = dir.newFile("graph.json");
		String sample = new String(java.nio.file.Files.readAllBytes(new File("stubs/sample/graph.json").toPath()), "UTF-8");
		FileWriter w = new FileWriter(graph);
		// Plain text replacement: the sample must contain exactly this spelling, and each entry
		// passed in must end with a comma, since the sample's own friends follow it. With no
		// match, the graph is the sample unchanged.
		w.write(sample.replace("\"friends\": [", "\"friends\": [" + friends));
		w.close();
		return graph;
	}

	@Test
	public void suggestionWalkThroughSavesThePicks() throws Exception {
		File graph = sampleGraphWith("\n {\"uid\": \"1006\", \"first_name\": \"Karol\", \"last_name\": \"Reies\", \"photos\": 1},"
				+ "\n {\"uid\": \"1007\", \"first_name\": \"Tan\", \"last_name\": \"Moor\", \"photos\": 1},");
		String screen = session(graph, "", StartTest.FIRST_START + "tap nextmatch_button\ntap prevmatch_button\n"
				+ "tap Tan\ntap nextmatch_button\ntap Karol\ntap donematchpicker_button\ntap btnOk\ntap Carol Reyes\nback\ntap Dan Moore");
		assertTrue(screen, after(screen, "wait 3").contains("There are also suggested matches"));
		assertTrue(screen, after(screen, "tap dialog_refresh_topbtn").contains("suggest_count \"1/2\""));
		assertTrue(screen, after(screen, "tap prevmatch_button").contains("suggest_count \"1/2\""));
		// after takes the last tap nextmatch_button, the one after Tan was picked, so this is the
		// second of two suggestions; the earlier press is covered through tap prevmatch_button.
		assertTrue(screen, after(screen, "tap nextmatch_button").contains("suggest_count \"2/2\""));
		// Matched contacts open the preview.
		assertTrue(screen, after(screen, "tap Carol Reyes").contains("contact_name \"Carol Reyes\""));
		assertTrue(screen, after(screen, "tap Dan Moore").contains("contact_name \"Dan Moore\""));
	}

	@Test
	public void friendDataArrivingWhileTheGalleryIsShownKeepsTheTappedFriend() throws Exception {
		File graph = sampleGraphWith("\n {\"uid\": \"1007\", \"first_name\": \"Tan\", \"last_name\": \"Moor\", \"photos\": 1},");
		// A refresh brings the friends again while Dan Moore's gallery is open; the tap on Tan matches Tan.
		String screen = session(graph, "", "tap intro_button\ntap wiz_button_next\ntap wiz_button_next\ntap wiz_button_next\n"
				+ "tap wiz_button_next\nwait 3\nback\ntap Dan Moore\nmenu\nchoose refresh\nwait 3\nback\nscroll Tan\ntap Tan\nwait 2\n"
				+ "tap Dan Moore\ntap Preview");
		String anim = after(screen, "tap Preview");
		// Profile_1007_ carries the uid given to Tan in this graph, so the preview shows the
		// tapped friend's picture even though the friend data arrived again in between.
		assertTrue(anim, anim.contains("name \"Dan Moore\"") && anim.contains("[image: Profile_1007_"));
	}

	@Test
	public void crashOpensTheFatalErrorScreen() throws Exception {
		String screen = session(new File("stubs/sample/graph.json"), "hard_crash: yes\n",
				StartTest.FIRST_START + "tap btnOk\nmenu\nchoose refresh\ntap btn_ok\nopen\ntap OK");
		assertTrue(screen, after(screen, "choose refresh").contains("the app crashed")
				&& after(screen, "choose refresh").contains("== FacetonesFatalError"));
		assertTrue(screen, after(screen, "tap btn_ok").contains("== phone: home screen"));
		// The next start offers to send the report; OK hands it, with the device's info, to a mail app.
		assertTrue(screen, after(screen, "open").contains("custom_dialog_title \"Crash report\"")
				&& after(screen, "open").contains("The app closed unexpectedly last time. Send a crash report to help fix it?"));
		assertTrue(screen, after(screen, "tap OK").contains("opens another app: android.intent.action.CHOOSER for android.intent.action.SEND"));
		// handedOut holds the chooser intent; the send intent inside it carries the report text.
		String report = ((Intent) phone.handedOut.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.startsWith("MivilorFacetones/1.0") && report.contains("java.lang.NullPointerException")
				&& report.contains("\nMODEL: robolectric\n") && report.contains("\nSDK_INT: 35\n"));
	}
}
