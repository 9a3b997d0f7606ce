/*
 * Runs a looping slideshow of bitmaps on a ViewFlipper that works with two ImageManipulation
 * views. A kick-off method loads the pictures, either from demo assets or from a folder on
 * external storage. It then starts a timer thread that posts one step at a time to progHandler,
 * blocks until that step has run, and sleeps for the wait the step stored. Each step runs the
 * animation chosen by currentAnimation through getWaitTimeAndAnimation; that animation advances
 * currentPicture, pages the flipper and, once finished, picks a random next index. Two-part
 * animations and bitmap transformations carry their progress between steps in
 * currentAnimationPart, skipSwitchView and the view's anim value.
 */
package com.mivilor.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.obsaria.client.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Random;

public class AnimationSession {
	
	/**
	 * Controls only whether the kick-off methods fill in noOfPics.
	 */
	private boolean doAnalytics;
	/**
	 * One of the two views the steps work on; the step runnable swaps it with curView through
	 * switchViews before each ordinary step.
	 */
	ImageManipulation nextView;
	ImageManipulation curView;
	ViewFlipper viewflipper;
	/**
	 * Bound to the looper of the thread that constructs the session, so every posted step and
	 * transformation finish runs there; the session must be built on the UI thread for those view
	 * calls to be allowed.
	 */
	private Handler progHandler = new Handler();
	private Activity callerActivity;
	Random randomGenerator = new Random();
	
	/**
	 * Index 0..42 into getWaitTimeAndAnimation; starts at 0 and is then replaced by nextAnimation
	 * whenever an animation completes.
	 */
	int currentAnimation;
	int currentAnimationPart;
	/**
	 * Pictures shown in a cycle by nextPicture; a slot stays null when its decode failed.
	 */
	Bitmap pictures[];
	int currentPicture = 0;
	/**
	 * Milliseconds the timer thread sleeps after each step; the step writes it on the handler
	 * thread before setting stepDone, so the timer reads the value just stored.
	 */
	int timeToWait = 1000;
	/**
	 * Base interval in ms; finished animations return multiples of it: 500, 1000, 1500 or 2000.
	 */
	static final int photoInterval = 1000;
	/**
	 * True while a bitmap transformation runs; stops the step runnable from swapping views and
	 * from turning the alpha mask off between its polling steps.
	 */
	boolean skipSwitchView = false;
	static final int transmissionTime = 1000;
	/**
	 * Per-style limit on the view's anim value, indexed by the change style, so a style must lie
	 * in 0..3.
	 */
	static final int bitmapTransLoopsNumbers[] = {20,50,20,20};
	/**
	 * Read at the top of each timer iteration and by the redraw thread; clearing it stops both
	 * after their current pass.
	 */
	public boolean keepShowingAnimations = true;
	final Object waitLock = new Object();
	/** Set by a posted step once it has run, so a notify before the timer waits is not lost. */
	boolean stepDone = false;
	/**
	 * Stays -1 unless a kick-off method runs with doAnalytics set.
	 */
	int noOfPics = -1;

	/**
	 * Stores the activity and views only; no pictures load and no thread starts until a kick-off
	 * method is called.
	 */
	public AnimationSession(	Activity callerActivity,
			ViewFlipper viewflipper,
			ImageManipulation nextView,
			ImageManipulation curView, boolean doAnalytics) {
		this.callerActivity = callerActivity;
		this.viewflipper = viewflipper;
		this.nextView = nextView;
		this.curView = curView;

		keepShowingAnimations = true;
		this.doAnalytics = doAnalytics;
	}
	
	/**
	 * Returns the analytics count, -1 when doAnalytics is false, unlike getNoOfPictures, which
	 * reads the array length.
	 */
	public int getNoOfPics() {
		return noOfPics;
	}
	
	/**
	 * Loads the demo assets for the given gender, shows the flipper and starts the timer thread;
	 * returns noOfPics, which is still -1 when doAnalytics is false.
	 */
	public int kickOffAnimationDemoPics(Context context, String gender) {
		// If import reports failure, a single placeholder bitmap from resources is used instead.
		if(importDemoDrawables(context, gender, curView.getHeight(), curView.getWidth()) == false) {
			pictures = new Bitmap[1];
			BitmapDrawable drw = (BitmapDrawable)callerActivity.getResources().getDrawable(R.drawable.picture_unknown_large);
			pictures[0] = drw.getBitmap();
		}

		if(pictures != null && doAnalytics)
		{
			noOfPics = pictures.length;
		}
		
		viewflipper.setVisibility(View.VISIBLE);
		// On displays no larger than 240x320 the flipper gets a fixed height of 190 px.
		if(isSmallScreen()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,190);
			viewflipper.setLayoutParams(params);
		}
		nextView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		curView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		currentAnimation = 0;
		currentAnimationPart = 0; // 0 means the first part of a two-part animation


