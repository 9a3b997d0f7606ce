/*
 * Checks the scores that ContactMatcher.matchContacts gives for pairs of contacts, running under
 * Robolectric with a plain Application. A pair spelled differently but said alike gets 500, and an
 * unrelated pair gets 0. A shared first name gives 300 against a contact that has only that name,
 * but 100 against one with a different last name.
 */
package com.obsaria.client.facetones.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactMatcherTest {

	@Test
	public void namesThatSoundAlikeScoreAndOthersDoNot() {
		Contact friend = new Contact("Jon", "Smyth", "");
		Contact sameSound = new Contact("John", "Smith", "");
		Contact other = new Contact("Alice", "Walker", "");

		assertEquals(500, ContactMatcher.matchContacts(friend, sameSound));
		assertEquals(0, ContactMatcher.matchContacts(new Contact("Jon", "Smyth", ""), other));
	}

	@Test
	public void oneSharedNameCountsMoreWhenTheContactHasOnlyOneName() {
		int fullContact = ContactMatcher.matchContacts(new Contact("Maria", "Lopez", ""), new Contact("Maria", "Grant", ""));
		int firstNameOnly = ContactMatcher.matchContacts(new Contact("Maria", "Lopez", ""), new Contact("Maria", "", ""));

		assertEquals(100, fullContact);
		assertEquals(300, firstNameOnly);
		assertTrue(firstNameOnly > fullContact);
	}
}
