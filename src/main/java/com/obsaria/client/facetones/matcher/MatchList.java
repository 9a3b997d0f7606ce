/*
 * Collects Match objects in insertion order, wrapping each friend, contact and score passed to
 * add. equals compares two lists position by position, and exists asks each match's friend
 * equalsTo against a Contact.
 */
package com.obsaria.client.facetones.matcher;

import com.obsaria.client.facetones.SocialNetworkData;

import java.util.ArrayList;

public class MatchList 
{
	ArrayList<Match> matches = null;
	public MatchList()
	{
		matches = new ArrayList<Match>();
	}
	
	public void add(SocialNetworkData friend,Contact contact, int score)
	{
		Match match = new Match(friend,contact,score);
		   
		if (matches == null)
			matches = new ArrayList<Match>();

		matches.add(match);
	}
	
	
	public int size() {
		return matches.size();
	}
	
	@Override
	public boolean equals(Object in) {
		if(!(in instanceof MatchList))
			return false;
		
		MatchList otherList = (MatchList)in;
		if(this.matches.size() != otherList.matches.size())
			return false;
		
		for(int i = 0;i < matches.size();i++)
		{
			if(!matches.get(i).equals(otherList.matches.get(i)))
				return false;
		}
		
		return true;
	}
	
	public boolean exists(Contact contact)
	{
		for(Match match:matches)
		{
			if(match.friend.equalsTo(contact))
				return true;
		}
		
		return false;
	}

	/**
	 * Returns the internal list itself, so changes made through it show in this MatchList.
	 */
	public ArrayList<Match> getMatches() {
		return matches;
	}
}
