package com.evtatec.calculator.legal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.navigation.NavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class CreditsActivityTest {

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Opens the Help tab of the navigation screen and taps one of its buttons: the screen it starts. */
  static Intent openFromHelp(int buttonId) {
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    navigation.findViewById(com.evtatec.calculator.R.id.nav_menu_help_item).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    navigation.findViewById(buttonId).performClick();
    return shadowOf(navigation).getNextStartedActivity();
  }

  /** Taps the row of the credit at position (scrolled into view) and returns its label. */
  private static TextView tapCredit(CreditsActivity credits, int position) {
    RecyclerView list = credits.findViewById(R.id.credits_list);
    list.scrollToPosition(position);
    idle();
    TextView row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.credit_item);
    row.performClick();
    idle();
    return row;
  }

  @Test
  public void listsFourteenCreditsATapOpensTheCreditsTextAndTheLicenceShowsLinks() {
    Intent intent = openFromHelp(com.evtatec.calculator.R.id.help_credits_button);
    CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, intent).setup().get();
    RecyclerView list = credits.findViewById(R.id.credits_list);
    assertEquals(14, list.getAdapter().getItemCount());

    assertEquals("xxHash", tapCredit(credits, 12).getText().toString());
    Intent detail = shadowOf(credits).getNextStartedActivity();
    CreditDetailActivity detailActivity = Robolectric.buildActivity(CreditDetailActivity.class, detail).setup().get();
    idle();
    assertEquals("xxHash", detailActivity.getTitle().toString());
    TextView content = detailActivity.findViewById(R.id.credit_details_content);
    assertTrue(content.getText().toString().contains("BSD 2-Clause"));

    intent = openFromHelp(com.evtatec.calculator.R.id.help_license_button);
    EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
    TextView text = eula.findViewById(R.id.eula_content);
    assertTrue(text.getText().toString().startsWith("Licence agreement"));
    assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
    URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
    assertEquals("https://www.evtatec.com/calculator/eula", links[0].getURL());
  }

  @Test
  @Config(qualifiers = "sw720dp-w1280dp-h800dp")
  public void onALargeScreenATapShowsTheCreditInTheDetailPane() {
    // Help sits in MainActivity's side panel here; it starts the same screen.
    CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class).setup().get();
    TextView first = tapCredit(credits, 0);
    TextView row = tapCredit(credits, 4);

    assertEquals(null, shadowOf(credits).getNextStartedActivity());
    assertTrue(row.isSelected() && !first.isSelected());
    assertEquals("Kotlin", credits.getTitle().toString());
    TextView content = credits.findViewById(R.id.credit_details_content);
    assertTrue(content.getText().toString().contains("Kotlin standard library"));
  }
}
