/*
 * The phone around the app (the host's part of the start, a device stand-in): creates the
 * activities the app starts, stacks them and hands results back to their callers, sends a task
 * behind when the app moves it back and brings it to the front when the app starts it again, runs the
 * services the app starts, lets time pass, delivers the phone's own events (calls, SMS, package
 * changes) as broadcasts to the app's receivers, keeps the in-call screen as the top task while a
 * call is up, and prints what the screen shows. Runs inside Robolectric (see PhoneSession).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class Device {
	static final ComponentName IN_CALL = new ComponentName("com.android.phone", "com.android.phone.InCallScreen");
	static final ComponentName HOME = new ComponentName("com.android.launcher", "com.android.launcher2.Launcher");

	/** One activity on the stack, with the one that started it for a result. */
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity activity;
		Screen caller;
		int requestCode = -1;
		boolean stopped;
		boolean overCall;
		/** In a task of its own (launchMode singleInstance). */
		boolean alone;
	}

	final PrintStream out;
	Application app;
	final List<Screen> stack = new ArrayList<Screen>();
	/** Screens whose task went behind the others (Activity.moveTaskToBack). */
	final List<Screen> behind = new ArrayList<Screen>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	int startId;
	int callState = TelephonyManager.CALL_STATE_IDLE;
	String callNumber;
	Menu menu;
	int toasts;
	GraphServer graphServer;
	/** The last intent the phone handed to another app. */
	Intent handedOut;

	public Device(PrintStream out) {
		this.out = out;
	}

	/** Mounts storage, starts the Graph stand-in, creates the application, fills the phone's stores. */
	public void boot(File addressBook, File graph) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dalvik.system.CloseGuard.setEnabled(false);
		if (graph != null) {
			graphServer = GraphServer.start(graph);
			FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "config"));
			w.write("facebook_server: " + graphServer.url() + "\n");
			w.close();
		}
		// A crash handler of the app ends the app's process with System.exit; the phone goes on.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.obsaria.") || e.getClassName().startsWith("com.mivilor.")) {
						throw new SecurityException("the app's process ended");
					}
				}
			}
		});
		app = RuntimeEnvironment.getApplication();
		ContactsStandIn.install(addressBook);
		SmsInboxStandIn.install();
		ShadowAlarmManager.setAutoSchedule(true);
		// As the platform does for apps targeting SDK 12 or lower: their AsyncTasks run in parallel.
		android.os.AsyncTask.setDefaultExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
		// The host registers the manifest's receivers without their <data> schemes; the phone matches on them.
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			ComponentName cn = new ComponentName(app, w.getBroadcastReceiver().getClass());
			for (IntentFilter manifest : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(cn)) {
				IntentFilter f = w.getIntentFilter();
				if (f.countDataSchemes() == 0 && manifest.countActions() == f.countActions() && f.countActions() > 0
						&& f.hasAction(manifest.getAction(0))) {
					for (int i = 0; i < manifest.countDataSchemes(); i++) {
						f.addDataScheme(manifest.getDataScheme(i));
					}
				}
			}
		}
		ShadowPhoneTelephonyManager.setCallStateListener(new ShadowPhoneTelephonyManager.CallStateListener() {
			public void onCallStateChanged(int state) {
				setCall(state, callNumber);
			}
		});
		// The phone answers a ringing call on the headset button, as the app's ringers expect.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (key != null && key.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK
						&& key.getAction() == KeyEvent.ACTION_UP && callState == TelephonyManager.CALL_STATE_RINGING) {
					setCall(TelephonyManager.CALL_STATE_OFFHOOK, callNumber);
				}
			}
		}, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
		settle();
	}

	public void stop() {
		if (graphServer != null) {
			graphServer.stop();
		}
	}

	// ---------------------------------------------------------------- activities

	Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Starts the app's launcher activity as the home screen does. */
	public void open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch == null) {
			launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		}
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(launch);
	}

	ActivityInfo resolve(Intent intent) {
		PackageManager pm = app.getPackageManager();
		ComponentName cn = intent.getComponent();
		try {
			if (cn == null) {
				ResolveInfo ri = pm.resolveActivity(intent, 0);
				if (ri == null || ri.activityInfo == null) {
					return null;
				}
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
			if (!cn.getPackageName().equals(app.getPackageName())) {
				return null;
			}
			return pm.getActivityInfo(cn, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	boolean startNext() throws Exception {
		ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
		if (next == null) {
			return false;
		}
		shadowOf(app).getNextStartedActivity();
		Intent intent = next.intent;
		Screen caller = next.requestCode >= 0 ? top() : null;
		ActivityInfo info = resolve(intent);
		if (info == null) {
			handedOut = intent;
			out.println("  (the phone opens another app: " + describe(intent) + ")");
			if (caller != null) {
				shadowOf(caller.activity).internalCallDispatchActivityResult(null, next.requestCode, Activity.RESULT_CANCELED, null);
			}
			return true;
		}
		// A start brings the task behind that holds the activity (for the app's task, any of its activities) to the front.
		for (Screen s : behind) {
			if (s.activity.getClass().getName().equals(info.name) || (!s.alone && info.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
				if (top() != null) {
					top().controller.pause().stop();
					top().stopped = true;
				}
				List<Screen> task = task(s, behind);
				behind.removeAll(task);
				stack.addAll(task);
				resume(top());
				break;
			}
		}
		boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		boolean singleTop = single || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		Screen existing = null;
		for (Screen s : stack) {
			if (s.activity.getClass().getName().equals(info.name) && !s.activity.isFinishing()) {
				existing = s;
			}
		}
		if (existing != null && (single || clearTop || (singleTop && existing == top()))) {
			if (single || clearTop) {
				for (int i = stack.indexOf(existing) + 1; i < stack.size(); i++) {
					stack.get(i).activity.finish();
				}
			}
			finishDone();
			// A resumed top activity gets the new intent as it is (no pause), as on SDK 35.
			if (existing == top()) {
				existing.controller.newIntent(intent);
				return true;
			}
			top().controller.pause();
			stack.remove(existing);
			stack.add(existing);
			existing.controller.newIntent(intent);
			resume(existing);
			return true;
		}
		Screen below = top();
		if (below != null) {
			below.controller.pause();
		}
		Screen s = new Screen();
		s.caller = caller;
		s.requestCode = next.requestCode;
		s.overCall = callState != TelephonyManager.CALL_STATE_IDLE;
		s.alone = info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
		s.controller = Robolectric.buildActivity(cls, intent);
		s.activity = s.controller.get();
		stack.add(s);
		s.controller.setup();
		if (below != null && !s.activity.getWindow().isFloating()) {
			below.controller.stop();
			below.stopped = true;
		}
		return true;
	}

	void resume(Screen s) {
		if (s.stopped) {
			s.controller.restart();
			s.stopped = false;
		}
		s.controller.resume().windowFocusChanged(true);
	}

	/** The screens of s's task among the given ones: s alone if it is in a task of its own, else the app's task. */
	static List<Screen> task(Screen s, List<Screen> in) {
		List<Screen> task = new ArrayList<Screen>();
		for (Screen t : in) {
			if (t == s || (!s.alone && !t.alone)) {
				task.add(t);
			}
		}
		return task;
	}

	/** Activity.moveTaskToBack: the activity's task goes behind the others, stopped; the screen under it comes up. */
	boolean moveTasksBack() {
		for (Screen s : stack) {
			if (shadowOf(s.activity).isTaskMovedToBack() && !s.activity.isFinishing()) {
				ReflectionHelpers.setField(shadowOf(s.activity), "isTaskMovedToBack", false);
				List<Screen> task = task(s, stack);
				boolean wasTop = task.contains(top());
				if (wasTop) {
					top().controller.pause();
				}
				for (Screen t : task) {
					if (!t.stopped) {
						t.controller.stop();
						t.stopped = true;
					}
				}
				stack.removeAll(task);
				behind.addAll(task);
				if (wasTop && top() != null) {
					resume(top());
				}
				return true;
			}
		}
		return false;
	}

	/** Takes finished activities off the stack, handing their results to their callers. */
	boolean finishDone() {
		boolean changed = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i >= stack.size()) {
				continue;
			}
			Screen s = stack.get(i);
			if (!s.activity.isFinishing()) {
				continue;
			}
			changed = true;
			boolean wasTop = s == top();
			if (wasTop) {
				s.controller.pause();
			}
			stack.remove(s);
			if (s.requestCode >= 0 && s.caller != null && stack.contains(s.caller)) {
				ShadowActivity done = shadowOf(s.activity);
				shadowOf(s.caller.activity).internalCallDispatchActivityResult(null, s.requestCode, done.getResultCode(),
						done.getResultIntent());
			}
			if (wasTop && top() != null) {
				resume(top());
			}
			if (!s.stopped) {
				s.controller.stop();
			}
			s.controller.destroy();
		}
		return changed;
	}

	// ---------------------------------------------------------------- services

	boolean startServices() throws Exception {
		boolean changed = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			changed = true;
			ComponentName cn = intent.getComponent();
			if (cn == null) {
				ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
				if (ri == null) {
					continue;
				}
				cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
			}
			ServiceController<? extends Service> sc = services.get(cn.getClassName());
			if (sc == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
				sc = Robolectric.buildService(cls, intent).create();
				services.put(cn.getClassName(), sc);
			}
			android.util.Log.i("Phone", "start service " + cn.getShortClassName() + " " + intent.getExtras());
			sc.withIntent(intent).startCommand(0, ++startId);
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			changed = true;
			stopService(intent.getComponent() == null ? null : intent.getComponent().getClassName());
		}
		for (String name : new ArrayList<String>(services.keySet())) {
			if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
				changed = true;
				stopService(name);
			}
		}
		return changed;
	}

	void stopService(String name) {
		ServiceController<? extends Service> sc = name == null ? null : services.remove(name);
		if (sc != null) {
			sc.destroy();
		}
	}

	// ---------------------------------------------------------------- time

	/** Lets the phone run until nothing new has happened for a while (screens, services, dialogs). */
	public void settle() throws Exception {
		run(0);
	}

	/** Lets the given number of seconds pass on the phone's clock, then settles. */
	public void pass(double seconds) throws Exception {
		run((long) (seconds * 1000));
	}

	private void run(long passMs) throws Exception {
		long quietMs = 600, maxMs = 120000;
		long begin = System.currentTimeMillis(), lastChange = begin, realLast = begin;
		long clockEnd = SystemClock.uptimeMillis() + passMs;
		long step = Math.max(20, passMs / 300);
		String lastDialogs = dialogsKey();
		while (true) {
			long now = System.currentTimeMillis();
			long advance = Math.max(now - realLast, 10);
			if (SystemClock.uptimeMillis() < clockEnd) {
				advance = Math.max(advance, Math.min(step, clockEnd - SystemClock.uptimeMillis()));
			}
			realLast = now;
			boolean changed;
			try {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advance));
				changed = startNext() | finishDone() | moveTasksBack() | startServices();
			} catch (Throwable t) {
				crashed(t);
				changed = true;
			}
			String dialogs = dialogsKey();
			if (changed || !dialogs.equals(lastDialogs)) {
				lastChange = now;
				lastDialogs = dialogs;
			}
			updateTasks();
			if (SystemClock.uptimeMillis() >= clockEnd && now - lastChange > quietMs) {
				break;
			}
			if (now - begin > maxMs + passMs) {
				out.println("  (still busy after " + (now - begin) / 1000 + " s)");
				break;
			}
			Thread.sleep(5);
		}
	}

	/** The app's process dies on an uncaught exception, as on a phone: its handler runs, its screens go. */
	void crashed(Throwable t) {
		out.println("  ** the app crashed: " + t);
		for (StackTraceElement e : t.getStackTrace()) {
			if (!e.getClassName().startsWith("org.robolectric") && !e.getClassName().startsWith("java.")
					&& !e.getClassName().startsWith("jdk.") && !e.getClassName().startsWith("sun.")) {
				out.println("     at " + e);
			}
		}
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		if (h != null) {
			try {
				h.uncaughtException(Thread.currentThread(), t);
			} catch (Throwable ignore) {
			}
		}
		stack.clear();
		behind.clear();
		services.clear();
		menu = null;
	}

	// ---------------------------------------------------------------- the phone's own events

	void setCall(int state, String number) {
		int old = callState;
		callState = state;
		callNumber = state == TelephonyManager.CALL_STATE_IDLE ? null : number;
		ShadowPhoneTelephonyManager.phone().setCallState(state, number);
		if (old == TelephonyManager.CALL_STATE_IDLE && state != old) {
			for (Screen s : stack) {
				s.overCall = false;
			}
		}
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		i.putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
				: state == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE);
		if (number != null) {
			i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		}
		app.sendBroadcast(i);
		updateTasks();
	}

	public void ring(String number) {
		setCall(TelephonyManager.CALL_STATE_RINGING, number);
	}

	public void answer() {
		if (callState == TelephonyManager.CALL_STATE_RINGING) {
			setCall(TelephonyManager.CALL_STATE_OFFHOOK, callNumber);
		}
	}

	public void hangUp() {
		if (callState != TelephonyManager.CALL_STATE_IDLE) {
			setCall(TelephonyManager.CALL_STATE_IDLE, callNumber);
		}
	}

	public void dial(String number) {
		Intent i = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		i.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(i, null);
		setCall(TelephonyManager.CALL_STATE_OFFHOOK, number);
	}

	public void sms(String number, String text) throws Exception {
		SmsInboxStandIn.deliver(app, number, text);
		Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
		i.putExtra("pdus", new Object[] { SmsInboxStandIn.pdu(number, text) });
		i.putExtra("format", "3gpp");
		app.sendOrderedBroadcast(i, null);
	}

	public void lock(boolean locked) {
		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(km).setinRestrictedInputMode(locked);
		shadowOf(km).setKeyguardLocked(locked);
		app.sendBroadcast(new Intent(locked ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
		if (!locked) {
			app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		}
	}

	public void install(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = pkg;
		info.applicationInfo.metaData = new Bundle();
		shadowOf(app.getPackageManager()).installPackage(info);
		packageEvent(Intent.ACTION_PACKAGE_ADDED, pkg);
	}

	public void remove(String pkg) {
		shadowOf(app.getPackageManager()).removePackage(pkg);
		packageEvent(Intent.ACTION_PACKAGE_REMOVED, pkg);
	}

	void packageEvent(String action, String pkg) {
		Intent i = new Intent(action, Uri.fromParts("package", pkg, null));
		i.putExtra(Intent.EXTRA_UID, 10000 + Math.abs(pkg.hashCode() % 10000));
		app.sendBroadcast(i);
	}

	/** The top task: the in-call screen while a call is up and no later screen covers it. */
	void updateTasks() {
		ComponentName topTask = HOME;
		boolean covered = false;
		for (Screen s : stack) {
			covered |= s.overCall;
		}
		if (callState != TelephonyManager.CALL_STATE_IDLE && !covered) {
			topTask = IN_CALL;
		} else if (top() != null) {
			topTask = top().activity.getComponentName();
		}
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = topTask;
		task.baseActivity = topTask;
		task.numActivities = 1;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		tasks.add(task);
		shadowOf(am).setTasks(tasks);
	}

	// ---------------------------------------------------------------- the user's hands

	List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<Dialog>();
		Screen top = top();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				Activity owner = owner(d);
				if (owner == null || (top != null && owner == top.activity)) {
					shown.remove(d);
					shown.add(d);
				}
			}
		}
		return shown;
	}

	String dialogsKey() {
		StringBuilder b = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				b.append(System.identityHashCode(d)).append(',');
			}
		}
		return b.toString();
	}

	static Activity owner(Dialog d) {
		Context c = d.getContext();
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c instanceof Activity ? (Activity) c : null;
	}

	/** Roots the user can touch now, topmost first: the open dialogs, then the top activity. */
	List<View> roots() {
		List<View> roots = new ArrayList<View>();
		List<Dialog> ds = dialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			roots.add(ds.get(i).getWindow().getDecorView());
		}
		if (top() != null && !inCallOnTop()) {
			roots.add(top().activity.getWindow().getDecorView());
		}
		return roots;
	}

	boolean inCallOnTop() {
		List<ActivityManager.RunningTaskInfo> t = ((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		return !t.isEmpty() && IN_CALL.equals(t.get(0).topActivity);
	}

	String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() == 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	View find(String what) {
		for (View root : roots()) {
			View v = find(root, what, 0);
			if (v == null) {
				v = find(root, what, 1);
			}
			if (v == null) {
				v = find(root, what, 2);
			}
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** mode 0: id name, 1: whole text (any case), 2: part of the text. */
	View find(View v, String what, int mode) {
		if (!v.isShown()) {
			return null;
		}
		if (mode == 0 && what.equals(idName(v))) {
			return v;
		}
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString().trim();
			if (t.length() == 0 && v instanceof EditText && ((TextView) v).getHint() != null) {
				t = ((TextView) v).getHint().toString();
			}
			if ((mode == 1 && t.equalsIgnoreCase(what)) || (mode == 2 && t.toLowerCase().contains(what.toLowerCase()))) {
				return v;
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), what, mode);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	public boolean tap(String what) {
		View v = find(what);
		if (v == null) {
			return false;
		}
		// A row of a list or gallery is an item click; otherwise the nearest clickable view takes it.
		View row = v;
		while (row.getParent() instanceof View) {
			View parent = (View) row.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int pos = list.getPositionForView(row);
				if (pos != AdapterView.INVALID_POSITION) {
					list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
					return true;
				}
			}
			row = parent;
		}
		// A tap on a text with a link runs the link, as the text's LinkMovementMethod does on a phone.
		if (v instanceof TextView && ((TextView) v).getText() instanceof android.text.Spanned) {
			android.text.Spanned text = (android.text.Spanned) ((TextView) v).getText();
			android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
			if (links.length > 0) {
				links[0].onClick(v);
				return true;
			}
		}
		View target = v;
		while (!target.isClickable() && target.getParent() instanceof View) {
			target = (View) target.getParent();
		}
		if (!target.isClickable()) {
			target = v;
		}
		target.performClick();
		return true;
	}

	/** Slides the handle whose text this is (a SlidingTab's Answer or Decline) across its widget, as a finger does. */
	public boolean slide(String what) {
		View text = find(what);
		if (text == null || !(text.getParent() instanceof ViewGroup)) {
			return false;
		}
		// The text rides beside its handle: left of the widget for the left handle, right of it for the right one.
		ViewGroup widget = (ViewGroup) text.getParent();
		float y = (text.getTop() + text.getBottom()) / 2f, from = text.getLeft() < widget.getWidth() / 2 ? 1 : widget.getWidth() - 1;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(now, now, action, action == MotionEvent.ACTION_DOWN ? from : widget.getWidth() - from, y, 0);
			widget.dispatchTouchEvent(e);
			e.recycle();
		}
		return true;
	}

	/** Scrolls the lists on screen, the topmost first, as a finger does, until a row with the text or id shows. */
	public boolean scroll(String what) {
		List<AdapterView<?>> lists = new ArrayList<AdapterView<?>>();
		for (View root : roots()) {
			lists(root, lists);
		}
		for (int l = lists.size() - 1; l >= 0 && find(what) == null; l--) {
			AdapterView<?> list = lists.get(l);
			int first = list.getFirstVisiblePosition();
			for (int i = 0; i < list.getCount() && find(what) == null; i++) {
				scrollTo(list, i);
			}
			if (find(what) == null) {
				scrollTo(list, first);
			}
		}
		return find(what) != null;
	}

	static void scrollTo(AdapterView<?> list, int position) {
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	static void lists(View v, List<AdapterView<?>> into) {
		if (v instanceof AdapterView && v.isShown()) {
			into.add((AdapterView<?>) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), into);
			}
		}
	}

	public boolean type(String field, String text) {
		View v = find(field);
		if (!(v instanceof EditText)) {
			return false;
		}
		v.requestFocus();
		((EditText) v).setText(text);
		return true;
	}

	public void back() {
		if (menu != null) {
			menu = null;
			return;
		}
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty()) {
			Dialog d = ds.get(ds.size() - 1);
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (top() != null) {
			Activity a = top().activity;
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}

	/** Opens the top activity's options menu (the phone's menu key). */
	public boolean openMenu() {
		if (top() == null) {
			return false;
		}
		Activity a = top().activity;
		MenuBuilder m = new MenuBuilder(a);
		if (!a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m) || !a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m)) {
			return false;
		}
		menu = m;
		return true;
	}

	public boolean choose(String what) {
		if (menu == null && !openMenu()) {
			return false;
		}
		Activity a = top().activity;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String id = item.getItemId() == 0 ? null : a.getResources().getResourceEntryName(item.getItemId());
			if (item.isVisible() && item.isEnabled()
					&& (what.equals(id) || (item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(what)))) {
				menu = null;
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- what the screen shows

	public void show() {
		int count = ShadowToast.shownToastCount();
		if (count > toasts) {
			out.println("  toast: " + oneLine(ShadowToast.getTextOfLatestToast()));
			toasts = count;
		}
		if (inCallOnTop()) {
			out.println("== phone: in-call screen, " + (callState == TelephonyManager.CALL_STATE_RINGING ? "ringing" : "call with")
					+ " " + callNumber);
			return;
		}
		Screen top = top();
		if (top == null) {
			out.println("== phone: home screen" + (callState != TelephonyManager.CALL_STATE_IDLE ? " (call with " + callNumber + ")" : ""));
			return;
		}
		Activity a = top.activity;
		out.println("== " + a.getClass().getSimpleName());
		dump(a.getWindow().getDecorView(), "  ");
		for (Dialog d : dialogs()) {
			CharSequence dt = shadowOf(d).getTitle();
			out.println("== dialog" + (dt != null && dt.length() > 0 ? " \"" + oneLine(dt) + "\"" : ""));
			dump(d.getWindow().getDecorView(), "  ");
		}
		if (menu != null) {
			out.println("== menu");
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.isVisible()) {
					out.println("  " + a.getResources().getResourceEntryName(item.getItemId()) + " \"" + oneLine(item.getTitle()) + "\"");
				}
			}
		}
	}

	void dump(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		String id = idName(v);
		StringBuilder line = new StringBuilder();
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				line.append(" \"").append(oneLine(t)).append('"');
			} else if (v instanceof EditText && ((TextView) v).getHint() != null) {
				line.append(" (hint \"").append(oneLine(((TextView) v).getHint())).append("\")");
			}
			if (v instanceof EditText) {
				line.insert(0, " [field]");
			} else if (v instanceof android.widget.Button && !(v instanceof Checkable)) {
				line.insert(0, " [button]");
			}
			if (v instanceof Checkable) {
				line.insert(0, ((Checkable) v).isChecked() ? " [x]" : " [ ]");
			}
		} else if (v instanceof ImageView && id != null) {
			line.append(v.isClickable() ? " [image button" : " [image").append(picture(((ImageView) v).getDrawable())).append(']');
		} else if (v instanceof AdapterView) {
			line.append(" [list, ").append(((AdapterView<?>) v).getCount()).append(" items]");
		}
		String next = indent;
		if (id != null && line.length() == 0 && !(v instanceof ImageView) && "android".equals(pkgOf(v))) {
			id = null;
		}
		if (id != null || line.length() > 0) {
			out.println(indent + (id != null ? id : "-") + line);
			next = indent + "  ";
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				dump(g.getChildAt(i), next);
			}
		}
	}

	/** Names the picture an image shows: its resource, or its file. */
	static String picture(android.graphics.drawable.Drawable d) {
		if (d == null) {
			return "";
		}
		try {
			int res = shadowOf(d).getCreatedFromResId();
			if (res > 0) {
				return ": " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
			}
			if (d instanceof android.graphics.drawable.BitmapDrawable) {
				android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
				String path = shadowOf(bitmap).getCreatedFromPath();
				return ": " + (path != null ? new File(path).getName() : "picture " + bitmap.getWidth() + "x" + bitmap.getHeight());
			}
		} catch (Exception e) {
		}
		return "";
	}

	static String pkgOf(View v) {
		try {
			return v.getResources().getResourcePackageName(v.getId());
		} catch (Exception e) {
			return null;
		}
	}

	static String oneLine(CharSequence s) {
		String t = String.valueOf(s).trim().replaceAll("\\s*\n\\s*", " / ");
		return t.length() > 200 ? t.substring(0, 197) + "..." : t;
	}

	static String describe(Intent intent) {
		StringBuilder b = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null) {
			b.append(' ').append(intent.getData());
		}
		if (intent.getComponent() != null) {
			b.append(' ').append(intent.getComponent().flattenToShortString());
		}
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (inner != null) {
				b.append(" for ").append(describe(inner));
			}
		}
		return b.toString();
	}
}
