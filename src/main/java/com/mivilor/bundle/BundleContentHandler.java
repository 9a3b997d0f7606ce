/*
 * Installs a bundle's packaged content into external storage and registers the bundle.
 * copyAssetsToSD lists the files under an asset folder and merges the packaged collection file
 * with any stored copy by clip ID. It then rewrites the stored file and copies every listed asset
 * except the videos of entries kept unchanged. startBundleLogic parses the packaged collection
 * once into a cached clip order, and inserts a provider row for the bundle when that order is
 * non-empty. All state is static, so init must run first to set the shared context, the preference
 * wrapper and the market search strings.
 */
package com.mivilor.bundle;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads the content of a bundle package, copies its clips to external storage,
 * updates the Mivilor collection file and registers the bundle with the bundle info provider.
 */
public class BundleContentHandler {

	/**
	 * Field separator in collection lines. Each written field is followed by it, so splitting with
	 * a -1 limit leaves a trailing element that is empty or holds the marker.
	 */
	private static final String	COLLECTION_DELIM				= "\0";
	/**
	 * Ringtone marker: when it is an entry's last element, writeToCollectionFile treats that entry
	 * as carrying the ringtone.
	 */
	private static final String	COLLECTION_RINGTONE				= "*";
	private static final String NEW_LINE						= "\n";
	/**
	 * Preference keys for the two persisted flags below; unset keys read as false.
	 */
	private static final String	PREF_COPIED_FILES_TO_SD_SUCCESSFULLY	= "copied_files_success";
	private static final String	PREF_INTRO_MSG_SENT 			= "intro_msg_snt";

	public static final String BUNDLE_COPYRIGHT = "bundle_copyright";
	public static final String BUNDLE_CODE = "bundle_code";
	public static final String BUNDLE_PACKAGE_NAME = "bundle_package_name";

	/**
	 * These relative paths are used both inside the assets and under the external storage root, so
	 * the packaged collection and the stored one share the layout mivilor/cache/collection.dat.
	 */
	private static final String	collectionDatDir				= "mivilor/cache/";
	private static final String	collectionDatPath				= collectionDatDir + "collection.dat";
	private static final String	collectionDir					= "mivilor/";
	private static final String	COLLECTION_FILE_NAME			= "collection.dat";

	
	/**
	 * Name of an optional string resource whose value is appended to the details search string in
	 * setMarketConfiguration.
	 */
	private static final String VMC_PKG_PARAM_NAME = "mivilor_package_name";

	/**
	 * Used when no string resource named mivilor_package_name exists.
	 */
	private static final String VMC_PKG_DEFAULT = "com.obsaria.client";
	
	/**
	 * Shared context set by init and replaced by addBundledClipsToDB. The asset, resource and
	 * package manager calls all go through it, so it must be set before them.
	 */
	static Context _context = null;
	/**
	 * Null until init runs; only haveClipsBeenCopiedSuccessfully checks for that.
	 */
	private static BundleSharedPrefs	_prefs;

	public static final String	AUTHORITY	= "com.mivilor.bundleInfoProvider";
	/**
	 * Rows of the bundle provider, queried and inserted by addBundledClipsToDB using the three
	 * column names above.
	 */
	public static final Uri		CONTENT_URI	= Uri.parse("content://" + AUTHORITY + "/bundles");
	
	private static final String	ANDROID_MARKET_URL_PREFIX					= "market";
	private static final String	ANDROID_MARKET_BUNDLE_SEARCH_STRING			= "://search?q=\"vringo\"";
	
	/**
	 * Stays null until setMarketConfiguration finds a scheme that resolves; while null,
	 * getMarketBundleUriReference returns null.
	 */
	private static String marketBundleSearchString;
	
	private static final String	ANDROID_MARKET_VMC_SEARCH_STRING			= "://details?id=";

