/*
 * Holds one person record (contact id, social network id, names, phones, emails, employers,
 * picture id) and converts between it, a Contact and an Android Parcel. Records come from
 * constructors or the static factories, can be merged with mergeTwo or overwritten with
 * copyContactParams, and createContact turns one back into a Contact. Equality and hashing depend
 * only on db_id and sn_id, so clearing sn_id in removeMatching changes which records are equal.
 * writeToParcel and the Parcel constructor must keep the same field order, and only six strings
 * plus the phone and email lists travel through a Parcel.
 */
package com.obsaria.client.facetones;

import android.os.Parcel;
import android.os.Parcelable;

import com.obsaria.client.facetones.matcher.Contact;

import java.util.ArrayList;

public class SocialNetworkData implements Comparable<SocialNetworkData>, Cloneable, Parcelable {
	protected String db_id;
	protected String display_name;
	protected String first_name;
	protected String last_name;
	protected String sn_id;
	protected int picture_id;
	protected ArrayList<String> phone_numbers;
	protected ArrayList<String> emails;
	protected ArrayList<String> employers;
	protected int match_score = 0;
	public int soundexName;
	public int soundexLastName;
	public int soundexMiddleName;
	public boolean isAscii = false;
	public boolean calculated = false;
	public String profilePic=null;
	protected String profile_pic_name;
	protected String middle_name;

