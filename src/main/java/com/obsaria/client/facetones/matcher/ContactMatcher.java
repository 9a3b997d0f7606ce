/*
 * Scores how likely a social-network contact and a local contact are the same person by comparing
 * their names. findProbableMatch splits two-word names into name and middle name. It then compares
 * each non-empty name of the first contact with every name of a clone of the second, using
 * case-insensitive text or Soundex codes cached on each Contact by calculateSoundex, and turns the
 * count of matched names into 0, 100, 300 or 500. Edit-distance, email and phone helpers sit
 * beside this path.
 */
package com.obsaria.client.facetones.matcher;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.obsaria.client.facetones.SocialNetworkData;

import java.io.UnsupportedEncodingException;

public class ContactMatcher 
{
	/**
	 * fb is tokenized in place, but phone only through a clone, so the caller's phone Contact
	 * keeps its names.
	 */
	public static int matchContacts(Contact fb, Contact phone){

		return findProbableMatch(fb, phone);
	}

	/**
	 * A first name with exactly one space is split into name and middle name, e.g. "Mary Ann"
	 * gives name "Mary" and middlename "Ann". Only when the first name has no space is the surname
	 * split the same way. Names with more spaces, or doubled spaces that split into an empty part,
	 * stay unchanged.
	 */
	public static void tokenizeContact(Contact contact) {
		if(contact.name != null && contact.name.contains(" "))
		{
			String [] nameArray = contact.name.split(" ");
			if(nameArray != null && nameArray.length == 2)
			{
				contact.name = nameArray[0];
				contact.middlename = nameArray[1];
			}
		}
		else if(contact.surname != null && contact.surname.contains(" "))
		{
			String [] surnameArray = contact.surname.split(" ");
			if(surnameArray != null && surnameArray.length == 2)
			{
				contact.surname = surnameArray[0];
				contact.middlename = surnameArray[1];
			}
		}
	}

	/**
	 * Same two-part split as tokenizeContact, applied through the SocialNetworkData setters.
	 */
	public static void tokenizeFriend(SocialNetworkData friend) {
		if(friend.getFirstName() != null && friend.getFirstName().contains(" "))
		{
			String [] fName = friend.getFirstName().split(" ");
			if(fName != null && fName.length == 2)
			{
				friend.setFirstName(fName[0]);
				friend.setMiddleName(fName[1]);
			}
		}
		else if(friend.getLastName() != null && friend.getLastName().contains(" "))
		{
			String [] lName = friend.getLastName().split(" ");
			if(lName != null && lName.length == 2)
			{
				friend.setLastName(lName[0]);
				friend.setMiddleName(lName[1]);
			}
		}
	}