	private static final String VODAFONE_MARKET_URL_PREFIX = "vfstore";
	private static final String VODAFONE_MARKET_BUNDLE_SEARCH_STRING = ":search/keywords=\"vringobundle\"";
	private static final String VODAFONE_MARKET_VMC_SEARCH_STRING = ":search/keywords=\"vringovmc\"";
	/**
	 * Set together with marketBundleSearchString. While it is null, setMarketConfiguration
	 * searches again on a later init.
	 */
	private static String marketVMCSearchString;
	
	/**
	 * Set true when either of the two tried schemes resolves, not only the second one.
	 */
	private static boolean hasAndroidMarket;

	/**
	 * Order matters: setMarketConfiguration reads _context to reach the package manager and
	 * resources.
	 */
	public static void init(Context ctx) {
		_context = ctx;
		_prefs = BundleSharedPrefs.init(ctx);
		setMarketConfiguration();
	}

	public static BundleSharedPrefs getPrefs() {
		return _prefs;
	}

	boolean	installMivilor = false;

	/**
	 * Cache filled by startBundleLogic from the packaged collection. An empty array means it
	 * hasn't been parsed yet or parsing failed, so the next call tries again.
	 */
	private static String[]	clipOrder	= new String[0];
	/**
	 * Field indexes written for each collection entry; writeToCollectionFile ignores any index
	 * past an entry's end.
	 */
	private final static int IND_ARRAY[] = {0,1,2,3,4,5,6};
	/**
	 * Entry field positions: index 0 is the clip ID, and index 2 is the clip URI whose file name
	 * is used to build the stored video name.
	 */
	private static final int INDEX_COLLECTION_CLIP_ID = 0;
	private static final int INDEX_COLLECTION_CLIP = 2;
	
	public static void clipCopySuccess() {
		_prefs.putBoolean(PREF_COPIED_FILES_TO_SD_SUCCESSFULLY, true);
	}
	
	public static boolean haveClipsBeenCopiedSuccessfully(){
		// Returns false when init hasn't run, as well as when the flag was never stored.
		return _prefs != null && _prefs.getBoolean(PREF_COPIED_FILES_TO_SD_SUCCESSFULLY);
	}

	public static void introMessageWasSent() {
		_prefs.putBoolean(PREF_INTRO_MSG_SENT, true);
	}
	
	public static boolean hasIntroMessageBeenSent() {
		return _prefs.getBoolean(PREF_INTRO_MSG_SENT);
	}
	


    private static void setMarketConfiguration() {
		// The search runs only while no market string is set, so a successful configuration is
		// kept for the process and repeated init calls skip it.
		if(marketVMCSearchString == null){
			PackageManager packageManager = _context.getPackageManager();

	        String mivilorMainPkg = getStringResource(VMC_PKG_PARAM_NAME, VMC_PKG_DEFAULT);
	        
	        String markets[] = {VODAFONE_MARKET_URL_PREFIX, ANDROID_MARKET_URL_PREFIX};
	        String marketsBundleSearchString[] = {VODAFONE_MARKET_BUNDLE_SEARCH_STRING, ANDROID_MARKET_BUNDLE_SEARCH_STRING};
	        String marketsVmcSearchString[] = {VODAFONE_MARKET_VMC_SEARCH_STRING, ANDROID_MARKET_VMC_SEARCH_STRING + mivilorMainPkg};
	        
	        // Tries the two schemes in order and stops at the first whose VIEW intent for
	        // <scheme>://search? resolves to a default activity. For example, if only the second
	        // resolves, both strings start with market.
	        for(int i = 0; i<2; i++){
	        	Intent marketIntent = new Intent("android.intent.action.VIEW",Uri.parse(markets[i] + "://search?"));
	        	ResolveInfo marketInfo = packageManager.resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
	        	if(marketInfo != null){
	        		hasAndroidMarket = true;
	        		marketBundleSearchString = markets[i] + marketsBundleSearchString[i];
	        		marketVMCSearchString = markets[i] + marketsVmcSearchString[i];
	        		
	        		return;
	        	}
	        }
		}
    }
    
