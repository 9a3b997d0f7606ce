/*
 * Robolectric tests of the whole Go Pro flow. The screen is opened from MatcherActivity's menu and
 * buy is pressed. The results are read back from the ads setting, the popup text, the purchase
 * database and the menu item's visibility. The tests drive the store's side through static
 * MarketBillingService calls, which are reset before each test along with the billing manager.
 */
package com.mivilor.client.facetones.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.mivilor.client.facetones.R;
import com.mivilor.shared.GlobalStatics;
import com.obsaria.client.facetones.MatcherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GoProPurchaseTest {
  /**
   * These mirror the order of PurchaseState: 1 is CANCELED and 2 is REFUNDED.
   */
  private static final int REFUNDED = 2;
  private static final int CANCELED = 1;
  private static final String GO_PRO = "facetones_go_pro";

  private Context app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    MarketBillingService.reset();
    FacetonesBillingManager.start(null);
  }

  @Test
  public void purchasedAnswerTurnsAdsOffAndHidesGoPro() throws Exception {
    // Called before buy; the assertions below expect the purchase to end as PURCHASED.
    MarketBillingService.answerPurchased();
    FacetonesPurchaseActivity screen = buy();
    assertFalse(GlobalStatics.getShowAds(app));
    assertEquals(app.getString(R.string.upgraded_to_go_pro_popup_text), popupText(screen));
    assertEquals(GO_PRO, storedPurchase());
    assertFalse(goProMenuItemVisible());
  }

  @Test
  public void unpaidAnswerLeavesAdsOn() throws Exception {
    // Without answerPurchased, the test expects the purchase not to go through: the failure popup,
    // no stored row, and Go Pro still offered.
    FacetonesPurchaseActivity screen = buy();
    assertTrue(GlobalStatics.getShowAds(app));
    assertEquals(app.getString(R.string.upgraded_to_go_pro_popup_fail_text), popupText(screen));
    assertNull(storedPurchase());
    assertTrue(goProMenuItemVisible());
  }

  @Test
  public void refundedOrCancelledTurnsAdsBackOn() throws Exception {
    MarketBillingService.answerPurchased();
    buy();
    MarketBillingService.notifyPurchaseState(REFUNDED, GO_PRO);
    // The observer posts to the main looper, so the looper must be idled before the ads setting
    // shows the new state.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(GlobalStatics.getShowAds(app));
    assertNull(storedPurchase());

    // A second buy must turn ads off again, which shows that a removed row does not block a new
    // purchase.
    buy();
    assertFalse(GlobalStatics.getShowAds(app));
    MarketBillingService.notifyPurchaseState(CANCELED, GO_PRO);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(GlobalStatics.getShowAds(app));
    assertNull(storedPurchase());
  }

  @Test
  public void unsupportedBillingLeavesAdsOn() throws Exception {
    MarketBillingService.setBillingSupported(false);
    MarketBillingService.answerPurchased();
    FacetonesPurchaseActivity screen = Robolectric.buildActivity(FacetonesPurchaseActivity.class)
        .setup().get();
    // The billing_not_supported layout has no buy button, and the screen stays open instead of
    // finishing.
    assertNull(screen.findViewById(R.id.buy_button));
    assertFalse(screen.isFinishing());
    assertTrue(GlobalStatics.getShowAds(app));
  }

  /** Opens the screen from MatcherActivity's Go Pro item, presses buy, lets the store answer. */
  private FacetonesPurchaseActivity buy() throws InterruptedException {
    // Drops the manager left by an earlier screen, so the new screen starts its own.
    FacetonesBillingManager.start(null);
    // Threads alive before the screen is built are recorded, so only threads started during setup
    // are joined below.
    Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    MatcherActivity matcher = Robolectric.buildActivity(MatcherActivity.class).get();
    RoboMenu menu = new RoboMenu(matcher);
    matcher.onCreateOptionsMenu(menu);
    matcher.onOptionsItemSelected(menu.findItem(R.id.goto_pro));
    Intent intent = shadowOf(matcher).getNextStartedActivity();
    assertEquals(FacetonesPurchaseActivity.class.getName(), intent.getComponent().getClassName());
    FacetonesPurchaseActivity screen = Robolectric.buildActivity(FacetonesPurchaseActivity.class,
        intent).setup().get();
    // Let the manager's background scan of owned items finish first.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Thread- is the default name Java gives unnamed threads. Each one is waited on for at most
      // 5000 ms, so a stuck thread cannot hang the test.
      if (!before.contains(t) && t.getName().startsWith("Thread-")) {
        t.join(5000);
      }
    }
    screen.findViewById(R.id.buy_button).performClick();
    // Runs the Runnables the observer posted, so the popup and the ads setting are updated before
    // the caller checks them.
    shadowOf(Looper.getMainLooper()).idle();
    return screen;
  }

  private static String popupText(FacetonesPurchaseActivity screen) {
    return ((TextView) screen.findViewById(R.id.text_popup)).getText().toString();
  }

  private String storedPurchase() {
    PurchaseDatabase db = new PurchaseDatabase(app);
    Cursor c = db.queryAllPurchasedItems();
    // Only the first row is read; null means the table is empty.
    String id = c.moveToNext() ? c.getString(c.getColumnIndexOrThrow("_id")) : null;
    c.close();
    db.close();
    return id;
  }

  private static boolean goProMenuItemVisible() {
    MatcherActivity matcher = Robolectric.buildActivity(MatcherActivity.class).get();
    RoboMenu menu = new RoboMenu(matcher);
    matcher.onCreateOptionsMenu(menu);
    // Visibility is decided in onPrepareOptionsMenu, which is why it is called after
    // onCreateOptionsMenu.
    matcher.onPrepareOptionsMenu(menu);
    assertEquals(R.id.goto_pro, menu.getItem(0).getItemId());
    return menu.getItem(0).isVisible();
  }
}