	private static int findProbableMatch(Contact fb,Contact contact)
	{
		// The clone carries ids and names but not the soundex cache, so its codes are recomputed
		// after tokenizing.
		Contact phone = (Contact)contact.clone();
		

		ContactMatcher.tokenizeContact(phone);
		ContactMatcher.tokenizeContact(fb);
		
		int totalScore = 0;
		int namesSoundAlike =0;
		
		// Each non-empty fb name is compared with all three phone names and counts once if any of
		// them matches. soundsLike returns only 0 or 4, so a counted name adds exactly 4.
		if(fb.name.length() > 0)
		{
			int scoreName = soundsLike(fb, phone,WhichName.first,WhichName.first);
			int scoreSurname = soundsLike(fb, phone,WhichName.first,WhichName.last);
			int scoreMiddleName = soundsLike(fb, phone,WhichName.first,WhichName.middle);
			
			int currTotalScore = Math.max(scoreName, Math.max(scoreSurname, scoreMiddleName));
			if(currTotalScore > 0)
			{
				namesSoundAlike++;
				totalScore += currTotalScore;
			}
		}
		
		
		if(fb.surname.length() > 0)
		{
			int scoreName = soundsLike(fb, phone,WhichName.last,WhichName.first);
			int scoreSurname = soundsLike(fb, phone,WhichName.last,WhichName.last);
			int scoreMiddleName = soundsLike(fb, phone,WhichName.last,WhichName.middle);
			
			int currTotalScore = Math.max(scoreName, Math.max(scoreSurname, scoreMiddleName));
			if(currTotalScore > 0)
			{
				namesSoundAlike++;
				totalScore += currTotalScore;
			}
		}
		
		if(fb.middlename.length() > 0)
		{
			int scoreName = soundsLike(fb, phone,WhichName.middle,WhichName.first);
			int scoreSurname = soundsLike(fb, phone,WhichName.middle,WhichName.last);
			int scoreMiddleName = soundsLike(fb, phone,WhichName.middle,WhichName.middle);
			
			int currTotalScore = Math.max(scoreName, Math.max(scoreSurname, scoreMiddleName));
			if(currTotalScore > 0)
			{
				namesSoundAlike++;
				totalScore += currTotalScore;
			}
		}
		
		
		
		int finalScore = 0;
		
		if(namesSoundAlike == 0) {
			return finalScore;
		}
		
		/* Score should be percentage dependent on number of names sounds alike */
		
		int totalScorePercentage = ( totalScore * 100 ) / (namesSoundAlike * 4);

		// With the percentage at 100, fb "Ann Lee" against phone "ann lee" matches two names and
		// scores 500. A single match scores 300 if the phone contact lacks a first name or
		// surname, else 100.
		if(totalScorePercentage >= 50)
		{
			if(namesSoundAlike >= 2)
				finalScore += totalScorePercentage * 5;
			else if(namesSoundAlike == 1 && (phone.surname.length() == 0 || phone.name.length() == 0))
				finalScore += totalScorePercentage * 3;
			else if(namesSoundAlike == 1)
				finalScore += totalScorePercentage;
		}
		
		return finalScore;
		
	}
	
	
	/**
	 * Indexed by letter minus 'A' for A to Z; an entry of '0' is dropped from the code rather than
	 * appended.
	 */
	public static final char [] SOUNDEX_ENG_MAP  = new char[] {'0','1','2','3','0','1','2','0', '0','2','2','4','5','5','0','1','2','6','2','3','0','1','0','2','0','2' };		
	/**
	 * Always returns true; while calculated is set, a second call changes nothing.
	 */
	public static boolean calculateSoundex(Contact contact) {
		
		if (!contact.calculated) {
    		contact.isAscii = isASCII(contact.name) && isASCII(contact.surname) && isASCII(contact.middlename);
    		contact.soundexName = toSoundex(contact.name);
    		contact.soundexLastName = toSoundex(contact.surname);
    		contact.soundexMiddleName = toSoundex(contact.middlename);
    		contact.calculated = true;
		}

		return true;
	}

	/**
	 * Same cache fill for a SocialNetworkData, except the names are trimmed before encoding.
	 */
	public static boolean calculateSoundex(SocialNetworkData friend) {
		
		if (!friend.calculated) {
			friend.isAscii = isASCII(friend.getFirstName())
							&& isASCII(friend.getLastName())
							&& isASCII(friend.getMiddleName());
			friend.soundexName = toSoundex(friend.getFirstName().trim());
			friend.soundexLastName = toSoundex(friend.getLastName().trim());
			friend.soundexMiddleName = toSoundex(friend.getMiddleName().trim());
			friend.calculated = true;
		}
    	
    	return true;
	}

	/**
	 * Packs a Soundex code into an int as the lowercased first letter's char value times 1000 plus
	 * the three digits, so a code R163 becomes 114*1000 + 163 = 114163. Non-letters are removed
	 * first. A string with no letters is parsed as an integer if possible, else gives 0, as do
	 * null and "and".
	 */
	public static int toSoundex(String str) {
		
    	if (str == null || str.equalsIgnoreCase("and"))
    		return 0;
		
    	int res = 0;
		String ret = str.toLowerCase().replaceAll("[^a-z]", "");
		if (ret.length() != 0) {
			ret = soundex(ret.trim());
			res = Character.toLowerCase(ret.charAt(0)) * 1000 + Integer.parseInt(ret.substring(1));
		} else {
			try {
				res = Integer.parseInt(str);
			}
			catch (Exception e) {
				// not a number, keep 0
			}
		}
		
		return res;
	}