    private static String getStringResource(String name, String defaultStr){
    	// getIdentifier returns 0 when the resource is missing, which selects defaultStr.
    	int resId = _context.getResources().getIdentifier("@string/" + name, null, _context.getPackageName());
    	return resId > 0 ? _context.getString(resId) : defaultStr;
    }

	public static boolean hasAndroidMarket(){
		return hasAndroidMarket;
	}
	
	public static Uri getMarketBundleUriReference(){
		return marketBundleSearchString == null ? null : Uri.parse(marketBundleSearchString);
	}
	
	public static Uri getMarketVmcUriReference(){
		return marketVMCSearchString == null ? null : Uri.parse(marketVMCSearchString);
	}
	
	public static boolean copyAssetsToSD(boolean beenCopiedSuccessfully, String folderName) {
		AssetManager amgr = _context.getResources().getAssets();
		List<String> assetList = null;

		// Get all assets.
		try {
			// Listing starts at the asset root with folderName as the top folder, so the returned
			// paths look like folderName/sub/file.
			assetList = listAssets(amgr, "", folderName);
		} catch (IOException e) {
		}

		return updateMivilorCollection(amgr, beenCopiedSuccessfully, assetList);
	}
	
	private static boolean updateMivilorCollection(AssetManager amgr, boolean beenCopiedSuccessfully,
			List<String> assetList) {
		// Both reads return null when their file is missing: the first reads the copy in external
		// storage, the second the one packaged in the assets.
		ArrayList<String[]> collectionClips = extractCollectionFile(false, Environment
				.getExternalStorageDirectory() + "/" + collectionDatPath);

		ArrayList<String[]> assetsClips = extractCollectionFile(true, collectionDatPath);

		ArrayList<String[]> assetsClipsFinal = new ArrayList<String[]>();

		// Merge by clip ID. A packaged entry whose stored counterpart has the same clip field is
		// not written again, because the stored entry is kept, and its video file is taken off the
		// copy list.
		if (collectionClips != null && assetsClips != null) {
			for (String[] assetData : assetsClips) {
				String[] currCollectionClipData = getClipDataById(assetData[INDEX_COLLECTION_CLIP_ID], collectionClips); 
				if(currCollectionClipData != null) {
					//Collection already contains a clip with the same ID
					if(assetData[INDEX_COLLECTION_CLIP].equals(currCollectionClipData[INDEX_COLLECTION_CLIP])) {
						//The same clip: keep the existing entry and skip copying its file to SD
						String baseFileName = getBaseFileName(assetData[INDEX_COLLECTION_CLIP]);
						// Derives the stored video name. For example, a clip field ending in
						// song.mp4 with ID 12 gives /song-12-video.mp4, the same name
						// extractClipOrderDisplay builds when field 5 is empty. The substring
						// expects the name to end with .mp4.
						String sdFileName = "/" + baseFileName.substring(0, baseFileName.length() - ".mp4".length()) + "-" + assetData[INDEX_COLLECTION_CLIP_ID] + "-video" + ".mp4"; 
						assetList = removeAssetFiles(assetList, sdFileName);
					} else {
						//Different clip, but share the ID.
						//Remove the clip from the collection and override them with the asset version.
						collectionClips.remove(currCollectionClipData);
						// Dropping the stored entry leaves only the packaged version of that ID in
						// the rewritten file; its video stays on the copy list and overwrites the
						// stored one.
						assetsClipsFinal.add(assetData);
					}
				} else {
					assetsClipsFinal.add(assetData);
				}
			}
		} else {
			// When either file is missing, no merge happens. Every packaged entry is written, and
			// any stored entries are written unchanged before them.
			assetsClipsFinal = assetsClips;
		}

		// Both steps run even if the first fails; the result is true only when both succeed.
		boolean updateCollectionSuccess = updateCollectionFile(collectionClips, assetsClipsFinal);
		boolean copySuccess = copyAssetsFilesToSD(amgr, assetList);
		
		return updateCollectionSuccess && copySuccess;
	}

