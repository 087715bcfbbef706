/*
 * Hosts the app's main screen: a navigation drawer whose menu switches the content area between
 * cards, notifications, contact and teleservice web pages. The launching intent, and any later
 * one, picks the first page: an "app" extra opens a teleservice through a background load,
 * otherwise the notifications or card list entry is triggered. Between onStart and onStop the
 * activity registers static callbacks so that teleservice list changes rebuild the drawer menu and
 * notification changes refresh the unread badges. Window insets from the content layout are pushed
 * to registered views and callbacks. Two static AsyncTask subclasses hold only a weak reference to
 * the activity, for loading the service list and downloading menu icons.
 */
package mc.gouv.spme.gvwa;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mc.caisses_sociales.IDWA.TServAbo.application.Application;
import mc.caisses_sociales.android.util.BadgeDrawerToggle;
import mc.caisses_sociales.android.util.InsetsFrameLayout;
import mc.caisses_sociales.framework.util.Logger;
import mc.gouv.spme.gvwa.TeleservicesManager.AppTeleservice;

public class MainActivity extends AppCompatActivity
		implements NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * True from the end of onCreate until onDestroy, so other code can tell whether this activity
	 * currently exists.
	 */
	static boolean running;
	private static Logger l = new ALog("DEBUG");
	
	private DrawerLayout drawer;
	private BadgeDrawerToggle toggle;
	private NavigationView navigationView;
	private InsetsFrameLayout insetsFrameLayout;
	/**
	 * Views padded to the current window insets; they are reapplied on every inset change, and a
	 * view added later is padded at once with the last known insets.
	 */
	private List<View> viewsToInset = new ArrayList<>();
	private List<InsetsFrameLayout.OnInsetsCallback> insetsCallbacks
			= new ArrayList<>();
	/**
	 * Drawer item id to show as checked while no teleservice is selected; -1 while a teleservice
	 * is selected.
	 */
	private int lastCheckedItem = R.id.nav_carte;
	/**
	 * Set by animateToggle so that onResume plays the toggle animation back to its closed state.
	 */
	private boolean animateToggleOnResume = false;
	/**
	 * Maps the ids given to dynamically added teleservice menu items (1, 2, 3...) to their
	 * entries; rebuilt on each onPrepareOptionsMenu and used for both navigation and checked
	 * state.
	 */
	private Map<Integer, AppTeleservice> idsMenuTeleservices = new HashMap<>();
	/**
	 * Name of the selected teleservice app; when non-null it takes precedence over lastCheckedItem
	 * in selectMenu.
	 */
	private String lastCheckedApp = null;
	/**
	 * Icon cache keyed by app name; synchronized because ImgTask writes it from a background
	 * thread while the UI thread reads it.
	 */
	private Map<String, Drawable> icons = Collections.synchronizedMap(new HashMap<>());
	private TextView notificationsCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
				task -> {
					// A failed token request is only logged; the device token stays whatever it
					// was before.
					if (!task.isSuccessful())
						l.e("getInstance Failed", task.getException());
					else {
						if (task.getResult() != null) {
							NotificationsManager.setNotificationDeviceToken(task.getResult());
							l.v("notificationDeviceToken : "
							+ NotificationsManager.getNotificationDeviceToken());
						}
					}
				});
		// Must run before the layout and menu setup below, which read labels and manager state.
		Main.init(getApplicationContext());
		setContentView(R.layout.activity_main);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		drawer = findViewById(R.id.drawer_layout);
		toggle = new BadgeDrawerToggle(
			this,
			drawer,
			toolbar,
			R.string.navigation_drawer_open,
			R.string.navigation_drawer_close);
		toggle.syncState();
		
		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);
		insetsFrameLayout = findViewById(R.id.content_id);
		View headerView = navigationView.getHeaderView(0);
		
		// Below API 21 the app bar is added to the inset list so it gets padded too.
		if (Build.VERSION.SDK_INT < 21)
		{
			View appBarLayout = findViewById(R.id.appBar);
			viewsToInset.add(appBarLayout);
		}
		
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(
				getPackageName(), 0);
			// The header shows the version name and the build month, for example "Version 2.1 -
			// 05/2023" when versionName is "2.1".
			SimpleDateFormat sdf = new SimpleDateFormat(
				"MM/yyyy",
				Locale.getDefault());
			String sAbout = sdf.format(new Date(BuildConfig.TIMESTAMP));
			sAbout = "Version " + pInfo.versionName + " - " + sAbout;
			TextView versionText = headerView.findViewById(R.id.version);
			versionText.setText(sAbout);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Each inset change pads the listed views, notifies the callbacks, and pushes the drawer
		// header down by the top inset.
		insetsFrameLayout.setOnInsetsCallback(r -> {
			for (View v : viewsToInset)
				insetView(v, r);
			for (InsetsFrameLayout.OnInsetsCallback oic : insetsCallbacks)
				oic.onInsetsChanged(r);
			headerView.setPadding(0, r.top, 0, 0);
		});
		
		Menu menu = navigationView.getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			// The original title becomes the accessibility description before it is replaced by
			// its localized label, so getLabel receives the resource title as a key.
			MenuItemCompat.setContentDescription(item, item.getTitle());
			item.setTitle(MainApplication.getLabel(item.getTitle().toString()));
		}
		// Initial check marks rely on lastCheckedItem, which starts at the card list entry.
		selectMenu(menu);
		
		// The notifications entry's action view is used as the unread counter that
		// onNotificationChange fills in.
		notificationsCount = ((TextView) menu
			.findItem(R.id.nav_notifications)
			.getActionView());
		notificationsCount.setGravity(Gravity.CENTER);
		notificationsCount.setTypeface(null, Typeface.BOLD);
		notificationsCount.setTextColor(getResources()
			.getColor(R.color.white));
		
		// Runs last so the drawer, menu and counter are ready before a page is opened.
		lanceNavTeleservices(getIntent());
		
		running = true;
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		lanceNavTeleservices(intent);
	}
	
	/**
	 * An "app" extra wins over a "notifications" extra; with neither the card list is shown.
	 * performIdentifierAction goes through onNavigationItemSelected like a user tap.
	 */
	private void lanceNavTeleservices(Intent i)
	{
		if (i.getStringExtra("app") != null)
		{
			// Logs the extras after flattening them to their string values.
			l.v("notif paramètres=" + toMap(i.getExtras()));
			navTeleservices(i.getExtras());
			return;
		}
		if (i.getStringExtra("notifications") != null)
			navigationView.getMenu().performIdentifierAction(
				R.id.nav_notifications,
				0);
		else
			navigationView.getMenu().performIdentifierAction(
				R.id.nav_carte,
				0);
	}
	
	/**
	 * Can be called from any thread, so all view updates are posted to the UI thread.
	 */
	private void onNotificationChange()
	{
		runOnUiThread(() -> {
			int count = NotificationsManager.getUnreadNotificationsCount();
			if (count == 0)
			{
				toggle.setBadgeEnabled(false);
				notificationsCount.setText("");
				if (Build.VERSION.SDK_INT>=16)
					notificationsCount.setBackground(null);
				else
					notificationsCount.setBackgroundDrawable(null);
			}
			else
			{
				String sCount;
				// Counts above 99 are capped, so 150 unread shows "99+" on both the counter and
				// the toggle badge.
				if (count > 99)
					sCount = "99+";
				else
					sCount = Integer.toString(count);
				notificationsCount.setText(sCount);
				toggle.setBadgeText(sCount);
				toggle.setBadgeEnabled(true);
				if (Build.VERSION.SDK_INT>=16)
					notificationsCount.setBackground(
					getResources().getDrawable(
						R.drawable.notification_count_background));
				else
					notificationsCount.setBackgroundDrawable(
					getResources().getDrawable(
						R.drawable.notification_count_background));
				// Converts 32 dp to pixels: at densityDpi 480, 32 * 480 / 160 = 96 px.
				int w = 32 /* dp */ * getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
				notificationsCount.setWidth(w);
			}
			Fragment f = getSupportFragmentManager()
				.findFragmentById(R.id.content_id);
			// An open notifications list is refreshed as well, but only when it is visible.
			if (f instanceof NotificationsListFragment && f.isVisible())
				((NotificationsListFragment) f).onNotificationChange();
		});
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Registered on start and cleared on stop, so menu and badge updates only reach this
		// activity while it is visible; the immediate invalidate catches changes made while
		// stopped.
		TeleservicesManager.menuTeleserviceChangeCallback
			= this::invalidateOptionsMenu;
		Main.notificationChangeCallback = (n, readOnly) -> onNotificationChange();
		invalidateOptionsMenu();
	}
	
	@Override
	protected void onStop()
	{
		TeleservicesManager.menuTeleserviceChangeCallback = null;
		Main.notificationChangeCallback = null;
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		running = false;
		super.onDestroy();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Works on the drawer menu, not the options menu passed in, so invalidateOptionsMenu is
		// how the teleservice entries get rebuilt.
		menu = navigationView.getMenu();
		// Removes the items added last time before adding the current list, so entries are never
		// duplicated.
		for (Integer id : idsMenuTeleservices.keySet())
			menu.removeItem(id);
		idsMenuTeleservices.clear();
		int i = 1;
		for (AppTeleservice at : TeleservicesManager.menuTeleservice)
		{
			// Indentation is four spaces per level cut from an eight-space string, so level must
			// lie between 0 and 2; level 1 gives four spaces before the title.
			MenuItem item = menu.add(
				0,
				i,
				1,
				"        ".substring(0, at.level * 4)
						+ at.app.mobileTitre);
			// Category rows are shown disabled as headers and get neither a check state nor an
			// icon.
			if (at.isCategory)
				item.setEnabled(false);
			else
			{
				item.setCheckable(true);
				// The description encodes the app and, when present, the menu parameter, for
				// example "app_app=x|menu=y".
				MenuItemCompat.setContentDescription(item,
					"app_app=" + at.params.get("app")
							+ (at.params.containsKey("menu") ? ("|menu="
									+ at.params.get("menu")) : ""
			));
				// A missing icon is downloaded in the background; ImgTask caches it and
				// invalidates the menu, so the next rebuild takes it from the cache.
				if (!icons.containsKey(at.app.name))
					new ImgTask(this).executeOnExecutor(
							AsyncTask.SERIAL_EXECUTOR,
							at.app.name,
							item);
				else
					item.setIcon(icons.get(at.app.name));
			}
			idsMenuTeleservices.put(i, at);
			i++;
		}
		// The generic teleservices entry shows only while no teleservice entries were added.
		menu.findItem(R.id.nav_teleservices)
			.setVisible(TeleservicesManager.menuTeleservice.isEmpty());
		
		return true;
	}
	
	public void addViewToInset(View v)
	{
		viewsToInset.add(v);
		// Pads the new view right away with the last known insets so it need not wait for the next
		// change.
		insetView(v, insetsFrameLayout.getLastInsets());
	}
	
	public void removeViewToInset(View v)
	{
		viewsToInset.remove(v);
	}
	
	public void addInsetCallback(InsetsFrameLayout.OnInsetsCallback oic)
	{
		insetsCallbacks.add(oic);
		// Calls the new callback once with the last known insets.
		oic.onInsetsChanged(insetsFrameLayout.getLastInsets());
	}
	
	public void removeInsetCallback(InsetsFrameLayout.OnInsetsCallback oic)
	{
		insetsCallbacks.remove(oic);
	}
	
	private void insetView(View v, Rect r)
	{
		// Nothing happens while insets are not yet known.
		if (v == null || r == null)
			return;
		v.setPadding(r.left, r.top, r.right, r.bottom);
	}
	
	@Override
	public void onBackPressed()
	{
		drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(Gravity.START))
			drawer.closeDrawer(Gravity.START);
		else
		{
			// When a fragment back stack entry will be popped, the toggle icon is animated back
			// first.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0)
				animateToggle(false);
			super.onBackPressed();
		}
	}
	
	/**
	 * Bundle carries the notification parameters, or null from the drawer entry. With a connected
	 * card the service list is reloaded in the background; otherwise the online services URL opens
	 * in an external viewer.
	 */
	private void navTeleservices(Bundle i)
	{
		if (CardManager.getCardConnect() != null)
			new LoadApplicationListTask(this).executeOnExecutor(
					AsyncTask.SERIAL_EXECUTOR,
					i);
		else
			startActivity(
				new Intent(Intent.ACTION_VIEW).setData(
					Uri.parse(TeleservicesManager.getOnlineServicesUrl())));
	}
	
	@SuppressWarnings("StatementWithEmptyBody")
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		l.v("Call onNavigationItemSelected " + item);
		boolean needsCloseDrawer;
		Fragment fragment = null;
		int id = item.getItemId();
		if (id == R.id.nav_carte)
		{
			setTitle(item.getTitle());
			needsCloseDrawer = true;
			lastCheckedItem = R.id.nav_carte;
			lastCheckedApp = null;
			fragment = new CardListFragment();
		}
		else if (id == R.id.nav_notifications)
		{
			setTitle(item.getTitle());
			needsCloseDrawer = true;
			lastCheckedItem = R.id.nav_notifications;
			lastCheckedApp = null;
			fragment = new NotificationsListFragment();
		}
		else if (id == R.id.nav_web)
		{
			needsCloseDrawer = true;
			startActivity(
				new Intent(Intent.ACTION_VIEW).setData(Uri.parse(
					MainApplication.getLabel("webSiteLink"))));
		}
		else if (id == R.id.nav_teleservices)
		{
			navTeleservices(null);
			// With a connected card the drawer stays open here; LoadApplicationListTask closes it
			// only when it opens a service.
			needsCloseDrawer = CardManager.getCardConnect() == null;
		}
		else if (id == R.id.nav_contact)
		{
			setTitle(item.getTitle());
			needsCloseDrawer = true;
			lastCheckedItem = R.id.nav_contact;
			lastCheckedApp = null;
			fragment = new ContactUsFragment();
		}
		else
		{
			// Ids not matching a fixed entry are looked up among the dynamic teleservice items;
			// unknown ids just close the drawer.
			AppTeleservice at = idsMenuTeleservices.get(id);
			if (at != null)
			{
				needsCloseDrawer = true;
				lastCheckedItem = -1;
				lastCheckedApp = at.app.name;
				// Trimmed to drop the level indentation added in onPrepareOptionsMenu.
				setTitle(item.getTitle().toString().trim());
				fragment = new WebViewFragment();
				l.v("débranchement vers l'application " + lastCheckedApp);
				((WebViewFragment) fragment).setAppParams(at.params);
			}
			else
				needsCloseDrawer = true;
		}
		if (fragment != null)
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_id, fragment)
				.commit();
		
		selectMenu(navigationView.getMenu());
		if (needsCloseDrawer)
			drawer.closeDrawer(Gravity.START);
		return false;
	}
	
	/**
	 * Each item is checked or unchecked in turn: by id while no app is selected, otherwise by app
	 * name, so non-teleservice items compare against null and end up unchecked.
	 */
	private void selectMenu(Menu menu)
	{
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item != null)
			{
				if (lastCheckedApp == null)
					item.setChecked(item.getItemId() == lastCheckedItem);
				else
				{
					AppTeleservice at = idsMenuTeleservices.get(item.getItemId());
					item.setChecked(lastCheckedApp.equals(
						at == null || at.app == null ? null : at.app.name));
				}
			}
		}
	}
	
	/**
	 * Called when the web page switches to another app: it marks that app in the drawer and uses
	 * its title, and does nothing while no app is selected.
	 */
	public void onWebApplicationChange()
	{
		Application app = BackendConnectionManager.getSelectedApplication();
		if (app == null)
			return;
		lastCheckedApp = app.name;
		lastCheckedItem = -1;
		selectMenu(navigationView.getMenu());
		setTitle(app.mobileTitre);
	}
	
	/**
	 * Drives the toggle's slide offset from 0 to 1 when in is true, or from 1 to 0, over 500 ms,
	 * without moving the drawer itself.
	 */
	public void animateToggle(boolean in)
	{
		final ValueAnimator slideAnimator = ValueAnimator.ofFloat(in ? 0 : 1, in ? 1 : 0);
		slideAnimator.addUpdateListener(valueAnimator -> {
			float slideOffset = (float) valueAnimator.getAnimatedValue();
			toggle.onDrawerSlide(drawer, slideOffset);
		});
		slideAnimator.setInterpolator(new DecelerateInterpolator());
		// set your desired time
		slideAnimator.setDuration(500);
		slideAnimator.start();
		animateToggleOnResume = in;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (animateToggleOnResume)
			animateToggle(false);
	}
	
	/**
	 * Locked means the drawer stays closed and cannot be opened by swiping.
	 */
	public void lockDrawer(boolean lock)
	{
		drawer.setDrawerLockMode(
			lock
					? DrawerLayout.LOCK_MODE_LOCKED_CLOSED :
					DrawerLayout.LOCK_MODE_UNLOCKED);
	}
	
	/**
	 * Keeps only the values that are strings; a null bundle gives an empty map.
	 */
	private static Map<String, String> toMap(Bundle i)
	{
		Map<String, String> m = new HashMap<>();
		if (i != null)
		{
			for (String k : i.keySet())
			{
				String v = i.getString(k);
				if (v != null)
					m.put(k, v);
			}
		}
		return m;
	}
	
	/**
	 * Shows a progress dialog, reloads the teleservice list off the UI thread, then opens the
	 * requested service or explains why it cannot connect.
	 */
	private static class LoadApplicationListTask
			extends
				AsyncTask<Object, Void, Boolean>
	{
		private Map<String, String> appParams = null;
		private ProgressDialog spinner;
		private WeakReference<MainActivity> wrActivity;
		
		private LoadApplicationListTask(MainActivity activity)
		{
			wrActivity = new WeakReference<>(activity);
		}
		
		@Override
		protected void onPreExecute()
		{
			MainActivity activity = wrActivity.get();
			if (activity == null)
				return;
			spinner = ProgressDialog.show(
				activity,
				"",
				MainApplication.getLabel("connexion"),
				true);
		}
		
		@Override
		protected Boolean doInBackground(Object... o)
		{
			// toMap turns a null bundle into an empty map, so a request from the drawer opens no
			// page.
			appParams = toMap((Bundle) o[0]);
			
			// Prendre en compte les changements éventuels de la liste des
			// services en ligne.
			TeleservicesManager.updateMenuTeleservice();
			// Success needs both a backend connection and at least one teleservice entry.
			return BackendConnectionManager.isConnected()
					&& !TeleservicesManager.menuTeleservice.isEmpty();
		}
		
		@Override
		protected void onPostExecute(Boolean connect)
		{
			MainActivity a = wrActivity.get();
			if (a == null)
				return;
			spinner.dismiss();
			l.v("LoadApplicationListTask.onPostExecute connect="
					+ connect
					+ appParams);
			if (connect)
			{
				// A page is opened only when the parameters name an app.
				if (appParams != null && appParams.get("app") != null)
				{
					WebViewFragment f = new WebViewFragment();
					f.setAppParams(appParams);
					a.getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.content_id, f)
						.commit();
					a.drawer.closeDrawer(Gravity.START);
				}
				return;
			}
			// On failure, the message depends on whether the connected card is invalid; otherwise
			// the no-network message is shown.
			AlertDialog.Builder builder;
			if (CardManager.isConnectCardInvalid())
			{
				View customTitle = View.inflate(a, R.layout.dialog_title, null);
				((TextView) customTitle.findViewById(R.id.dialog_title))
					.setText(MainApplication.getLabel("connexion"));
				builder = new AlertDialog.Builder(a, R.style.DialogTheme)
					.setCustomTitle(customTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(
						MainApplication.getLabel("connectCardInvalide"))
					.setPositiveButton(
						android.R.string.ok,
						(dialog, which) -> {
							// do nothing
						});
			}
			else
			{
				View customTitle = View.inflate(a, R.layout.dialog_title, null);
				((TextView) customTitle.findViewById(R.id.dialog_title))
					.setText(MainApplication.getLabel("connexion"));
				builder = new AlertDialog.Builder(a, R.style.DialogTheme)
					.setCustomTitle(customTitle)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(MainApplication.getLabel("noNetwork"))
					.setPositiveButton(
						android.R.string.ok,
						(dialog, which) -> {
							// do nothing
						});
			}
			builder.create().show();
		}
	}
	
	/**
	 * Downloads one app icon and caches it; the executor it runs on is chosen by the caller.
	 */
	private static class ImgTask extends AsyncTask<Object, Void, Boolean>
	{
		private MenuItem m;
		private Drawable icon;
		private WeakReference<MainActivity> wrActivity;
		
		private ImgTask(MainActivity activity)
		{
			wrActivity = new WeakReference<>(activity);
		}
		
		@Override
		protected Boolean doInBackground(Object... os)
		{
			MainActivity activity = wrActivity.get();
			if (activity == null)
				return false;
			String appName = (String) os[0];
			m = (MenuItem) os[1];
			try
			{
				String sUrl
						= BackendConnectionManager.getTeleserviceAppImageURL(
								appName,
								false);
				// Any failure to fetch or decode is printed and leaves icon null, so onPostExecute
				// does nothing.
				try (InputStream is
							 = new URL(sUrl).openConnection()
						.getInputStream())
				{
					l.v("is " + (is == null) + sUrl);
					final Bitmap b = BitmapFactory.decodeStream(is);
					if (b != null)
					{
						// Cached before onPostExecute so the menu rebuild it triggers finds the
						// icon.
						activity.icons.put(appName, icon = new BitmapDrawable(b));
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean connect)
		{
			if (icon == null)
				return;
			MainActivity a = wrActivity.get();
			if (a == null)
				return;
			m.setIcon(icon);
			// Rebuilds the menu so the new item created there also picks up the cached icon.
			a.invalidateOptionsMenu();
		}
	}
}
