/*
 * Pairs a social-network friend with a local Contact and their match score, and sorts the two
 * objects' ids into sn_id and db_id.
 */
package com.obsaria.client.facetones.matcher;

import com.obsaria.client.facetones.SocialNetworkData;

public class Match 
{
	public Contact contact;
	public int score;
	
	public SocialNetworkData	friend;

	public String	sn_id;
	public String	db_id;
	
	/**
	 * A null argument leaves every field null and score 0. The friend's id is sorted last, so it
	 * overwrites a slot the contact's id filled.
	 */
	Match(SocialNetworkData friend, Contact contact, int score) {
		if (contact == null || friend == null) {
			return;
		}
		
		this.friend = friend;
		this.contact = contact;
		this.score = score;
		
		if (this.contact.getId() != null && this.contact.getId().length() > 0) {
			if (this.contact.sn) {
				this.sn_id = this.contact.getId();
			} else {
				this.db_id = this.contact.getId();
			}
		}
		if (this.friend.getId() != null && this.friend.getId().length() > 0) {
			if (this.friend.getSocialNetworkId() != null && this.friend.getSocialNetworkId().length() != 0) {
				this.db_id = this.friend.getId();
			} else {
				this.sn_id = this.friend.getId();
			}
		}
	}
	
	/**
	 * Only score and friend decide equality; the contact is ignored.
	 */
	@Override
	public boolean equals(Object in) {
		if(!(in instanceof Match))
			return false;

		Match other = (Match)in;
		
		if(other.score != this.score)
			return false;
		
		if(!this.friend.equals(other.friend))
			return false;
			
		return true;
	}
}
