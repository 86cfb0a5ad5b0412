/*
 * Robolectric tests of the credits list and the licence screen, each opened from Help through the
 * shared TestScreens helpers. On the default screen size, a tap on a credit row starts a separate
 * detail activity, and the test builds that activity itself from the captured intent. On a large
 * screen the same tap fills a detail pane in place, and no activity starts. The licence check
 * covers the text, the LinkMovementMethod that makes links clickable, and the first URL span.
 */
package com.evtatec.calculator.legal;

import static com.evtatec.calculator.TestScreens.idleMain;
import static com.evtatec.calculator.TestScreens.openFromHelp;
import static com.evtatec.calculator.TestScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class CreditsActivityTest {

  /** Taps the row of the credit at position (scrolled into view) and returns its label. */
  private static TextView tapCredit(CreditsActivity credits, int position) {
    // row scrolls the list to the position and returns that row's view; the click is then sent to
    // the credit_item label inside it.
    TextView item = row(credits.findViewById(R.id.credits_list), position).findViewById(R.id.credit_item);
    item.performClick();
    // Idling runs the work the click posted, so the started intent or the updated pane exists
    // before the caller checks it.
    idleMain();
    return item;
  }

  @Test
  public void listsFourteenCreditsATapOpensTheCreditsTextAndTheLicenceShowsLinks() {
    CreditsActivity credits = openFromHelp(com.evtatec.calculator.R.id.help_credits_button, CreditsActivity.class);
    RecyclerView list = credits.findViewById(R.id.credits_list);
    // Fourteen entries; position 12 below must be xxHash, so reordering the credits breaks both
    // this check and the next.
    assertEquals(14, list.getAdapter().getItemCount());

    assertEquals("xxHash", tapCredit(credits, 12).getText().toString());
    // On this screen size the tap starts an activity rather than filling a pane; the shadow
    // records the intent but does not launch it, so it is built here by hand.
    Intent detail = shadowOf(credits).getNextStartedActivity();
    CreditDetailActivity detailActivity = Robolectric.buildActivity(CreditDetailActivity.class, detail).setup().get();
    idleMain();
    assertEquals("xxHash", detailActivity.getTitle().toString());
    TextView content = detailActivity.findViewById(R.id.credit_details_content);
    assertTrue(content.getText().toString().contains("BSD 2-Clause"));

    EulaActivity eula = openFromHelp(com.evtatec.calculator.R.id.help_license_button, EulaActivity.class);
    TextView text = eula.findViewById(R.id.eula_content);
    assertTrue(text.getText().toString().startsWith("Licence agreement"));
    assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    // getSpans covers the whole text, and links[0] is taken to be the licence page, so a link
    // placed earlier in the text would change which URL is compared.
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
    assertEquals("https://www.evtatec.com/calculator/eula", links[0].getURL());
  }

  /**
   * These qualifiers give the large-screen configuration, whose credits layout includes the detail
   * pane.
   */
  @Test
  @Config(qualifiers = "sw720dp-w1280dp-h800dp")
  public void onALargeScreenATapShowsTheCreditInTheDetailPane() {
    // Help sits in MainActivity's side panel here; it starts the same screen.
    ActivityController<CreditsActivity> controller = Robolectric.buildActivity(CreditsActivity.class).setup();
    CreditsActivity credits = controller.get();
    TextView first = tapCredit(credits, 0);
    // Two rows are tapped so the check below shows that selection moves: the first row loses its
    // selected state when the fifth is tapped.
    TextView row = tapCredit(credits, 4);

    // null means the tap stayed inside this activity instead of starting the detail screen.
    assertEquals(null, shadowOf(credits).getNextStartedActivity());
    assertTrue(row.isSelected() && !first.isSelected());
    assertEquals("Kotlin", credits.getTitle().toString());
    TextView content = credits.findViewById(R.id.credit_details_content);
    assertTrue(content.getText().toString().contains("Kotlin standard library"));

    // Recreated, the pane still shows the credit tapped last.
    content = controller.recreate().get().findViewById(R.id.credit_details_content);
    assertTrue(content.getText().toString().contains("Kotlin standard library"));
  }
}