		// Timer loop: it posts one step, waits for that step to signal it has run, then sleeps for
		// the time the step returned. As a result, exactly one animation step runs per iteration,
		// and the next step is never queued before the previous one finishes.
		Thread animationTimer = new Thread() {
			public void run() {
				super.run();
				while(keepShowingAnimations)
				{
					progHandler.post(new Runnable() {
						public void run() {
							  Thread.yield();
							  try
							  {
								  Thread.sleep(10);
							  }
							  catch (InterruptedException e)
							  {
							  }
							  // Skipped during a bitmap transformation, because its polling steps
							  // do not page the flipper; swapping resumes once the transformation
							  // posts its final showNext.
							  if(skipSwitchView == false) {
								  	curView.setUseAlphaMask(false);
									switchViews();
							  }
							
							// Runs the current animation step, which may change currentAnimation,
							// currentAnimationPart and currentPicture for the following step.
							timeToWait = getWaitTimeAndAnimation(currentAnimation);
							// ****** wake up the timer thread
							// *******
							synchronized (waitLock) {
								stepDone = true;
								waitLock.notify();
							}
						}
					});
					try
					{
						// ****** sleep in the timer thread
						// *******
						synchronized (waitLock)
						{
							// Looping on the flag covers a notify that arrived before the wait
							// began, as well as spurious wakeups; resetting it prepares the
							// handshake for the next step.
							while (!stepDone) {
								waitLock.wait();
							}
							stepDone = false;
						}
						// A 0 returned by getWaitTimeAndAnimation makes the next step be posted at
						// once.
						sleep(timeToWait);
					}
					catch (InterruptedException ex)
					{
						// no sleep	
						Log.log("REPORT", this.getClass().getName()+".kickOffAnimationDemoPics() "+ex.getMessage());
						// After logging, the loop carries on; only keepShowingAnimations ends it.
						Log.softCrash();
					}
				}
			}
		};

