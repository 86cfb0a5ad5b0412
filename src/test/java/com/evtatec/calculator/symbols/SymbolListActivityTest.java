/*
 * Robolectric test that the symbol list opened from Help shows eight category rows, each followed
 * by one row of its symbols separated by wide spaces. Every row is read as a TextView, and all
 * rows are joined with newlines and compared to one expected string, so any change to the
 * categories, their order, the symbols or the spacing fails it.
 */
package com.evtatec.calculator.symbols;

import static com.evtatec.calculator.TestScreens.openFromHelp;
import static com.evtatec.calculator.TestScreens.row;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtatec.calculator.EngineApp;
import com.evtatec.calculator.tutorial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = EngineApp.class)
public class SymbolListActivityTest {

  @Test
  public void listsEachCategoryFollowedByItsSymbols() {
    SymbolListActivity activity = openFromHelp(com.evtatec.calculator.R.id.help_symbols_button, SymbolListActivity.class);
    // math_symbol_list resolves through the tutorial package's R imported above, while the Help
    // button id uses the calculator's R written out in full.
    RecyclerView list = activity.findViewById(R.id.math_symbol_list);

    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
      // row scrolls each position into view first, so rows below the screen are bound before their
      // text is read.
      rows.append(((TextView) row(list, i)).getText()).append('\n');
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