	/**
	 * A failed copy doesn't stop the remaining ones but makes the result false. The .nomedia file
	 * in mivilor/ tells the media scanner to skip the folder. Failing to create it is ignored and
	 * doesn't affect the result.
	 */
	private static boolean copyAssetsFilesToSD(AssetManager amgr, List<String> assetList) {
		boolean success = true;
		
		for (String next : assetList) {
			try {
				copy(amgr, next);
			} catch (Exception e) {
				success = false;
			}
		}

		// Add .nomedia file.
		try {
			// The builder joins the external storage path and mivilor/ with .nomedia;
			// createNewFile leaves an existing file as it is.
			File file = new File(new Uri.Builder().path(Environment.getExternalStorageDirectory() + "/" + collectionDir)
					.appendPath(".nomedia").build().getPath());
			file.createNewFile();
		} catch (IOException e) {
		}
		
		return success;
	}

	/**
	 * Returns the asset paths that don't end with the given suffix.
	 */
	private static List<String> removeAssetFiles(List<String> assetList, String assetData) {
		List<String> removed = new ArrayList<String>();
		for (String nextAssetFile : assetList) {
			// This is a suffix match, so any asset path ending in the given name is dropped,
			// whatever folder it sits in.
			if (!nextAssetFile.endsWith(assetData)) {
				removed.add(nextAssetFile);
			}
		}
		return removed;
	}

	
	private static boolean updateCollectionFile(ArrayList<String[]> collectionClips,
			ArrayList<String[]> assetsClips) {
		boolean success = true;
		FileOutputStream out = null;
		OutputStreamWriter outWriter = null;
		
		try {
			// If the folders can't be created, file creation or opening below throws, and the
			// catch makes the result false.
			File mivilorCollectionDir = new File(Environment.getExternalStorageDirectory(), collectionDatDir);
			if (!mivilorCollectionDir.exists()) {
				mivilorCollectionDir.mkdirs();
			}

			File file = new File(mivilorCollectionDir.getPath() + "/" + COLLECTION_FILE_NAME);
			file.createNewFile();

			// Opening without append truncates the file, so it is fully rewritten from the two
			// lists.
			out = new FileOutputStream(file, false);
			outWriter = new OutputStreamWriter(out);
						
			// Stored entries go first and keep their ringtone marker. Packaged entries may write
			// theirs only when no stored entry had one, so at most one of the two sources supplies
			// the marker.
			boolean wasRingtoneSet = writeToCollectionFile(outWriter, collectionClips, true, IND_ARRAY);
			writeToCollectionFile(outWriter, assetsClips, !wasRingtoneSet, IND_ARRAY);
			
			outWriter.flush();
		} catch (Exception e) {
			success = false;
		} finally {
			if (outWriter != null) {
				try {
					outWriter.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		
		return success;
	}

	
	private static boolean writeToCollectionFile(OutputStreamWriter outWriter, ArrayList<String[]> dataList, 
			boolean setNewRingtone, int... inds) throws IOException {
		
		boolean ringtoneSet = false;
		// A null list, as from a missing file, writes nothing and reports no ringtone.
		if(dataList == null) {
			return ringtoneSet; 
		}
		
		for(String[] data : dataList) {
			// The flag becomes true at the first entry whose last element is the marker and stays
			// true for the rest of the list.
			if ( !ringtoneSet ) {
				ringtoneSet = COLLECTION_RINGTONE.equals(data[data.length - 1]);
			}
			
			for(int ind : inds) {
				// The last element is the marker slot. It is written, without a delimiter, only
				// when it holds the marker and setNewRingtone is true.
				if ( ind == data.length - 1 ) {	
					if(data[ind].equals(COLLECTION_RINGTONE) && setNewRingtone) {
						outWriter.write(data[ind]);
					}
				} else if(ind < data.length) {
					// Fields 0 to 4 are always written; later fields are dropped once a marker has
					// been seen, unless setNewRingtone is true. For example, with setNewRingtone
					// false, [12, a, u, b, c, d, *] is written as 12, a, u, b and c, each followed
					// by NUL, then a newline.
					if ((ind < 5) || !ringtoneSet || setNewRingtone) {
						outWriter.write(data[ind] + COLLECTION_DELIM);
					} 
				}
			}
			
			outWriter.write(NEW_LINE);
		}
		
		// Returns whether any entry had the marker, whether or not the marker was written.
		return ringtoneSet;
	}
	
	private static String[] getClipDataById(String clipId, ArrayList<String[]> collectionData) {
		for(String[] clipData : collectionData) {
			// The returned array is the list element itself, which lets the caller remove that
			// exact element.
			if(clipData[INDEX_COLLECTION_CLIP_ID].equals(clipId)) {
				return clipData;
			}
		}
		return null;
	}

	private static List<String> listAssets(AssetManager amgr, String dirFromPath, String folderName) throws IOException {
		// Recursively collects the asset file paths
		List<String> assetSubList = new ArrayList<String>();
		// The first call has an empty dirFromPath, so this lists folderName itself.
		String[] assets = amgr.list(buildUri(dirFromPath, folderName));
		for (String assetFile : assets) {
			String origAssetPath = buildUri(dirFromPath, folderName);
			try {
				// Throws if the entry is not a plain file
				amgr.openFd(buildUri(dirFromPath, folderName, assetFile)).close();
				assetSubList.add(origAssetPath + "/" + assetFile);
			} catch (Exception e) {
				// Don't descend into collection.dat
				if(!COLLECTION_FILE_NAME.equals(assetFile)) {
					// The entry is treated as a folder and listed with its name appended to the
					// current path.
					assetSubList.addAll(listAssets(amgr, origAssetPath, assetFile));
				}
			}
		}
		return assetSubList;
	}

	/**
	 * Create file path from an array of path elements.
	 * 
	 * @param pathEls
	 *            Elements to create from
	 * @return String representing a file path
	 */
	private static String buildUri(String... pathEls) {
		// Null and empty elements are skipped, so at least one element must be non-empty. For
		// example, ("", "mivilor", "a.mp4") gives "mivilor/a.mp4".
		Uri.Builder ub = null;
		for (int i = 0; i < pathEls.length; i++) {
			if (pathEls[i] != null && pathEls[i].length() > 0) {
				if (ub == null) {
					// First path
					ub = new Uri.Builder();
					ub.path(pathEls[i]);
				} else {
					ub.appendPath(pathEls[i]);
				}
			}
		}
		return ub.build().getPath();
	}

	/**
	 * The destination mirrors the asset path under external storage and overwrites any existing
	 * file. For example, asset "mivilor/clips/a.mp4" goes to <external>/mivilor/clips/a.mp4.
	 */
	private static void copy(AssetManager amgr, String source) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			String baseDir = Environment.getExternalStorageDirectory().getPath();
			in = amgr.open(source);
			// The asset path is reused as a path relative to the external storage root.
			File file = new File(baseDir, source);
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}

			out = new FileOutputStream(file, false);
			// Copies in 4096-byte chunks until read returns -1; each write uses only the n bytes
			// just read.
			byte[] buffer = new byte[4096];
			for (;;) {
				int n = in.read(buffer);
				if (n == -1) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}
	
	private static String getBaseFileName(String urlString) {
		String baseFileName = null;
		try {
			URI uri = new URI(urlString);
			// Keeps the text after the last slash of the URI path, for example song.mp4; a parse
			// failure returns null.
			baseFileName = uri.getPath().replaceAll(".*/", "");
		} catch (URISyntaxException e) {
		}
		return baseFileName;
	}
	
	/**
	 * Reads the collection file into its delimited parts, one array per line.
	 * Returns null if the file doesn't exist.
	 */
	private static ArrayList<String[]> extractCollectionFile(boolean isAssets, String collectionPath) {
		BufferedReader br = null;
		Pattern re = Pattern.compile(COLLECTION_DELIM);
		ArrayList<String[]> partList = new ArrayList<String[]>();
		try {
			InputStream is = null;
			if (isAssets) {
				is = _context.getResources().getAssets().open(collectionPath);
			} else {
				is = new FileInputStream(collectionPath);
			}

			br = new BufferedReader(new InputStreamReader(is), 1024);

			String line;
			while ((line = br.readLine()) != null) {
				// The -1 limit keeps trailing empty fields, so each array has one element per
				// delimiter plus one.
				String[] parts = re.split(line, -1);
				partList.add(parts);
			}
		} catch (FileNotFoundException e) {
			partList = null;
		} catch (Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		return partList;
	}
	
	/**
	 * Parses a collection stream into display names and a ringtone flag, returned as a String
	 * array and a Boolean. Any line with fewer than 6 fields aborts with IOException. The stream
	 * is reset at the end, so it must support mark and reset.
	 */
	public static Object[] extractClipOrderDisplay(InputStream inputStream) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream), 1024);
		Pattern re = Pattern.compile(COLLECTION_DELIM);

		boolean ringtoneSet = false;
		ArrayList<String> clipOrderList = new ArrayList<String>();

		String line;
		while ((line = br.readLine()) != null) {
			String[] parts = re.split(line, -1);

			if (parts.length < 6) {
				throw new IOException("Invalid data in collection file.");
			}

			// More than 6 fields on any line marks the whole collection as having a ringtone.
			if (parts.length > 6) {
				ringtoneSet = true;
			}

			// The first dot of the file name becomes -<ID><field 5>-video. For example, song.mp4
			// with ID 12 and an empty field 5 gives song-12-video.mp4.
			String baseFilename = new URI(parts[2]).getPath().replaceAll(".*/", "");
			String s = baseFilename.replaceFirst("[.]",
					new StringBuilder().append("-").append(parts[0]).append((parts[5] == null) ? "" : parts[5]).append("-")
							.append("video").append(".").toString());

			clipOrderList.add(s);

		}
		inputStream.reset();
		return new Object[] { clipOrderList.toArray(clipOrder), new Boolean(ringtoneSet) };
	}

