/*
 * Facebook flavour of SocialNetworkData that adds a modified time and a profile album id to the
 * inherited ids and names. The public constructor sets the inherited id to a lookup id separately
 * from the social-network id. createSocialNetworkData builds the same object without the lookup
 * id, and createContactData uses only an id and a display name. clone copies the two extra fields,
 * removeMatching clears the album id, and getStringsWithDelim joins ids of entries that have no
 * album id.
 */
package com.obsaria.client.facetones.model;

import com.obsaria.client.facetones.SocialNetworkData;

import java.util.ArrayList;

public class FacebookContactData extends SocialNetworkData
{
    private String modified_time;

    private String profile_album_id;

    /**
     * getStringsWithDelim compares ind against INDEX_PROFILE_ALBUM_ID: it selects profile_album_id,
     * and any other value selects sn_id.
     */
    public static final int INDEX_FACEBOOK_ID = 1;

    public static final int INDEX_PROFILE_ALBUM_ID = 2;

    private static final String EMPTY_STRING = "";

    /**
     * Copy constructor used by clone; the superclass copy handles the inherited fields.
     */
    private FacebookContactData(FacebookContactData source)
    {
        super(source);
        this.modified_time = source.modified_time;
        this.profile_album_id = source.profile_album_id;
    }


    private FacebookContactData(String socialNetworkId, String firstName, String lastName, String middleName)
    {
    	super(socialNetworkId, firstName, lastName, middleName);
    }

    protected FacebookContactData(String id, String displayName)
    {
        super(id,displayName);
    }

    /**
     * Sets the inherited id to lookupId after the names and social-network id, so this object
     * carries both ids.
     */
    public FacebookContactData(String lookupId, String socialNetworkId, String firstName, String lastName, String middleName)
    {
    	this(socialNetworkId, firstName, lastName, middleName);
    	setId(lookupId);
    }

    public static FacebookContactData createSocialNetworkData(
    	String facebookId, 
        String firstName, 
        String lastName,
        String middleName)
        {
    	return new FacebookContactData(facebookId, firstName, lastName, middleName);
    }

    public static FacebookContactData createContactData(
    	String id, 
        String displayName)
    {
    	return new FacebookContactData(id, displayName);
    }


    /**
     * Only entries with a null or empty profile album id are written. The separator goes between
     * the written entries.
     */
    public static String getStringsWithDelim(ArrayList<FacebookContactData> list, int ind, String delim)
    {
        // The capacity is only a starting size; StringBuffer grows as needed.
        StringBuffer buf = new StringBuffer(list.size() * 2);
        FacebookContactData data;
        for(int i = 0; i < list.size(); i++)
        {
            data = list.get(i);
            // Example with ind 1 and delim ",": entries with album ids null, "p" and "" and sn ids
            // a, b, c give "a,c".
            if(data.getProfileAlbumId() == null || data.getProfileAlbumId().equals(""))
            {
                // The delimiter goes before every written entry but the first, so there is no
                // leading or trailing separator.
                if(buf.length() > 0)
                    buf.append(delim);
                buf.append(ind != INDEX_PROFILE_ALBUM_ID ? data.sn_id : data.profile_album_id);
            }
        }

        return buf.toString();
    }

    public void setModifiedTime(String time)
    {
        modified_time = time;
    }

    public String getModifiedTime()
    {
        return modified_time;
    }

    public void setProfileAlbumId(String albumId)
    {
        profile_album_id = albumId;
    }

    public String getProfileAlbumId()
    {
        return profile_album_id;
    }
    
    public void removeMatching() {
    	// Clears the album id as well, so getStringsWithDelim includes this entry again.
    	super.removeMatching();
    	this.profile_album_id = null;
    }
    /**
     * Returns a FacebookContactData, so callers that clone and cast to SocialNetworkData, as
     * Matcher.addToSuggestions does, keep the extra fields.
     */
    public Object clone()
    {
        FacebookContactData result = new FacebookContactData(this);
        result.modified_time = this.modified_time;
        result.profile_album_id = this.profile_album_id;
        return result;
    }
}
