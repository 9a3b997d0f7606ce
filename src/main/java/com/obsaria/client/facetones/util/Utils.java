/*
 * Static helpers for an app that matches phone contacts against social-network friends: merging
 * and removing list items, dumping both lists as comma-separated name files on external storage,
 * printing signing-certificate hashes, and splitting a URL query string into a sorted map. The
 * methods share no state and can be called in any order.
 */
package com.obsaria.client.facetones.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Base64;

import com.mivilor.shared.Log;
import com.obsaria.client.facetones.SocialNetworkData;
import com.obsaria.client.facetones.matcher.Contact;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class Utils {
	
	/**
	 * Keeps duplicates and order: every element of source is appended to the end of target.
	 */
	public static void addAll(ArrayList<SocialNetworkData> target, ArrayList<SocialNetworkData> source) {
		for (SocialNetworkData item : source) {
			target.add(item);
		}
	}
	
	/**
	 * Each element of source removes only the first equal element of target, so an item held twice
	 * in target and once in source leaves one copy.
	 */
	public static void removeAll(ArrayList<SocialNetworkData> target, ArrayList<SocialNetworkData> source) {
		for (SocialNetworkData item : source) {
			target.remove(item);
		}
	}
	
	public static void saveListsToSDCard(ArrayList<Contact> contactsList, ArrayList<SocialNetworkData> friendsList) {
		try {
			// Both files live in this folder and are rewritten from scratch on each call, because
			// FileWriter here truncates.
			File root = new File(Environment.getExternalStorageDirectory(), "facetonesDump");
			if (!root.exists()) {
				root.mkdirs();
			}
			// A null list skips only its own file, but an IOException while writing the first file
			// also stops the second one from being written.
			if (friendsList != null) {
				File csvFile = new File(root, "facebook.csv");
				FileWriter writer = new FileWriter(csvFile);
				for (SocialNetworkData contact : friendsList) {
					// Null name parts are written as the text null, e.g. Ann,null,Lee.
					writer.append(contact.getFirstName() + "," + contact.getMiddleName() + "," + contact.getLastName() + "\n");
				}
			
				writer.flush();
				writer.close();
				
			}
			if (contactsList != null) {
				File csvFile = new File(root, "contacts.csv");
				FileWriter writer = new FileWriter(csvFile);
				for (Contact contact : contactsList) {
					writer.append(contact.name + "," + contact.middlename + "," + contact.surname + "\n");
				}
			
				writer.flush();
				writer.close();
			}
		}
		catch(IOException e) {
			Log.log("DEBUG", e.getMessage());
		}
		
	}
	
	// Prints the Base64-encoded SHA hash of each signing certificate of the app.
	public static void outputSSOHashToLog(Context context) {
		PackageInfo info;
	    try {
	        info = context.getPackageManager().getPackageInfo(
	                "com.obsaria.client.facetones", 
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
	            System.out.println("HASH: " + hash);
	        }
	    } catch (PackageManager.NameNotFoundException e1) {
	    	
	    } catch (NoSuchAlgorithmException e) {
	    	
	    }
	}
	
	
	/**
	 * Pairs are split on & and then on =, and both halves are URL-decoded, so "b=x%20y&a=1&c"
	 * gives {a=1, b=x y, c=""} in key order.
	 */
	public static Map<String, String> parseQueryString(String qry) throws UnsupportedEncodingException {
        Map<String, String> map = new TreeMap<String, String>();
        try {
        // Empty pieces are skipped. A null qry, or a lone "=" pair, throws inside the try, so the
        // returned map holds only the pairs parsed before that point.
        StringTokenizer pairs=new StringTokenizer(qry, "&");
        
        while(pairs.hasMoreTokens()) {
                String pair=pairs.nextToken();
                StringTokenizer pairParts=new StringTokenizer(pair, "=");
                
                String key=URLDecoder.decode(pairParts.nextToken(), "UTF-8");
                // Only text up to a second = is kept: "k=v=w" maps k to v.
                String value=pairParts.hasMoreTokens() ? URLDecoder.decode(pairParts.nextToken(), "UTF-8") : "";
                
                // A repeated key keeps its last value.
                map.put(key, value);
        }                     
        } catch (Exception e){
            Log.log("REPORT","parseQueryString "+ e.getMessage());
        }

        return map;
    }
}