	/**
	 * Only the phone and email lists are created here; names and employers stay null, so
	 * addPhoneNumber works on records from createAssociatedData.
	 */
	protected SocialNetworkData() {
		phone_numbers = new ArrayList<String>();
		emails = new ArrayList<String>();
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. middle_name, employers and picture_id are
	 * not carried, so they come back as null or 0. A null list that was written with count 0 comes
	 * back as an empty list.
	 */
	public SocialNetworkData(Parcel in) {
		db_id = in.readString();
		display_name = in.readString();
		first_name = in.readString();
		last_name = in.readString();
		sn_id = in.readString();
		profile_pic_name = in.readString();
	
		phone_numbers = new ArrayList<String>();
		emails = new ArrayList<String>();
		deserializeArray(phone_numbers, in);
		deserializeArray(emails, in);
	}

	/**
	 * Shallow copy: the phone and email lists are shared with obj, so changing a clone's list also
	 * changes the source. middle_name, employers and picture_id are not copied.
	 */
	protected SocialNetworkData(SocialNetworkData obj) {
		db_id = obj.db_id;
		display_name = obj.display_name;
		first_name = obj.first_name;
		last_name = obj.last_name;
		phone_numbers = obj.phone_numbers;
		emails = obj.emails;
		sn_id = obj.sn_id;
		profile_pic_name = obj.profile_pic_name;
	}
	
	/**
	 * The phone and email lists stay null here. Example: name "Ann", middlename "Marie", surname
	 * "Lee" gives "Ann Marie Lee", and a null middlename gives "Ann Lee".
	 */
	public SocialNetworkData(Contact contact) {
		db_id = contact.id;
		first_name = contact.name;
		last_name = contact.surname;
		if (contact.middlename != null) {
			display_name = contact.name + " " + contact.middlename + " " + contact.surname;
		}else{
			display_name = contact.name + " " + contact.surname;
		}
		middle_name = contact.middlename;
	}

	protected SocialNetworkData(String id, String displayName) {
		db_id = id;
		display_name = displayName;
		// Splits on single spaces. Three words map to first, last, then middle. "Ann  Lee" gives
		// three tokens with an empty last name and "Lee" as middle. Four or more words set the
		// names from their first three words as three words do.
		if (displayName.contains(" ")) {
			String[] name = displayName.split(" ");
			switch (name.length) {
			default:
			case 3:
				setFirstName(name[0]);
				setLastName(name[1]);
				setMiddleName(name[2]);
				break;
			case 2:
				setFirstName(name[0]);
				setLastName(name[1]);
				setMiddleName("");
				break;

			// One token occurs when the only spaces are trailing. For example, "Ann " splits to
			// ["Ann"] because split drops trailing empty strings.
			case 1:
				setFirstName(name[0]);
				setLastName("");
				setMiddleName("");
				break;
			}

		} else {
			setFirstName(displayName);
			setLastName("");
			setMiddleName("");
		}

	}

	/**
	 * The display name leaves out the middle name, and the phone and email lists stay null.
	 */
	protected SocialNetworkData(String socialNetworkId, String firstName, String lastName,
			String middleName) {
		sn_id = socialNetworkId;
		first_name = firstName;
		last_name = lastName;
		display_name = firstName + " " + lastName;
		middle_name = middleName;
	}
	
	/**
	 * The given lists are stored as they are, so later changes by the caller show up in this
	 * record.
	 */
	public SocialNetworkData(String lookup, String name, String surname, ArrayList<String> phones, ArrayList<String> emails) {
		db_id = lookup;
		first_name = name;
		last_name = surname;
		middle_name = "";
		display_name = name + " " + surname;		
		phone_numbers = phones;
		this.emails = emails;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setEmails(ArrayList<String> emails) {
		this.emails = emails;
	}

	/**
	 * Only the first and last names are used. The middle name, number and last argument are empty
	 * strings. Phones are appended to the Contact's own list, and emails go into a new list so the
	 * two objects never share it.
	 */
	public static Contact createContact(SocialNetworkData snData) {
		String name = snData.getFirstName();
		String surname = snData.getLastName();
		String middlename = "";// no middle name in SN
		String number = "";
		Contact contact = new Contact(name, surname, middlename, number, true, "");
		
		if(snData.getPhoneNumbers()!=null){
			for(String number_sn:snData.getPhoneNumbers()){
				contact.phones.add(number_sn);
			}
		}
		contact.emails = new ArrayList<String>();
		if(snData.getEmails()!=null){
			for(String mail:snData.getEmails()){
				contact.emails.add(mail);
			}
		}
		return contact;
	}
	
	/**
	 * Reads the count that serializeArray wrote, then that many strings.
	 */
	private void deserializeArray(ArrayList<String> array, Parcel in) {
		int number = in.readInt();
		for (int i = 0; i < number; i++) {
			array.add(in.readString());
		}
	}

	public static SocialNetworkData createContactData(String id, String displayName) {
		return new SocialNetworkData(id, displayName);
	}

	public static SocialNetworkData createSocialNetworkData(String socialNetworkId,
			String firstName, String lastName, String middleName) {
		return new SocialNetworkData(socialNetworkId, firstName, lastName,
				middleName);
	}
	
	/**
	 * Links a contact id to a social network id and has no names.
	 */
	public static SocialNetworkData createAssociatedData(String id, String socialNetworkId) {
		SocialNetworkData data = new SocialNetworkData();
		data.db_id = id;
		data.sn_id = socialNetworkId;
		return data;
	}
	
	/**
	 * Changes one in place, filling each of its null fields from two. Example: one with db_id "5"
	 * and null sn_id, merged with two having sn_id "x", ends with both. emails, employers,
	 * middle_name and picture_id are not merged.
	 */
	public static SocialNetworkData mergeTwo(SocialNetworkData one, SocialNetworkData two){
		one.db_id = one.db_id != null ? one.db_id : two.db_id;
		one.display_name = one.display_name != null ? one.display_name : two.display_name;
		one.first_name = one.first_name != null ? one.first_name : two.first_name;
		one.last_name = one.last_name != null ? one.last_name : two.last_name;
		one.phone_numbers = one.phone_numbers != null ? one.phone_numbers : two.phone_numbers;
		one.sn_id = one.sn_id != null ? one.sn_id : two.sn_id;
		one.profile_pic_name = one.profile_pic_name != null ? one.profile_pic_name : two.profile_pic_name;
		return one;
	}
	
	/**
	 * Overwrites even with null values and shares the lists. The social network id and picture
	 * name of snFriend are kept.
	 */
	public static void copyContactParams(SocialNetworkData snFriend, SocialNetworkData contact) {
		snFriend.db_id = contact.db_id;
		snFriend.display_name = contact.display_name;
		snFriend.first_name = contact.first_name;
		snFriend.last_name = contact.last_name;
		snFriend.phone_numbers = contact.phone_numbers;
		snFriend.emails = contact.emails;
		snFriend.employers = contact.employers;
	}
	
	/**
	 * All three names must match after trimming, ignoring case. A null name on either side throws
	 * NullPointerException.
	 */
	public boolean equalsTo(Contact contact) {
		int resultName = first_name.trim().toLowerCase().compareToIgnoreCase(contact.name.trim().toLowerCase());
		int resultLastName = last_name.trim().toLowerCase().compareToIgnoreCase(contact.surname.trim().toLowerCase());
		int resultMiddleName = middle_name.trim().toLowerCase().compareToIgnoreCase(contact.middlename.trim().toLowerCase());
		if (resultName == 0 && resultLastName == 0 && resultMiddleName == 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object clone() {
		return new SocialNetworkData(this);
	}

	public void setId(String contactId) {
		db_id = contactId;
	}

	public void setFirstName(String firstName) {
		first_name = firstName;
	}

	public void setLastName(String lastName) {
		last_name = lastName;
	}
	
	public void setMiddleName(String middleName) {
		middle_name = middleName;
	}

	public void setProfilePicName(String profilePicName) {
		profile_pic_name = profilePicName;
	}

	public String getProfilePicName() {
		return profile_pic_name;
	}

	public void setSocialNetworkId(String socialNetworkId) {
		sn_id = socialNetworkId;
	}

	/**
	 * Throws if phone_numbers is null, as it is after the name-only constructors.
	 */
	public void addPhoneNumber(String phoneNumber) {
		phone_numbers.add(phoneNumber);
	}

	public String getId() {
		return db_id;
	}

	public String getDisplayName() {
		return display_name;
	}

	public String getFirstName() {
		return first_name;
	}
	
	public String getMiddleName() {
		return middle_name;
	}

	public String getLastName() {
		return last_name;
	}

	public String getSocialNetworkId() {
		return sn_id;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phone_numbers;
	}
	
	public ArrayList<String> getEmployers() {
		return employers;
	}
	
	/**
	 * The list is created on first use, so getEmployers returns null until an employer is added.
	 */
	public void addEmployer(String employer) {
		if (employers == null) {
			employers = new ArrayList<String>();
		}
		employers.add(employer);
	}

	public int getPictureId() {
		return picture_id;
	}

	public void setPictureId(int pictureId) {
		picture_id = pictureId;
	}
	
	/**
	 * equals and hashCode read sn_id, so a record cleared here stops equaling its earlier copies
	 * and may change its hash. Take it out of hash-based collections first.
	 */
	public void removeMatching() {
		sn_id = null;
		profile_pic_name = null;
	}
	
	/**
	 * An entry whose picture id is R.drawable.show_all_icon sorts after every other entry. The
	 * rest are ordered by trimmed first name, ignoring case.
	 */
	@Override
	public int compareTo(SocialNetworkData another) {
		if (this.getPictureId() == R.drawable.show_all_icon) {
			return 1;
		} else if (another.getPictureId() == R.drawable.show_all_icon) {
			return -1;
		}
		return getFirstName().trim().compareToIgnoreCase(
				another.getFirstName().trim());
	}

	/**
	 * Names are ignored. Two records are equal when both db_id and sn_id match, with null matching
	 * only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SocialNetworkData) {
			SocialNetworkData temp = (SocialNetworkData) obj;
			
			return (equalsId(temp) && equalsSnId(temp));
		}
		return false;
	}

	/**
	 * Null-safe comparison: two nulls are equal, and one null is not.
	 */
	private boolean equalsId(SocialNetworkData temp) {
		if (temp.db_id != null && db_id != null) {
			return temp.db_id.equals(db_id);
		}
		if (temp.db_id == null && db_id == null) {
			return true;
		}
		return false;
	}
	
	private boolean equalsSnId(SocialNetworkData temp) {
		if (temp.sn_id != null && sn_id != null) {
			return temp.sn_id.equals(sn_id);
		}
		if (temp.sn_id == null && sn_id == null) {
			return true;
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(db_id);
		out.writeString(display_name);
		out.writeString(first_name);
		out.writeString(last_name);
		out.writeString(sn_id);
		out.writeString(profile_pic_name);
		serializeArray(phone_numbers, out);
		serializeArray(emails, out);
	}

	/**
	 * Android looks up this CREATOR field by name to rebuild records from a Parcel.
	 */
	public static final Parcelable.Creator<SocialNetworkData> CREATOR = new Parcelable.Creator<SocialNetworkData>() {
		public SocialNetworkData createFromParcel(Parcel in) {
			return new SocialNetworkData(in);
		}

		public SocialNetworkData[] newArray(int size) {
			return new SocialNetworkData[size];
		}
	};

	/**
	 * A null list is written as count 0, so it is read back as an empty list.
	 */
	private void serializeArray(ArrayList<String> array, Parcel out) {
		int size = array == null ? 0 : array.size();
		out.writeInt(size);
		if (size > 0) {
			for (String item : array) {
				out.writeString(item);
			}
		}
	}

	@Override
	public int hashCode() {
		if (db_id == null) {
			// Equal objects always share db_id and sn_id, so this stays consistent with equals.
			// sn_id is used only when there is no db_id.
			return sn_id == null ? 0 : sn_id.hashCode();
		}
		return db_id.hashCode();
	}
	
	/**
	 * Appends every item, keeping duplicates.
	 */
	public static void addAll(ArrayList<SocialNetworkData> target, ArrayList<SocialNetworkData> source) {
		for (SocialNetworkData item : source) {
			target.add(item);
		}
	}
	
	/**
	 * Each source item removes at most one target element, the first that is equal by db_id and
	 * sn_id.
	 */
	public static void removeAll(ArrayList<SocialNetworkData> target, ArrayList<SocialNetworkData> source) {
		for (SocialNetworkData item : source) {
			target.remove(item);
		}
	}

}
