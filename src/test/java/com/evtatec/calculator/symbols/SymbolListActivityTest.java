package com.evtatec.calculator.symbols;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.navigation.NavigationActivity;
import com.evtatec.calculator.tutorial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class SymbolListActivityTest {

  /** Opens the Help tab of the navigation screen and taps one of its buttons: the screen it starts. */
  static Intent openFromHelp(int buttonId) {
    NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get();
    navigation.findViewById(com.evtatec.calculator.R.id.nav_menu_help_item).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    navigation.findViewById(buttonId).performClick();
    return shadowOf(navigation).getNextStartedActivity();
  }

  @Test
  public void listsEachCategoryFollowedByItsSymbols() {
    Intent intent = openFromHelp(com.evtatec.calculator.R.id.help_symbols_button);
    SymbolListActivity activity = Robolectric.buildActivity(SymbolListActivity.class, intent).setup().get();
    RecyclerView list = activity.findViewById(R.id.math_symbol_list);

    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      list.scrollToPosition(i);
      shadowOf(Looper.getMainLooper()).idle();
      rows.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText()).append('\n');
    }
    assertEquals("Basic operations\n+        −        ×        ÷        =\n"
        + "Powers and roots\nx²        xⁿ        √        ⁿ√\n"
        + "Other operations\n%        !        |x|\n"
        + "Brackets\n( )        [ ]        { }\n"
        + "Trigonometry\nsin        cos        tan\n"
        + "Inverse trigonometry\nasin        acos        atan\n"
        + "Logarithms\nlog        ln\n"
        + "Constants\nπ        e\n", rows.toString());
  }
}