	/**
	 * Selects which of the three name slots getName and getSoundex read.
	 */
	enum WhichName
	{

		first,
		last,
		middle

	}
	
	private static String getName(Contact contact, WhichName which)
	{
		String name = "";
		
		switch(which)
		{
		
		case first:
			name = contact.name;
			break;
		case last:
			name = contact.surname;
			break;
		case middle:
			name = contact.middlename;
			break;
		}
		
		return name;
	}
	
	private static int getSoundex(Contact contact, WhichName which)
	{
		int code = 0;
		
		switch(which)
		{
		
		case first:
			code = contact.soundexName;
			break;
		case last:
			code = contact.soundexLastName;
			break;
		case middle:
			code = contact.soundexMiddleName;
			break;
		}
		
		return code;
	}
	
	/**
	 * Returns 4 on a match and 0 otherwise. Both caches are filled first so that the codes read
	 * below have been computed.
	 */
	private static int soundsLike(Contact fbContact, Contact phoneContact, WhichName fIndex, WhichName pIndex)
	{
		int score = 0;
		
		calculateSoundex(fbContact);
		calculateSoundex(phoneContact);

		String fb = getName(fbContact, fIndex);
		String phone = getName(phoneContact, pIndex);
		
		int fbSoundex = getSoundex(fbContact, fIndex);
		int phoneSoundex = getSoundex(phoneContact, pIndex);
		
		// Do not match on small strings
		if(fb.length() < 2 && phone.length() < 2)
		{
			// Two empty names end here, so empty slots never match each other.
			return 0;
		}
		
		// ASCII names match on case-insensitive text or equal packed codes. Otherwise only exact,
		// case-sensitive equality counts, since toSoundex keeps only the letters a to z.
		if (fbContact.isAscii && phoneContact.isAscii) {
			if( fb.length() > 1 && phone.length() > 1 && fb.equalsIgnoreCase(phone) || phone.equalsIgnoreCase(fb)){ 
				return 4;
			} else if (fbSoundex == phoneSoundex) {
				return 4;
			}
		} else {
			if (fb.equals(phone))
				return 4;
		}
		
		return score;
	}

	/**
	 * Null gives false and empty gives true. Otherwise the bytes in the platform charset are
	 * decoded as ASCII and compared, so any character outside ASCII makes the round trip differ.
	 */
	private static boolean isASCII(String s) {
		boolean result = false;
		
		if(s != null) {
			if (s.length() == 0)
				return true;
			try {
				String ascii = new String( s.getBytes(), "ASCII" );
				result = s.equals(ascii);
			}
			catch (UnsupportedEncodingException e) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Builds a four-character code: a letter at index 0 is kept as is, and each later letter gives
	 * its table digit. Non-letters, a letter equal to the previous letter and letters mapped to
	 * '0' are skipped, and a comma ends the input. Results are padded with '0' or cut to 4, e.g.
	 * X1 becomes X100.
	 */
	public static String soundex(String s)
	{
		String t = s.toUpperCase();

		StringBuffer res = new StringBuffer();

		char prev = '?';

		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);

			// Stop at ","
			if (c == ',')
				break;

			// Check to see if c is a letter
			if ((c < 'A') || (c > 'Z'))
				continue;

			if (c == prev) {
				continue;
			}

			prev = c;

			if (i == 0) {
				res.append(c);
				continue;
			}

			char code = SOUNDEX_ENG_MAP[c - 'A'];

			if (code != '0') {
				res.append(code);
			}
		}

		// No letters before a comma gives an empty code rather than a padded one.
		if (res.length() == 0) {
			return "";
		}

		for (int i = res.length(); i < 4; i++) {
			res.append('0');
		}

		return res.toString().substring(0, 4);
	}

	/**
	 * Counts equal characters at the same positions over the shorter length, e.g. R163 and R162
	 * give 3; null gives 0.
	 */
	static int differenceEncoded(String es1, String es2) {
		int diff = 0;

		if (es1 == null || es2 == null) {

			return diff;

		}

		int lengthToMatch = Math.min(es1.length(), es2.length());

		for (int i = 0; i < lengthToMatch; i++) {
			if (es1.charAt(i) == es2.charAt(i)) {
				diff++;
			}
		}

		return diff;
	}

