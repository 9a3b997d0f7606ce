package com.obsaria.client.facetones.matcher;

import com.obsaria.client.facetones.SocialNetworkData;

import java.util.ArrayList;

public class Contact {
	public String name= "";
	public String surname= "";    
	public String middlename = "";
	public String nickname = "";
	public String website  = "";

	public Contact spouse = null;
    
    public ArrayList<String> phones;

    public ArrayList<String> emails;

    public String id = null; 
    // sn is true means that id is social network (facebook, twitter, etc) id
    // sn is false means that id is id of contact in database of local contacts
    public boolean sn = false;    
    public String	profilePic = null;

    public boolean	isAscii = false;
    /**
     * The soundex fields are a cache filled by ContactMatcher.calculateSoundex and are valid only
     * while calculated is true. Changing a name afterwards does not refresh them.
     */
    public boolean	calculated = false;
    public int	soundexName;
    public int	soundexLastName;
    public int	soundexMiddleName;
    
    /**
     * The middle name is always reset to empty here. Phones and emails are copied into fresh
     * lists, and id stays null when the friend has none.
     */
    public Contact(SocialNetworkData friend) {
    	name = friend.getFirstName();
    	surname = friend.getLastName();
   	
    	middlename = "";
    	nickname = "";
    	
    	phones = new ArrayList<String>();
    	if (friend.getId() != null) {
    		this.id = friend.getId();
    	}
    	if(friend.getPhoneNumbers() != null)
    	{
    		for(String phone:friend.getPhoneNumbers())
    			this.phones.add(phone);
    	}
    	this.emails = new ArrayList<String>();
    	if(friend.getEmails() != null)
    	{
    		for(String email:friend.getEmails())
    			this.emails.add(email);
    	}
    			
    }
    
    public Contact(String name, String surname, String middlename) {
    	this.name = name;
    	this.surname = surname;
    	this.middlename = middlename;
    }

    public Contact(String name, String surname, String middlename, String id, boolean sn, String profilePic) {
    	this.name = name;
    	this.surname = surname;
    	this.middlename = middlename;
    	this.id = id;
    	this.sn = sn;
    	this.profilePic = profilePic;
    }


    /**
     * Stores the caller's phone and email lists directly, so later changes to those lists show
     * through here.
     */
    public Contact(String name, String surname, ArrayList<String> phones, ArrayList<String> emails,String website,String employer)
    {
    	this.name = name;
    	this.surname = surname;
    	this.phones = phones;
    	this.emails = emails;
    	this.website = website;
    }
    
    public String getProfilePic() {
		return profilePic;
	}

	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Copies only id, names, sn and profilePic. Phones, emails and the soundex cache are not
	 * carried over, so a copy recomputes its soundex.
	 */
	protected Contact(Contact source) {
		this.id = source.id;
		this.name = source.name;
		this.surname = source.surname;
		this.middlename = source.middlename;
		this.sn = source.sn;
		this.profilePic = source.profilePic;
	}

	@Override
	public Object clone() {
		return new Contact(this);
	}
	
	/**
	 * Compares trimmed names case-insensitively and ignores ids.
	 */
	public boolean equalsTo(Contact contact) {
		return name.trim().toLowerCase().compareToIgnoreCase(contact.name.trim().toLowerCase()) == 0 &&
				this.surname.trim().toLowerCase().compareToIgnoreCase(contact.surname.trim().toLowerCase()) == 0 &&
				this.middlename.trim().toLowerCase().compareToIgnoreCase(contact.middlename.trim().toLowerCase()) == 0;		
	}
	
    @Override
    public boolean equals(Object in) {
    	if (!(in instanceof Contact)) return false;
    	Contact other = (Contact)in;
    	
    	// When both ids are non-empty, the ids alone decide. Otherwise all three names must match
    	// exactly, case included, and must be non-null.
    	if (other.id != null && this.id != null && this.id.length() > 0 && other.id.length() > 0) {
    		if (other.id.compareTo(this.id) != 0)
    			return false;
    		else
    			return true;
    	}
    	
    	return name.compareTo(other.name) == 0 &&
    	   this.surname.compareTo(other.surname) == 0 &&
    	   this.middlename.compareTo(other.middlename) == 0;
    }

    /**
     * equals may decide by ids alone or by names alone, so no id or name can be hashed; every
     * Contact gives the same hash.
     */
    @Override
    public int hashCode() {
    	return 0;
    }
}
