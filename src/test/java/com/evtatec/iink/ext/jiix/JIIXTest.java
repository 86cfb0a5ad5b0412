/*
 * Checks the JIIX model against hand-built Math documents. It first covers what fromString does
 * with null, malformed and empty input, the flags it derives (generated result, number, converted,
 * formatted number) and the available notations. It then checks that resize and translate move
 * every box and stroke point, and that toString output parses back to the same values. The math
 * helper wraps a notations fragment and any expressions in one Math object with scale 1.5, so the
 * cases differ only in their expressions.
 */
package com.evtatec.iink.ext.jiix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evtatec.iink.graphics.Point;

import org.junit.Test;

import java.util.Arrays;

public class JIIXTest {

  /**
   * A generated, unformatted line with one glyph box and a two-point stroke; every coordinate
   * expected in the second test is derived from these numbers.
   */
  private static final String SOLVED_LINE = "{\"type\":\"line\",\"id\":\"p/0\",\"label\":\"7/2=3.5\",\"generated\":true,"
      + "\"formatted-number\":false,\"bounding-box\":{\"x\":10,\"y\":20,\"width\":30,\"height\":8},"
      + "\"items\":[{\"type\":\"glyph\",\"label\":\"7\",\"bounding-box\":{\"x\":12,\"y\":21,\"width\":4,\"height\":6}},"
      + "{\"type\":\"stroke\",\"x\":[9,14],\"y\":[22,25]}]}";
  private static final String NUMBER = "{\"type\":\"number\",\"label\":\"42\",\"formatted-number\":true}";
  private static final String INK = "{\"type\":\"ink\",\"label\":\"\"}";

  /**
   * The notations fragment is pasted straight before "expressions", so it must be empty or end
   * with a comma, as ALL_NOTATIONS does.
   */
  private static String math(String notations, String... expressions) {
    return "{\"type\":\"Math\",\"id\":\"p\",\"version\":\"1\",\"scale\":1.5," + notations
        + "\"expressions\":[" + String.join(",", expressions) + "]}";
  }

  private static final String ALL_NOTATIONS = "\"available-notations\":[\"decimal\",\"rational\",\"mixed\"],";

  @Test
  public void parsesAndAppliesItsRules() {
    assertNull(JIIX.fromString(null));
    assertThrows(IllegalStateException.class, () -> JIIX.fromString("not json"));
    // An object with no expressions is expected to parse, with every flag false rather than an
    // exception.
    JIIX empty = JIIX.fromString("{}");
    assertFalse(empty.hasGenerated() || empty.hasNumber() || empty.isConverted() || empty.isFormattedNumber());

    JIIX solved = JIIX.fromString(math(ALL_NOTATIONS, SOLVED_LINE));
    assertTrue(solved.hasGenerated());
    assertFalse(solved.hasNumber());
    assertTrue(solved.isConverted());
    assertFalse(solved.isFormattedNumber());
    assertEquals(Arrays.asList("decimal", "rational", "mixed"), solved.availableNotations);
    assertEquals("7/2=3.5", solved.expressions.get(0).label);

    // A lone formatted number counts as formatted both for the document and for its expression;
    // without an "available-notations" key the list stays null.
    JIIX number = JIIX.fromString(math("", NUMBER));
    assertTrue(number.hasNumber() && number.isFormattedNumber() && number.expressions.get(0).isFormattedNumber());
    assertFalse(number.hasGenerated());
    assertNull(number.availableNotations);

    // Adding an ink expression with an empty label is expected to clear isFormattedNumber and
    // isConverted while hasNumber stays true.
    JIIX numberAndInk = JIIX.fromString(math("", NUMBER, INK));
    assertTrue(numberAndInk.hasNumber());
    assertFalse(numberAndInk.isFormattedNumber());
    assertFalse(numberAndInk.isConverted());
  }

  @Test
  public void resizeAndTranslateMoveEverythingAndToStringImportsBack() {
    JIIX jiix = JIIX.fromString(math(ALL_NOTATIONS, SOLVED_LINE));
    // Doubling scales everything: scale 1.5 becomes 3, box (10,20,30,8) becomes (20,40,60,16),
    // glyph (12,21,4,6) becomes (24,42,8,12), and stroke point (9,22) becomes (18,44).
    jiix.resize(2);
    assertEquals(3.0, jiix.scale, 0);
    JIIX.Expression line = jiix.expressions.get(0);
    assertBox(line.boundingBox, 20, 40, 60, 16);
    assertBox(line.items.get(0).boundingBox, 24, 42, 8, 12);
    assertEquals(18, line.items.get(1).x[0], 0);
    assertEquals(44, line.items.get(1).y[0], 0);

    // The top-left corner of everything (stroke x 18, box y 40) lands on point - offset = (100, 50).
    jiix.translate(new Point(5, 10), new Point(105, 60));
    // The shift is (+82, +10) and sizes stay the same: the line box x 20 becomes 102 and y 40
    // becomes 50, the glyph moves from (24,42) to (106,52), and the stroke point from (18,44) to
    // (100,54).
    assertBox(line.boundingBox, 102, 50, 60, 16);
    assertBox(line.items.get(0).boundingBox, 106, 52, 8, 12);
    assertEquals(100, line.items.get(1).x[0], 0);
    assertEquals(54, line.items.get(1).y[0], 0);

    String json = jiix.toString();
    assertTrue(json.contains("\"available-notations\"") && json.contains("\"bounding-box\""));
    JIIX back = JIIX.fromString(json);
    assertEquals(3.0, back.scale, 0);
    assertEquals(jiix.availableNotations, back.availableNotations);
    assertTrue(back.hasGenerated() && back.isConverted());
    assertEquals("7/2=3.5", back.expressions.get(0).label);
    assertBox(back.expressions.get(0).boundingBox, 102, 50, 60, 16);
    assertEquals("glyph", back.expressions.get(0).items.get(0).type);
    // The second stroke x was 14; doubled it is 28, and shifted by 82 it is 110.
    assertEquals(110, back.expressions.get(0).items.get(1).x[1], 0);
    // The formatted-number flag also has to survive a toString round trip.
    assertTrue(JIIX.fromString(JIIX.fromString(math("", NUMBER)).toString()).isFormattedNumber());
  }

  /**
   * A delta of 0 demands exact float equality, which holds here because every expected value is a
   * small integer.
   */
  private static void assertBox(JIIX.BoundingBox box, float x, float y, float width, float height) {
    assertEquals(x, box.x, 0);
    assertEquals(y, box.y, 0);
    assertEquals(width, box.width, 0);
    assertEquals(height, box.height, 0);
  }
}
