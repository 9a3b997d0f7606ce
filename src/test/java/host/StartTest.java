/*
 * Runs the first-start script on a small address book written to a temporary file, with the sample
 * graph, and checks the transcript. start feeds FIRST_START to PhoneSession.run through a reader
 * and returns everything printed. The tests look at the last main-list screen and check that no
 * crash was printed.
 */
package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The start on its own small input: first start to the main list, and an empty address book. */
@RunWith(PhoneRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {
	/**
	 * Ends with a newline, so other scripts can be appended to it directly, as ScreensTest does.
	 */
	static final String FIRST_START = "tap intro_button\ntap wiz_button_next\ntap wiz_button_next\n"
			+ "tap wiz_button_next\ntap wiz_button_next\nwait 3\ntap dialog_refresh_topbtn\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	String start(String addressBook) throws Exception {
		File contacts = dir.newFile("contacts.txt");
		FileWriter w = new FileWriter(contacts);
		w.write(addressBook);
		w.close();
		ByteArrayOutputStream screen = new ByteArrayOutputStream();
		PhoneSession.run(contacts, new File("stubs/sample/graph.json"), new BufferedReader(new StringReader(FIRST_START)),
				new PrintStream(screen, true, "UTF-8"));
		return screen.toString("UTF-8");
	}

	@Test
	public void firstStartGoesThroughSignInAndSyncToTheMainList() throws Exception {
		String screen = start("Alice Walker | +1 555 0101\nZoe Quinn | +1 555 0199\n");
		assertTrue(screen, screen.contains("== IntroDialog"));
		assertTrue(screen, screen.contains("1 contacts were matched automatically"));
		// lastIndexOf takes the final main-list screen, so earlier prints of that screen during
		// the start do not count.
		String list = screen.substring(screen.lastIndexOf("== MatcherActivity"));
		assertTrue(screen, list.contains("[list, 2 items]") && list.contains("name \"Alice Walker\"")
				&& list.contains("name \"Zoe Quinn\""));
		assertFalse(screen, screen.contains("crashed"));
	}

	@Test
	public void emptyAddressBookShowsTheEmptyList() throws Exception {
		// A file holding only a comment line gives the phone no contacts, since the contacts
		// provider here skips lines that start with '#'.
		String screen = start("# nobody\n");
		String list = screen.substring(screen.lastIndexOf("== MatcherActivity"));
		assertTrue(screen, list.contains("\n  empty \""));
		assertFalse(screen, screen.contains("crashed"));
	}
}
