/*
 * Shows a sorted list of contacts, each row with first name, last name and a thumbnail, and lets a
 * text filter narrow the list. setData sorts the given list in place and keeps it as the
 * unfiltered source. SearchFilter builds a subset from that source and swaps it in as the
 * displayed list. getView reuses row views through a holder stored as the view tag, and
 * setUpFacebookView fills each row. Thumbnails come from a per-adapter map keyed by network id, or
 * are decoded from a cache directory through getFacebookBitmap and getBitmap. isEmpty reports the
 * last filter outcome, not the list size.
 */
package com.obsaria.client.facetones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.shared.Log;
import com.mivilor.shared.MivilorUtilities;
import com.obsaria.client.facetones.SocialNetworkProvider.SocialNetworkItemCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FacebookFriendsArrayAdapter extends ArrayAdapter<SocialNetworkData> implements
		Filterable {

	private Context _context;
	private ArrayList<SocialNetworkData> items;
	/**
	 * Static, so it is shared by all instances and reassigned by each constructor. The static
	 * getFacebookBitmap returns it as its fallback.
	 */
	private static Bitmap facebookProfileDefault;
	private Bitmap showAll;
	/**
	 * Thumbnails keyed by social network id, so a contact's image is decoded at most once per
	 * adapter unless decoding keeps returning null.
	 */
	private HashMap<String, Bitmap> bmpCache;
	private Filter filter;
	/**
	 * Set only by the filter: true when a non-empty constraint matched nothing.
	 */
	private boolean isEmpty;
    private LayoutInflater li;
	
	/**
	 * Full sorted list that filtering always starts from, while items may hold a filtered subset.
	 */
	private ArrayList<SocialNetworkData> staticItems;

	public FacebookFriendsArrayAdapter(Context context, int textViewResourceId,
			ArrayList<SocialNetworkData> objects) {
		super(context, textViewResourceId, objects);

		isEmpty = false;
	        			
		_context = context;
		bmpCache = new HashMap<String, Bitmap>();
		facebookProfileDefault = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.profile_default)).getBitmap();

		showAll = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.show_all_icon)).getBitmap();
        		        
        setData(objects);

		isEmpty = false;
        li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	        
	}
	
	/**
	 * Sorts the caller's list in place, with null entries last; for example [null, b, a] becomes
	 * [a, b, null]. A null argument keeps the current lists. Both fields then point at the same
	 * list, so any filtered subset is replaced.
	 */
	public void setData(ArrayList<SocialNetworkData> objects) {
		
        if (objects != null) {
            this.items = objects;
            Collections.sort( items, new Comparator<SocialNetworkData>() {
                @Override
                public int compare(SocialNetworkData f1, SocialNetworkData f2) {                     
                	if (f1 == null)
                		return 1;
                	else if (f2 == null)
                		return -1;
                	else
                		return f1.compareTo(f2);
                }    
            });
            staticItems = items;
        }
         
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	  
        View v = convertView;
        SocialNetworkItemCache cache = null;
 
        // The holder is stored as the tag, so recycled views skip the findViewById lookups.
        if (v == null) {
            v = li.inflate(R.layout.facebook_matching_item, parent, false);    
            cache = new SocialNetworkItemCache();
            cache.facebookImgView = (ImageView) v.findViewById(R.id.facebook_friend_img);
            cache.firstNameView = (TextView)v.findViewById(R.id.first_name);
            cache.lastNameView = (TextView)v.findViewById(R.id.last_name);
            v.setTag(cache);           
        } else {
            cache = (SocialNetworkItemCache) v.getTag();
        }     
		
		// A position past the current list is logged, and the view is returned as it was.
		if (getCount() <= position)
		{
			Log.log("ERROR", "^^^^ FacebookFriendsAdapter.getView wrong position "+position+" cnt "+getCount()+ " instance " + this.toString());
		} else {

			// Binding failures are logged and reported so that they don't escape getView.
			try {
	            SocialNetworkData contact = items.get(position);
	            setUpFacebookView(getContext(), v, bmpCache, facebookProfileDefault, cache, contact);
				
			} catch (Exception e) {
				Log.log("REPORT", getClass().getName()+".getView() "+e.getMessage());
				Log.softCrash();
			}
		}

        return v;
	}

	@Override
	public int getCount() {
		// Reads items, the possibly filtered list, rather than the ArrayAdapter's own storage, so
		// the row count follows the filter.
		return items.size();
	}


	@Override
	public SocialNetworkData getItem(int position) {
	    return (items != null && items.size() >= position) ?
	        items.get(position) : null;
	}


	@Override
	public int getPosition(SocialNetworkData recent) {
	    return (items == null) ? 0 :
	        items.indexOf(recent);
	}


	@Override
	public long getItemId(int position) {
	    return (items == null || items.size() == 0 || items.size() < position || items.get(position).getSocialNetworkId() == null)?
	        0 : items.get(position).getSocialNetworkId().hashCode();
	}

	@Override
	public boolean isEnabled(int position) {
	    return true;              
	}
	
	@Override
	public boolean isEmpty() {	
		return isEmpty;
	}
	
	/**
	 * A null name leaves the TextView's current text in place.
	 */
	private void setUpFacebookView(Context context, View v, HashMap<String, Bitmap> bmpCache, Bitmap defaultImg, SocialNetworkItemCache cache, SocialNetworkData contact) {  
		 
		 Bitmap facebookImg = null;
		 String first_name = contact.getFirstName();
		 if (first_name != null) {
			 cache.firstNameView.setText(first_name); 
		 }
		 String last_name = contact.getLastName();
		 if (last_name != null) {
			 cache.lastNameView.setText(last_name); 
		 }
		 String facebookId = contact.getSocialNetworkId();
		 // Target edge in pixels, used both as the decode size and as the crop bound.
		 int px = 180;
		 
		 if (facebookId != null) {
			 String key = facebookId;
			 // Decoding runs only on a cache miss and only when a picture name is known. A null
			 // result is not cached, so decoding is tried again on the next bind.
			 if (bmpCache.containsKey(key)) {
				 facebookImg = bmpCache.get(key);
			 }
			 else if (contact.getProfilePicName() != null){
				 facebookImg = getFacebookBitmap(contact, px, px);
				 if (facebookImg != null) {
					 bmpCache.put(key, facebookImg);
				 }
			 }
		 }
		 
		 if (facebookImg == null) {
			
			 // The "show all" row is recognized by its first name, and it gets its own icon
			 // instead of the default.
			 if (_context.getString(R.string.show_all).equals(first_name))
				 facebookImg = showAll;
			 else
				 facebookImg = defaultImg;
			 
		 } else {
			 
			 if (facebookImg.getHeight() < px)
				 cache.facebookImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			 
			 // Keeps the top-left region, at most px by px. For example, a 250x120 image becomes
			 // 180x120, and a 100x100 image is kept whole.
			 facebookImg = Bitmap.createBitmap(facebookImg, 0, 0, facebookImg.getWidth() > px ? px : facebookImg.getWidth(), facebookImg.getHeight() > px ? px : facebookImg.getHeight());
		 
		 }

		 cache.facebookImgView.setImageBitmap(facebookImg);
	}

		
	/**
	 * Looks in the cache directory plus the network id, first under the contact's stored picture
	 * name. If that fails, it asks SocialNetworkProvider for a file name, saves it on the contact
	 * and decodes again. If there is no name or no image, it returns the shared default bitmap.
	 */
	public static Bitmap getFacebookBitmap(SocialNetworkData contact, int height, int width) {

		String facebookFilePath = SocialNetworkProvider.getCollectionCacheVideoDir() + contact.getSocialNetworkId();
		Bitmap bmp = getBitmap(facebookFilePath, contact.getProfilePicName(), height, width);
		
		if (bmp == null) {
			
			String fileName = SocialNetworkProvider.getProfilePicture(facebookFilePath);
			if (fileName != null) {
				contact.setProfilePicName(fileName);
				bmp = getBitmap(facebookFilePath, fileName, height, width);
			} else
				return facebookProfileDefault;
		}
		
		return bmp == null ? facebookProfileDefault : bmp;
	}
	
	/**
	 * Tries File(path, name) first, then the path joined by a separator. Any exception is logged
	 * and yields null.
	 */
	public static Bitmap getBitmap(String path, String profilePicName, int height, int width) {
		Bitmap bitmap;

		try {
			bitmap = MivilorUtilities.decodeBitmapFromFileForThumbnail(new File(path, profilePicName), height, width);
			if (bitmap == null) {
				bitmap = MivilorUtilities.decodeBitmapFromFileForThumbnail(new File(path + File.separatorChar + profilePicName), height, width);				
			}
		} catch (Exception e) {
			bitmap = null;
			Log.log("REPORT", "FacebookFriendsArrayAdapter.getView() "+e.getMessage());
		}

		return bitmap;
		
	}

	/**
	 * Creates one SearchFilter lazily and reuses it.
	 */
	public Filter getFilter() {
		
		if (filter == null)
			filter = new SearchFilter();
		
		return filter;
	}
	 
    private class SearchFilter extends Filter {

    	private Object lock = new Object();
    	
		/**
		 * Returns false if either string is null. Two empty strings give true, and one empty
		 * string gives false. Otherwise it checks a trimmed, lowercase prefix: ("John Smith", "jo
		 * ") gives true.
		 */
		private boolean stringCompare(String str1, String str2) {
    		
    		boolean res = false;
    		
    		if (str1 == null || str2 == null)
    			return res;
    		
    		if (str1.length() == 0 && str2.length() == 0)
    			res = true;
    		else if (str1.length() == 0 || str2.length() == 0)
    			res = false;
    		else
    			res = str1.trim().toLowerCase().startsWith(str2.trim().toLowerCase());
    		
    		return res;
    	}
        
        
        /**
         * Matches on both "first last" and "last first", so "smith j" finds John Smith. The "show
         * all" row is kept on every non-empty search.
         */
        protected FilterResults performFiltering(CharSequence constraint) {
        	
        	isEmpty = false;
        	
            FilterResults results = new FilterResults();
            
            if (constraint != null && constraint.length() != 0) {
            	
            	String text = constraint.toString();            	

                ArrayList<SocialNetworkData> newItems = new ArrayList<SocialNetworkData>();
                SocialNetworkData item;
                
                for (int i = 0; i <= staticItems.size()-1; i++) {
                	 
                	item = staticItems.get(i);
                	if (item == null)
                		continue;
                	String nameLN = item.getFirstName() + " " + item.getLastName();
                	String ln_n = item.getLastName() + " " + item.getFirstName();
                	
                	if (stringCompare(nameLN, text) || stringCompare(ln_n, text) || _context.getString(R.string.show_all).equals(item.getFirstName()))
                		newItems.add(item);
                	
                }

                results.values = newItems;
                results.count = newItems.size();
                
                if (results.count > 0)
                	isEmpty = false;
                else
                	isEmpty = true;
                
            }else {
                // An empty or null constraint restores the full list.
                synchronized(lock) {
                    results.values = staticItems;
                    results.count = staticItems.size();
                }
            }
            return results;
        }

        /**
         * Swaps in the filtered list. A zero count invalidates the data set instead of just
         * notifying a change.
         */
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results != null){
            	items = (ArrayList<SocialNetworkData>)results.values;
            	if (results.count > 0) {
                	notifyDataSetChanged();
                }else {
                	notifyDataSetInvalidated();
                }

            }
        }
    }


}