	/**
	 * Returns 100 when the part of a phone email before '@' contains the fb first name or surname,
	 * else 0. An empty address stops the scan.
	 */
	private static int matchEmailUsernames(Contact fb, Contact phone) {
		int result = 0;
		for (String deviceEmail : phone.emails) {
			if(deviceEmail.length() == 0) {
				break;
			}
			String phoneUser = deviceEmail.substring(0, deviceEmail.indexOf("@"));
			if (phoneUser.contains(fb.name) || phoneUser.contains(fb.surname)) {
				result = 100;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Scores 0 to 4 as the count of equal positions in the two Soundex codes, or 0 if either code
	 * is empty. The Levenshtein distances feed only the log lines.
	 */
	private static int soundsLike(String fb, String phone) {
		int score = 0;
		String soundexFb = soundex(fb);
		String soundexPhone = soundex(phone);
		
		Log.i("Soundex", "@@@@ fb name " + fb + " soundex " + soundexFb);
		Log.i("Soundex", "@@@@ contact name " + phone + " soundex " + soundexPhone);
		if (soundexFb.length() != 0 && soundexPhone.length() != 0) {
			boolean ret = soundexFb.compareToIgnoreCase(soundexPhone) == 0;
			if (ret) {
				Log.i("Soundex", "@@@@ contact " + phone + " fb " + fb + " matches :-)");
			} else {
				Log.i("Soundex", "@@@@ contact " + phone + " fb " + fb + " does not match X-(");
			}
			int distance = getLevenshteinDistance(soundexFb,soundexPhone);
			int difference = differenceEncoded(soundexFb,soundexPhone);
			
			int distancesOrig = getLevenshteinDistance(fb, phone);
			Log.i("Soundex", "@@@@ contact " + phone + " fb " + fb + " distance soundex " + distance + " similarity soundex " + difference + " distance orig " + distancesOrig);
			
			score = differenceEncoded(soundexFb,soundexPhone);
		}
		
		return score;		
	}

	/**
	 * Separators are stripped from both numbers before PhoneNumberUtils.compare decides.
	 */
	private static boolean matchPhoneNumbers(String fb,String phone) {
		return PhoneNumberUtils.compare(PhoneNumberUtils.stripSeparators(fb),PhoneNumberUtils.stripSeparators(phone));
	}

	/**
	 * Returns the edit distance, e.g. kitten and sitting give 3. If either string is empty, the
	 * other's length is returned.
	 */
	public static int getLevenshteinDistance (String s, String t) {
		if (s == null || t == null) {
			throw new IllegalArgumentException("Strings must not be null");
		}

		/*
		      Rather than a full matrix of size s.length()+1 by t.length()+1, two
		      single-dimensional arrays of length s.length()+1 are kept: d is the current
		      row of distance costs and p the previous one.  After each character of t
		      the two arrays are swapped.
		 */

		int n = s.length(); // length of s
		int m = t.length(); // length of t

		if (n == 0) {
			return m;
		} else if (m == 0) {
			return n;
		}

		// indexes into strings s and t
		int i; // iterates through s
		int j; // iterates through t

		int[] p = new int[n+1]; // 'previous' cost array, horizontally
		int[] d = new int[n+1]; // cost array, horizontally
		int[] _d; // placeholder to assist in swapping p and d

		int cost; // cost

		for (i = 0; i<=n; i++) {
			p[i] = i;
		} // end for i

		for (j = 1; j<=m; j++) {
			char t_j = t.charAt(j-1); // jth character of t
			d[0] = j;

			for (i=1; i<=n; i++) {
				cost = s.charAt(i-1)==t_j ? 0 : 1;
				// minimum of cell to the left+1, to the top+1, diagonally left and up +cost				
				d[i] = Math.min(Math.min(d[i-1]+1, p[i]+1),  p[i-1]+cost);  
			} // end for i

			// copy current distance counts to 'previous row' distance counts
			_d = p;
			p = d;
			d = _d;
		}

		// After the last swap p holds the final row, so p[n] is the distance between all of s and
		// all of t.
		return p[n];
	}
}