		animationTimer.start();
		return noOfPics;
	}
	
	/**
	 * Imports 4 demo drawables from the assets
	 * @return always true
	 */
	public boolean importDemoDrawables(Context context, String gender, int height, int width) {
		// A failed open or decode is only logged, and every slot from the failing one onward stays
		// null.
		boolean didImportAssets = true;
		pictures = new Bitmap[4];
		try
		{
			// A case-insensitive match on "male" loads the two girl pictures, while any other
			// value loads the boy pictures; both sets start with the same two shared pictures. A
			// null gender throws inside the try, so all four slots stay null.
			if(gender.equalsIgnoreCase("male"))
			{
				pictures[0] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/boy_girl_1.jpg"));
				pictures[1] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/boy_girl_2.jpg"));
				pictures[2] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/girl1.jpg"));
				pictures[3] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/girl2.jpg"));
			}
			else
			{
				pictures[0] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/boy_girl_1.jpg"));
				pictures[1] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/boy_girl_2.jpg"));
				pictures[2] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/boy1.jpg"));
				pictures[3] = BitmapFactory.decodeStream(context.getAssets().open("demo_anim_pics/boy2.jpg"));
			}
		}
		catch (Exception e)
		{
			Log.log("REPORT", this.getClass().getName()+".importDemoDrawables() "+e.getMessage());
			Log.softCrash();
		}
		return didImportAssets;
	}

	/**
	 * Same flow as the demo kick-off, but it loads pictures from the given folder and skips the
	 * small-screen height adjustment.
	 */
	public int kickOffAnimation(File pictureFolder) {
		// Passes curView's current height and width to the decode, so the sizes are those the view
		// has at call time.
		if(importDrawables(pictureFolder, curView.getHeight(), curView.getWidth()) == false) {
			Log.log("REPORT", "kickOffAnimation could not import drawables");
			pictures = new Bitmap[1];
			BitmapDrawable drw = (BitmapDrawable)callerActivity.getResources().getDrawable(R.drawable.picture_unknown_large);
			pictures[0] = drw.getBitmap();
		}

		if(pictures != null && doAnalytics)
		{
			noOfPics = pictures.length;
		}
		Log.log("REPORT", "kicking off animation");
		viewflipper.setVisibility(View.VISIBLE);
		nextView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		curView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		currentAnimation = 0;
		currentAnimationPart = 0;

		

		Thread animationTimer = new Thread() {
			public void run() {
				super.run();
				while(keepShowingAnimations)
				{
					progHandler.post(new Runnable() {
						public void run() {
							Log.log("REPORT", "animate");
							  Thread.yield();
							  try
							  {
								  Thread.sleep(10);
							  }
							  catch (InterruptedException e)
							  {
							  }
							  if(skipSwitchView == false) {
								  	curView.setUseAlphaMask(false);
									switchViews();
							  }
							timeToWait = getWaitTimeAndAnimation(currentAnimation);
							// ****** wake up the timer thread
							// *******
							synchronized (waitLock) {
								stepDone = true;
								waitLock.notify();
							}
						}
					});
					// Logged right after posting, before the step has actually run on the handler
					// thread.
					Log.log("REPORT", "#### animation done"); 
					try
					{
						// ****** sleep in the timer thread
						// *******
						synchronized (waitLock)
						{
							while (!stepDone) {
								waitLock.wait();
							}
							stepDone = false;
						}
						sleep(timeToWait);
					}
					catch (InterruptedException ex)
					{
						// no sleep	
						Log.log("REPORT", this.getClass().getName()+".kickOffAnimation() "+ex.getMessage());
						Log.softCrash();
					}
				}
			}
		};

		animationTimer.start();
		return noOfPics;
	}

	/**
	 * Fills pictures from picFolder only when external storage is mounted, and returns whether
	 * pictures ends up non-empty. When storage is not mounted, nothing loads and the result
	 * reflects whatever pictures already held; on a new session that is null, so the result is
	 * false.
	 */
	public boolean importDrawables(File picFolder, int height, int width) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			final String picturePath = picFolder.getAbsolutePath();
			// A holder object lets the anonymous filter report names back, since it cannot assign
			// the enclosing method's locals.
			class ProfileInfo {
				public String profileFileName;
				public String profileAnimFileName;
			}
			final ProfileInfo info = new ProfileInfo();
			// ** we do this to get an array of file names **
			String[] list = picFolder.list(new FilenameFilter() {
				// Records the "Profile_" and "Anim_profile_" names and excludes them from the
				// list. It accepts other non-empty files ending in one of five lowercase image
				// extensions; when several files share a prefix, the last one seen wins.
				public boolean accept(File dir, String filename) {
					boolean matches = false;
					File tf = new File(picturePath+File.separatorChar+filename);
					String fileName = tf.getName();
					if (filename.startsWith("Profile_")) {
						info.profileFileName = filename;
					} else if (filename.startsWith("Anim_profile_")) {
						info.profileAnimFileName = filename;
					} else if (tf.length() > 0 && (fileName.endsWith(".jpg") 
							|| fileName.endsWith(".jpeg")
							|| fileName.endsWith(".bmp")
							|| fileName.endsWith(".gif")
							|| fileName.endsWith(".png"))) {
						matches =  true;
					}
					return matches;
				}
			});
			// File.list returns null when the folder is not a readable directory, which is handled
			// here like an empty folder.
			if (list == null || list.length == 0) {
				// If there are no user pictures, then use the "Profile_" pic
				// twice if we have one, otherwise the demo pictures.
				if (info.profileFileName != null && info.profileFileName.length() > 0) {
					list = new String[] {info.profileFileName, info.profileFileName};

				} else {
					// These names are still joined to picFolder when decoding below, like every
					// other entry.
					list = new String[] {
							"demo_anim_pics/demo_pic1.jpg",
							"demo_anim_pics/demo_pic2.jpg",
							"demo_anim_pics/demo_pic3.jpg",
							"demo_anim_pics/demo_pic4.jpg",
							"demo_anim_pics/demo_pic5.jpg"
					};
				}
			}
			// Example: eight accepted files plus an Anim_profile_ file give the profile name and
			// four random picks.
			ArrayList<String> picturePaths = getRandom5Pictures(info.profileAnimFileName, list);
			// Always at least two slots, so a single picture can be duplicated below.
			pictures = new Bitmap[(picturePaths.size() < 2) ? 2 : picturePaths.size() ];
			for(int i = 0; i < picturePaths.size(); i++) {
				try {
					// Each name is resolved inside picFolder; a failed decode is logged and leaves
					// its slot null.
					String path = picFolder.getAbsoluteFile() + "/" + picturePaths.get(i);
					pictures[i] = MivilorUtilities.decodeSampledBitmapFromFile(new File(path), height, width);
				} catch (Exception e) {
					Log.log("REPORT", this.getClass().getName()+".importDrawables() "+e.getMessage());
					Log.softCrash();
				}
			}
			// Happens when exactly one image file was accepted and no Anim_profile_ file was
			// found.
			if (picturePaths.size() == 1) {
				// We got 1 'user' picture, so repeat it, since 1 picture
				// is not enough for the animation.
				pictures[1] = pictures[0];
			}
		}
		return (pictures != null && pictures.length > 0);
	}

	/**
	 * Puts the profile animation name first when present. It then adds all of list if it has five
	 * or fewer entries, or else random entries until the result holds five. A short list can
	 * therefore yield six names (profile plus five), while a long list yields five including the
	 * profile.
	 */
	ArrayList<String> getRandom5Pictures(String profileFileName, String[] list) {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> sourceFiles = new ArrayList<String>();
		for (String pic : list) {
			sourceFiles.add(pic);
		}
		int selectPictures = 5;
		if (profileFileName != null && profileFileName.length() > 0) {
			files.add(profileFileName); // Have User's animation pic
		}
		if (list.length <= selectPictures) {
			for (String pic : list) {
				files.add(pic);
			}
		} else {
			Random random = new Random();
			while (files.size() < selectPictures) {
				// Removing the drawn entry prevents duplicates; the source cannot run out, because
				// this branch only runs when list has more than five entries.
				int idx = random.nextInt(sourceFiles.size());
				files.add(sourceFiles.get(idx));
				sourceFiles.remove(idx);
			}
		}
		return files;
	}

	/**
	 * Swaps only the two references; which child the flipper shows changes separately through
	 * showNext.
	 */
	public void switchViews() {
		ImageManipulation temp = nextView;
		nextView = curView;
		curView = temp;
	}

	/**
	 * Advances cyclically and returns the new current picture; with four pictures, index 3 wraps
	 * to 0.
	 */
	public Bitmap nextPicture() {
		currentPicture++;
		if (currentPicture == pictures.length)
			currentPicture = 0;
		return pictures[currentPicture];
	}
	

	public int getNoOfPictures() {
		return pictures == null ? 0 : pictures.length;
	}


	// Picks a random animation for the next round
	public void nextAnimation() {
		currentAnimationPart = 0;
		// Uniform over the 43 cases of getWaitTimeAndAnimation, so the same animation can be
		// picked twice in a row.
		currentAnimation = randomGenerator.nextInt(43);
	}

	public int circleChangeAnim() {
		return bitmapTransformationAnimation(ImageManipulation.CIRCLE_STYLE);
	}


	public int clockChangeAnim() {
		return bitmapTransformationAnimation(ImageManipulation.CLOCK_STYLE);
	}

	public int curtainChangeAnim() {
		return bitmapTransformationAnimation(ImageManipulation.CURTAIN_STYLE);
	}

	public int shutterChangeAnim() {
		return bitmapTransformationAnimation(ImageManipulation.SHUTTER_STYLE);
	}

	/**
	 * Runs a style-based transition over several steps, using the view's anim value as state. A
	 * value of 0 starts it; values below the style's limit keep polling every 100 ms; reaching the
	 * limit finishes it and returns photoInterval.
	 */
	public int bitmapTransformationAnimation(int style) {
		if (curView.getAnimValue() == 0) {
			// Set first so the following steps neither swap views nor clear the alpha mask.
			skipSwitchView = true;
			curView.setChangeStyle(style);
			/**
			 * pictures[currentPicture] goes to the foreground in the animation,
			 * the next picture goes in the background.
			 */
			curView.setForegroundImage(pictures[currentPicture]);
			// nextPicture advances currentPicture, so the background is the following picture, and
			// nextView below receives that same picture.
			curView.setBackgroundImage(nextPicture());
			curView.setUseAlphaMask(true);
			curView.setAnimValue(1);
			nextView.setImageBitmap(pictures[currentPicture]);

			// Asks curView to redraw every 10 ms until its anim value passes the style's limit or
			// the session stops; this thread only reads the value.
			Thread t = new Thread() {
				public void run() {
					while (keepShowingAnimations && curView.getAnimValue() <= bitmapTransLoopsNumbers[curView.getChangeStyle()]) {
						try {
							sleep(10);
						}
						catch (InterruptedException e) {
						}
						curView.postInvalidate();
					}
				}
			};
			t.start();
		} else if (curView.getAnimValue() >= bitmapTransLoopsNumbers[style]) {
			// The reset and page flip are posted, so they run after this step returns; clearing
			// the flipper's animations makes showNext switch without a transition.
			progHandler.post(new Runnable() {
				public void run() {
					curView.setAnimValue(0);
					skipSwitchView = false;
					viewflipper.setInAnimation(null);
					viewflipper.setOutAnimation(null);
					viewflipper.showNext();
				}
			});
			nextAnimation(); // OK we're finished with this animation, jump to
                             // the next animation
			return photoInterval;
		}

		return 100; // returns: wait this long (1 tenth of a second) before
                    // calling one more step of the transformation animation
	}


	/**
	 * Two-step zoom: step one shrinks the shown child to its centre over 500 ms onto a blank view
	 * and returns 500. Step two loads the next picture, grows it in, picks a new animation and
	 * returns 1500.
	 */
	public int shrinkAnimation() {
		if (currentAnimationPart == 0) {
			nextView.setImageBitmap(null);
			Animation outAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			outAnim.setDuration(500);	
			viewflipper.setOutAnimation(outAnim);
			viewflipper.showNext();
			currentAnimationPart++;			
			return photoInterval/2;
		}
		else
		{
			nextView.setImageBitmap(nextPicture());
			Animation inAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			inAnim.setDuration(500);
			// The shrink set in step one is still the flipper's out animation during this
			// showNext.
			viewflipper.setInAnimation(inAnim);
			viewflipper.showNext();
			nextAnimation();
			return photoInterval + 500;
		}
	}

	/**
	 * Two-step spin. Step one rotates and shrinks the shown child while moving it toward (x, y),
	 * given in fractions of its own size, over 500 ms. Step two brings the next picture back from
	 * (x, y) the same way. For example, (0.5, -0.5) leaves toward the top right; returns 500, then
	 * 1500.
	 */
	public int spinShrinkToPos(float x, float y) {
		if (currentAnimationPart == 0) {
			nextView.setImageBitmap(null);
			Animation outRotateAnim = new RotateAnimation
			(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f); outRotateAnim.setDuration(500);
					Animation outShrinkAnim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f); outShrinkAnim.setDuration(500);
							Animation outTransAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.f,
									Animation.RELATIVE_TO_SELF, x,Animation.RELATIVE_TO_SELF, 0.f,Animation.RELATIVE_TO_SELF,y);
							outTransAnim.setDuration(500);
							AnimationSet outAnim = new AnimationSet(true);
							outAnim.addAnimation(outRotateAnim);
							outAnim.addAnimation(outShrinkAnim);
							outAnim.addAnimation(outTransAnim);
							viewflipper.setOutAnimation(outAnim);
							viewflipper.showNext();
							currentAnimationPart++;
							return photoInterval/2;
		}
		else
		{
			nextView.setImageBitmap(nextPicture());
			Animation inRotateAnim = new RotateAnimation
			(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f); inRotateAnim.setDuration(500);
					Animation inShrinkAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f); inShrinkAnim.setDuration(500);
							Animation inTransAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, x,
									Animation.RELATIVE_TO_SELF, 0.f,Animation.RELATIVE_TO_SELF, y,Animation.RELATIVE_TO_SELF,0.f);
							inTransAnim.setDuration(500);
							AnimationSet inAnim = new AnimationSet(true);
							inAnim.addAnimation(inRotateAnim);
							inAnim.addAnimation(inShrinkAnim);
							inAnim.addAnimation(inTransAnim);
							// The out animation is cleared here, so only the incoming child moves
							// in step two.
							viewflipper.setOutAnimation(null);
							viewflipper.setInAnimation(inAnim);
							viewflipper.showNext();
							nextAnimation();
							return photoInterval + 500;

		}
	}

	public int spinShrinkCenter() {
		return spinShrinkToPos(0.0f,0.0f);
	}

	public int spinShrinkTopLeft() {
		return spinShrinkToPos(-0.5f,-0.5f);
	}

	public int spinShrinkTopRight() {
		return spinShrinkToPos(0.5f,-0.5f);
	}

	public int spinShrinkBottomLeft() {
		return spinShrinkToPos(-0.5f,+0.5f);
	}

	public int spinShrinkBottomRight() {
		return spinShrinkToPos(0.5f,0.5f);
	}

	/**
	 * One-step 1000 ms cross-fade to the next picture; returning 2000 leaves the picture still for
	 * another second after the fade.
	 */
	public int fadeStraightTo() {
		nextView.setImageBitmap(nextPicture());
		Animation inAnim = AnimationUtils.loadAnimation(callerActivity,android.R.anim.fade_in);
		Animation outAnim = AnimationUtils.loadAnimation(callerActivity,android.R.anim.fade_out);
		inAnim.setDuration(1000);
		outAnim.setDuration(1000);
		viewflipper.setInAnimation(inAnim);
		viewflipper.setOutAnimation(outAnim);
		viewflipper.showNext();
		nextAnimation();
		return photoInterval*2;    
	}

	/**
	 * Two steps: fades the shown child out to a blank view, then fades the next picture in;
	 * returns 500, then 1500.
	 */
	public int fadeOutFadeIn() {
		if (currentAnimationPart == 0) {
			nextView.setImageBitmap(null);
			Animation outAnim = AnimationUtils.loadAnimation(callerActivity,android.R.anim.fade_out);
			outAnim.setDuration(500);	
			viewflipper.setOutAnimation(outAnim);
			viewflipper.showNext();
			currentAnimationPart++;
			return photoInterval/2;
		}
		else
		{
			nextView.setImageBitmap(nextPicture());
			Animation inAnim = AnimationUtils.loadAnimation(callerActivity,android.R.anim.fade_in);
			inAnim.setDuration(500);	
			viewflipper.setInAnimation(inAnim);
			viewflipper.showNext();
			nextAnimation();
			return photoInterval + 500;
		}	
	}

	/**
	 * Shared two-step driver: the given animation is the out animation in step one and the in
	 * animation in step two, so callers build it from currentAnimationPart.
	 */
	public int closeToLine(Animation outAnim) {
		if (currentAnimationPart == 0) {
			nextView.setImageBitmap(null);
			outAnim.setDuration(500);	
			viewflipper.setOutAnimation(outAnim);
			viewflipper.showNext();
			currentAnimationPart++;
			return photoInterval/2;
		}
		else
		{
			nextView.setImageBitmap(nextPicture());
			outAnim.setDuration(500);	
			viewflipper.setInAnimation(outAnim);
			viewflipper.showNext();
			nextAnimation();
			return photoInterval + 500;
		}	
	}

	public int closeToHorizontalTop() {
		// The vertical scale runs from 1-part to part: step 0 gives 1 to 0 (collapse) and step 1
		// gives 0 to 1 (expand), pivoting on the parent's top edge.
		Animation outAnim = new ScaleAnimation(1.0f, 1.0f, 1-(currentAnimationPart), currentAnimationPart, Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		return closeToLine(outAnim);
	}

	public int closeToHorizontalBottom() {
		Animation outAnim = new ScaleAnimation(1.0f, 1.0f, 1-(currentAnimationPart), currentAnimationPart, Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_PARENT, -1.0f);
		return closeToLine(outAnim);
	}

	public int closeToHorizontalMiddle() {
		Animation outAnim = new ScaleAnimation(1.0f, 1.0f, 1-(currentAnimationPart), currentAnimationPart, Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_PARENT, 0.5f);
		return closeToLine(outAnim);
	}

	/**
	 * The same part-driven scale on the horizontal axis, pivoting on the parent's left edge.
	 */
	public int closeToVerticalLeft() {
		Animation outAnim = new ScaleAnimation(1-(currentAnimationPart), currentAnimationPart,1.0f,1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.5f);
		return closeToLine(outAnim);
	}

	public int closeToVerticalRight() {
		Animation outAnim = new ScaleAnimation(1-(currentAnimationPart), currentAnimationPart,1.0f,1.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.5f);
		return closeToLine(outAnim);	
	}

	public int closeToVerticalMiddle() {
		Animation outAnim = new ScaleAnimation(1-(currentAnimationPart), currentAnimationPart,1.0f,1.0f, Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.RELATIVE_TO_PARENT, 0.5f);
		return closeToLine(outAnim);
	}

	/**
	 * One-step slide: the incoming child moves from (startX, startY) to (endX, endY) in multiples
	 * of its own size, and the outgoing child moves by the mirrored offsets; both take 1000 ms and
	 * the method returns 2000. For example, (0,0,-1,0) brings the new picture down from one height
	 * above while the old one moves one height downward.
	 */
	public int oneFlipSide(int startX, int endX, int startY, int endY) {
		nextView.setImageBitmap(nextPicture());
		Animation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, startX, Animation.RELATIVE_TO_SELF, endX, Animation.RELATIVE_TO_SELF, startY,
				Animation.RELATIVE_TO_SELF, endY);
		Animation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -endX, Animation.RELATIVE_TO_SELF, -startX, Animation.RELATIVE_TO_SELF, -endY,
				Animation.RELATIVE_TO_SELF, -startY);
		inAnim.setDuration(1000);
		outAnim.setDuration(1000);
		viewflipper.setInAnimation(inAnim);
		viewflipper.setOutAnimation(outAnim);
		viewflipper.showNext();
		nextAnimation();
		return photoInterval*2;      
	}


	/**
	 * The same slide, with the outgoing path given explicitly instead of mirrored.
	 */
	public int oneFlipSide(int inStartX, int inEndX, int inStartY, int inEndY, 
			int outStartX, int outEndX, int outStartY, int outEndY) {
		nextView.setImageBitmap(nextPicture());
		Animation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, inStartX, Animation.RELATIVE_TO_SELF, inEndX, Animation.RELATIVE_TO_SELF, inStartY,
				Animation.RELATIVE_TO_SELF, inEndY);
		Animation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, outStartX, Animation.RELATIVE_TO_SELF, outEndX, Animation.RELATIVE_TO_SELF, outStartY,
				Animation.RELATIVE_TO_SELF, outEndY);
		inAnim.setDuration(1000);
		outAnim.setDuration(1000);
		viewflipper.setInAnimation(inAnim);
		viewflipper.setOutAnimation(outAnim);
		viewflipper.showNext();
		nextAnimation();
		return photoInterval*2;      	
	}


	public int slideInTopOutBottom() {
		return oneFlipSide(0,0,-1,0);
	}

	public int slideInBottomOutTop() {
		return oneFlipSide(0,0,1,0);
	}

	public int slideInLeftOutRight() {
		return oneFlipSide(-1,0,0,0);
	}

	public int slideInRightOutLeft() {
		return oneFlipSide(1,0,0,0);
	}

	public int slideInTopLeftToBottomRight() {
		return oneFlipSide(-1,0,-1,0);
	}

	public int slideInTopRightToBottomLeft() {
		return oneFlipSide(1,0,-1,0);
	}

	public int slideInBottomLeftToTopRight() {
		return oneFlipSide(-1,0,1,0);
	}

	public int slideInBottomRightToTopLeft() {
		return oneFlipSide(1,0,1,0);
	}

	/**
	 * The new picture enters from one size right and below, while the old one leaves toward the
	 * top right.
	 */
	public int rotateClockwiseUpPush() {
		return oneFlipSide(1,0,1,0,
				0,1,0,-1);
	}

	public int rotateClockwiseDownPush() {
		return oneFlipSide(-1,0,-1,0,
				0,-1,0,1);
	}

	public int rotateAntiClockwiseUpPush() {
		return oneFlipSide(1,0,1,0,
				0,1,0,-1);
	}

	public int rotateAntiClockwiseDownPush() {
		return oneFlipSide(-1,0,-1,0,
				0,-1,0,1);
	}

	public int rotateDiagonalTopLeft() {
		return oneFlipSide(-1,0,1,0,
				0,-1,0,-1);
	}

	public int rotateDiagonalTopRight() {
		return oneFlipSide(1,0,-1,0,
				0,-1,0,-1);
	}

	public int rotateDiagonalBottomLeft() {
		return oneFlipSide(-1,0,1,0,
				0,-1,0,-1);
	}

	public int rotateDiagonalBottomRight() {
		return oneFlipSide(-1,0,1,0,
				0,1,0,1);
	}

	public int switchTopLeft() {
		return oneFlipSide(-1,0,-1,0,
				0,-1,0,-1);
	}

	public int switchTop() {
		return oneFlipSide(0,0,-1,0,
				0,0,0,-1);
	}

	public int switchTopRight() {
		return oneFlipSide(1,0,-1,0,
				0,1,0,-1);
	}

	public int switchRight() {
		return oneFlipSide(1,0,0,0,
				0,1,0,0);
	}

	public int switchBottomRight() {
		return oneFlipSide(1,0,1,0,
				0,1,0,1);
	}

	public int switchBottom() {
		return oneFlipSide(0,0,1,0,
				0,0,0,1);
	}

	public int switchBottomLeft() {
		return oneFlipSide(-1,0,1,0,
				0,-11,0,1);
	}

	public int switchLeft() {
		return oneFlipSide(-1,0,0,0,
				0,-1,0,0);
	}

	/**
	 * Maps an animation index to its method and returns the wait in ms that method reports; an
	 * index outside 0..42 runs nothing and returns 0.
	 */
	public int getWaitTimeAndAnimation(int currentAnimation) 
	{
		int timeToWait = 0;
		switch(currentAnimation) 
		{
		case 0:timeToWait = slideInTopOutBottom();
		break;
		case 1:timeToWait = slideInTopRightToBottomLeft();
		break;
		case 2:timeToWait = slideInRightOutLeft();
		break;
		case 3:timeToWait = slideInBottomRightToTopLeft();
		break;
		case 4:timeToWait = slideInBottomOutTop();
		break;
		case 5:timeToWait = slideInBottomLeftToTopRight();
		break;
		case 6:timeToWait = slideInLeftOutRight();
		break;
		case 7:timeToWait = slideInTopLeftToBottomRight();
		break;
		case 8:timeToWait = switchTop();
		break;      
		case 9:timeToWait = switchTopRight();
		break;      
		case 10:timeToWait = switchRight();
		break;      
		case 11:timeToWait = switchBottomRight();
		break;      
		case 12:timeToWait = switchBottom();
		break;      
		case 13:timeToWait = switchBottomLeft();
		break;      
		case 14:timeToWait = switchLeft();
		break;      
		case 15:timeToWait = switchTopLeft();
		break;
		case 16:timeToWait = rotateClockwiseUpPush();
		break;
		case 17:timeToWait = rotateClockwiseDownPush();
		break;
		case 18:timeToWait = rotateAntiClockwiseUpPush();
		break;
		case 19:timeToWait = rotateAntiClockwiseDownPush();
		break;
		case 20:timeToWait = rotateDiagonalTopRight();
		break;
		case 21:timeToWait = rotateDiagonalBottomRight();
		break;
		case 22:timeToWait = rotateDiagonalBottomLeft();
		break;
		case 23:timeToWait = rotateDiagonalTopLeft();
		break;
		case 24:timeToWait = shrinkAnimation();
		break;
		case 25:timeToWait = shrinkAnimation();
		break;
		case 26:timeToWait = fadeStraightTo();
		break;
		case 27:timeToWait = fadeOutFadeIn();
		break;  				
		case 28:timeToWait = spinShrinkCenter();
		break; 
		case 29:timeToWait = spinShrinkTopLeft();
		break;      
		case 30:timeToWait = spinShrinkTopRight();
		break;      
		case 31:timeToWait = spinShrinkBottomLeft();
		break;      
		case 32:timeToWait = spinShrinkBottomRight();
		break;      
		case 33:timeToWait = closeToHorizontalTop();
		break;      
		case 34:timeToWait = closeToHorizontalMiddle();
		break;      
		case 35:timeToWait = closeToHorizontalTop();
		break;      
		case 36:timeToWait = closeToVerticalLeft();
		break;      
		case 37:timeToWait = closeToVerticalMiddle();
		break;      
		case 38:timeToWait = closeToVerticalRight();
		break;      
		case 39:timeToWait = circleChangeAnim();
		break;      
		case 40:timeToWait = clockChangeAnim();
		break;      
		case 41:timeToWait = curtainChangeAnim();
		break;      
		case 42:timeToWait = shutterChangeAnim();
		break;      
		}
		return timeToWait;
	}
	
	/**
	 * Sets every slot of pictures to null and then requests garbage collection; the array keeps
	 * its length, so getNoOfPictures still reports it.
	 */
	public void recycle()
	{
		if(pictures != null) {
			for(int i = 0; i < pictures.length; i++) {
				Bitmap bm = pictures[i];
				if(bm != null && bm.isRecycled()) {
					try {
						bm.recycle();
					}
					catch(Exception ex) {
						
					}
				}
				pictures[i] = null;
			}
		}
		System.gc();
	}

	/**
	 * Reads the default display's size in pixels; true only when the width is at most 240 and the
	 * height at most 320, so 240x320 counts but 320x240 does not.
	 */
	private boolean isSmallScreen() {
		WindowManager w = (WindowManager) callerActivity.getSystemService(Context.WINDOW_SERVICE);
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		if(width <= 240 && height <= 320) {
			return true;
		}
		
		return false;
	}
}