	public static String[] startBundleLogic(Context context, final String bundleCode, final String bundleCopyright,
			final String packageName) {
		// Parses only while the cache is empty. It reads assets through _context, so init or an
		// earlier addBundledClipsToDB must have set it. Any failure leaves the cache empty and
		// skips registration.
		if (clipOrder.length == 0) {
			try {
				clipOrder = (String[]) extractClipOrderDisplay(_context.getResources().getAssets().open(
						collectionDatPath))[0];
			} catch (Exception e) {
			}
		}

		if (clipOrder.length > 0) {
			addBundledClipsToDB(context, bundleCode, bundleCopyright, packageName);
		}
		return clipOrder;

	}

	public static void addBundledClipsToDB(Context context, final String bundleCode, final String bundleCopyright,
			final String packageName) {
		// Replaces the shared context for all later static calls, not just this one.
		_context = context;

		Cursor bundleCursor = _context.getContentResolver().query(
				BundleContentHandler.CONTENT_URI,
				new String[] { BundleContentHandler.BUNDLE_PACKAGE_NAME },
				BundleContentHandler.BUNDLE_PACKAGE_NAME + "=? AND "
						+ BundleContentHandler.BUNDLE_CODE + "=? AND "
						+ BundleContentHandler.BUNDLE_COPYRIGHT + "=?",
				new String[] { packageName, String.valueOf(bundleCode), String.valueOf(bundleCopyright) }, null);
		// Inserts only when the query returns no cursor or no matching row, so repeated calls with
		// the same three values insert once.
		if (bundleCursor == null || !bundleCursor.moveToFirst()) {
			ContentValues bundleContentValue = new ContentValues();
			bundleContentValue.put(BundleContentHandler.BUNDLE_PACKAGE_NAME, packageName);
			bundleContentValue.put(BundleContentHandler.BUNDLE_CODE, bundleCode);
			bundleContentValue.put(BundleContentHandler.BUNDLE_COPYRIGHT, bundleCopyright);
			_context.getContentResolver().insert(BundleContentHandler.CONTENT_URI, bundleContentValue);
		}
		if (bundleCursor != null) {
			bundleCursor.close();
		}
	}

}
