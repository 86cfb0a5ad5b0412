// Stand-in for the vendor's ink engine (com.evtatec.iink): plain working replacement, see README.
package com.evtatec.iink;

import com.evtatec.iink.graphics.Rectangle;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One text line of a part: its math as typed ("12+30") and whether it was converted, which shows
 * "=" and the result. The line solves plain arithmetic (numbers, + - x * × · / ÷, parentheses)
 * exactly, on fractions, and sin, cos, tan of a parenthesised argument in degrees or radians (the
 * value rounded to 15 significant digits), and lays its tokens out left to right in millimetres.
 */
final class MathLine
{
  static final float ORIGIN_X = 5f;
  static final float ORIGIN_Y = 25f;
  static final float LINE_PITCH = 12f;
  static final float CHAR_WIDTH = 4f;
  static final float GLYPH_HEIGHT = 8f;

  private static final String OPERATORS = "+-x*×·/÷()";
  private static final List<String> FUNCTIONS = Arrays.asList("sin", "cos", "tan");
  private static final MathContext SIGNIFICANT_DIGITS = new MathContext(15);
  private static final Pattern MIXED_TEXT = Pattern.compile("(\\d+)\\s+(\\d+)/(\\d+)");
  private static final Pattern MIXED_LATEX = Pattern.compile("(\\d+)\\s*\\\\frac\\{(\\d+)\\}\\{(\\d+)\\}");
  private static final Pattern FRAC_LATEX = Pattern.compile("\\\\frac\\{([^{}]*)\\}\\{([^{}]*)\\}");

  final String input;
  final boolean solved;

  /** Throws IllegalArgumentException when the input holds something other than the tokens above. */
  MathLine(String input, boolean solved)
  {
    tokenize(input);
    this.input = input;
    this.solved = solved;
  }

  /** "input" or "input=result" (the result is recomputed), blanks ignored; null for an empty input. */
  static MathLine fromText(String text)
  {
    String line = MIXED_TEXT.matcher(text).replaceAll("($1+$2/$3)").replaceAll("\\s+", "");
    int equal = line.indexOf('=');
    String input = equal < 0 ? line : line.substring(0, equal);
    return input.isEmpty() ? null : new MathLine(input, equal >= 0);
  }

  static List<MathLine> fromText(String text, boolean latex)
  {
    List<MathLine> lines = new ArrayList<>();
    for (String row : text.split(latex ? Pattern.quote("\\\\") : "\n"))
    {
      MathLine line = fromText(latex ? latexToText(row) : row);
      if (line != null)
      {
        lines.add(line);
      }
    }
    return lines;
  }

  private static String latexToText(String latex)
  {
    String text = latex.replace("\\left", "").replace("\\right", "")
        .replace("\\times", "×").replace("\\div", "÷").replace("\\cdot", "·")
        .replace("\\,", "").replace("\\;", "").replace("\\!", "").replace("\\ ", "");
    for (String function : FUNCTIONS)
    {
      text = text.replace("\\" + function, function);
    }
    text = MIXED_LATEX.matcher(text).replaceAll("($1+$2/$3)");
    Matcher matcher = FRAC_LATEX.matcher(text);
    while (matcher.find())
    {
      String numerator = matcher.group(1);
      String denominator = matcher.group(2);
      String fraction = numerator.matches("[0-9.]+") && denominator.matches("[0-9.]+")
          ? "(" + numerator + "/" + denominator + ")"
          : "((" + numerator + ")/(" + denominator + "))";
      text = text.substring(0, matcher.start()) + fraction + text.substring(matcher.end());
      matcher = FRAC_LATEX.matcher(text);
    }
    return text.replace("{", "").replace("}", "");
  }

  static List<String> tokenize(String input)
  {
    List<String> tokens = new ArrayList<>();
    int i = 0;
    while (i < input.length())
    {
      char c = input.charAt(i);
      if (isDigit(c))
      {
        int start = i;
        while (i < input.length() && isDigit(input.charAt(i)))
        {
          i++;
        }
        tokens.add(input.substring(start, i));
      }
      else if (OPERATORS.indexOf(c) >= 0)
      {
        tokens.add(String.valueOf(c));
        i++;
      }
      else if (i + 3 <= input.length() && FUNCTIONS.contains(input.substring(i, i + 3)))
      {
        tokens.add(input.substring(i, i + 3));
        i += 3;
      }
      else
      {
        throw new IllegalArgumentException("Unsupported character '" + c + "' in " + input);
      }
    }
    return tokens;
  }

  private static boolean isDigit(char c)
  {
    return (c >= '0' && c <= '9') || c == '.';
  }

  private static boolean isNumber(String token)
  {
    return isDigit(token.charAt(0));
  }

  /**
   * This line, not converted, with piece inserted at the token boundary nearest x (mm); piece is
   * put in parentheses unless it is one (signed) number.
   */
  MathLine insert(MathLine piece, float x)
  {
    List<String> tokens = tokenize(input);
    int best = 0;
    float bestDistance = Float.MAX_VALUE;
    int offset = 0;
    for (int i = 0; i <= tokens.size(); i++)
    {
      float distance = Math.abs(ORIGIN_X + offset * CHAR_WIDTH - x);
      if (distance < bestDistance)
      {
        best = offset;
        bestDistance = distance;
      }
      if (i < tokens.size())
      {
        offset += tokens.get(i).length();
      }
    }
    List<String> pieceTokens = tokenize(piece.input);
    boolean number = pieceTokens.size() == 1
        || (pieceTokens.size() == 2 && "+-".contains(pieceTokens.get(0)) && isNumber(pieceTokens.get(1)));
    String text = number ? piece.input : "(" + piece.input + ")";
    return new MathLine(input.substring(0, best) + text + input.substring(best), false);
  }

  // --- solving, on reduced fractions {numerator, denominator > 0} ---

  /**
   * The exact value, or null when the line cannot be solved (incomplete, unbalanced, x/0); angles
   * are in degrees unless radians is set.
   */
  static BigInteger[] evaluate(String input, boolean radians)
  {
    try
    {
      Parser parser = new Parser(tokenize(input), radians);
      BigInteger[] value = parser.expression();
      if (parser.position != parser.tokens.size())
      {
        return null;
      }
      return value;
    }
    catch (ArithmeticException | NumberFormatException e)
    {
      return null;
    }
  }

  private static BigInteger[] fraction(BigInteger numerator, BigInteger denominator)
  {
    if (denominator.signum() == 0)
    {
      throw new ArithmeticException("division by zero");
    }
    if (denominator.signum() < 0)
    {
      numerator = numerator.negate();
      denominator = denominator.negate();
    }
    BigInteger gcd = numerator.gcd(denominator);
    return new BigInteger[] { numerator.divide(gcd), denominator.divide(gcd) };
  }

  private static final class Parser
  {
    final List<String> tokens;
    final boolean radians;
    int position;

    Parser(List<String> tokens, boolean radians)
    {
      this.tokens = tokens;
      this.radians = radians;
    }

    private boolean peek(String operators)
    {
      return position < tokens.size() && tokens.get(position).length() == 1
          && operators.contains(tokens.get(position));
    }

    private String next()
    {
      if (position >= tokens.size())
      {
        throw new ArithmeticException("incomplete");
      }
      return tokens.get(position++);
    }

    BigInteger[] expression()
    {
      BigInteger[] value = term();
      while (peek("+-"))
      {
        boolean minus = next().equals("-");
        BigInteger[] right = term();
        BigInteger numerator = right[0].multiply(value[1]);
        value = fraction(value[0].multiply(right[1]).add(minus ? numerator.negate() : numerator),
            value[1].multiply(right[1]));
      }
      return value;
    }

    BigInteger[] term()
    {
      BigInteger[] value = factor();
      while (peek("x*×·/÷"))
      {
        String operator = next();
        BigInteger[] right = factor();
        value = operator.equals("/") || operator.equals("÷")
            ? fraction(value[0].multiply(right[1]), value[1].multiply(right[0]))
            : fraction(value[0].multiply(right[0]), value[1].multiply(right[1]));
      }
      return value;
    }

    BigInteger[] factor()
    {
      String token = next();
      switch (token)
      {
        case "-":
          BigInteger[] value = factor();
          return new BigInteger[] { value[0].negate(), value[1] };
        case "+":
          return factor();
        case "(":
          BigInteger[] inner = expression();
          if (!next().equals(")"))
          {
            throw new ArithmeticException("unbalanced");
          }
          return inner;
        case "sin":
        case "cos":
        case "tan":
          if (!peek("("))
          {
            throw new ArithmeticException("argument expected");
          }
          BigInteger[] argument = factor();
          double angle = new BigDecimal(argument[0]).divide(new BigDecimal(argument[1]), MathContext.DECIMAL64).doubleValue();
          angle = radians ? angle : Math.toRadians(angle);
          double result = token.equals("sin") ? Math.sin(angle) : token.equals("cos") ? Math.cos(angle) : Math.tan(angle);
          return exact(new BigDecimal(result).round(SIGNIFICANT_DIGITS));
        default:
          if (!isNumber(token))
          {
            throw new ArithmeticException("operand expected");
          }
          return exact(new BigDecimal(token));
      }
    }

    private static BigInteger[] exact(BigDecimal number)
    {
      BigDecimal scaled = number.setScale(Math.max(number.scale(), 0));
      return fraction(scaled.unscaledValue(), BigInteger.TEN.pow(scaled.scale()));
    }
  }

  /** Notations a value can be shown in: an integer only as decimal, a fraction also as rational, mixed if > 1. */
  static List<String> notations(BigInteger[] value)
  {
    if (value[1].equals(BigInteger.ONE))
    {
      return new ArrayList<>(Arrays.asList("decimal"));
    }
    if (value[0].abs().compareTo(value[1]) > 0)
    {
      return new ArrayList<>(Arrays.asList("decimal", "rational", "mixed"));
    }
    return new ArrayList<>(Arrays.asList("decimal", "rational"));
  }

  // --- layout ---

  /**
   * Builds the line's block under root, at line position index. The result is shown in mode
   * ("decimal", "rational", "mixed"), decimals rounded to digits with rounding, angles in radians if set.
   */
  ContentBlock layout(ContentBlock root, int index, String mode, int digits, RoundingMode rounding, boolean radians)
  {
    Builder builder = new Builder(ORIGIN_Y + index * LINE_PITCH);
    ContentBlock line = builder.open(root, root.getId() + "/" + index, "line");
    line.lineIndex = index;
    List<String> tokens = tokenize(input);
    for (int i = 0; i < tokens.size(); i++)
    {
      String token = tokens.get(i);
      String previous = i == 0 ? null : tokens.get(i - 1);
      boolean sign = (token.equals("+") || token.equals("-")) && i + 1 < tokens.size()
          && isNumber(tokens.get(i + 1))
          && (previous == null || (!isNumber(previous) && !previous.equals(")")));
      if (sign)
      {
        float start = builder.x;
        ContentBlock signed = builder.open(line, null, token);
        builder.glyph(signed, token, false);
        builder.leaf(signed, "number", tokens.get(++i), false);
        builder.close(signed, start, token + signed.children.get(0).text, token + signed.children.get(0).latex);
        signed.formattedNumber = true;
      }
      else
      {
        builder.leaf(line, isNumber(token) ? "number" : token, token, false);
      }
    }
    if (solved)
    {
      builder.leaf(line, "=", "=", true);
      BigInteger[] value = evaluate(input, radians);
      if (value == null)
      {
        builder.leaf(line, "?", "?", true);
      }
      else
      {
        builder.result(line, value, mode, digits, rounding).notations = notations(value);
        line.notations = notations(value);
      }
    }
    StringBuilder text = new StringBuilder();
    StringBuilder latex = new StringBuilder();
    for (ContentBlock child : line.children)
    {
      text.append(child.text);
      latex.append(child.latex);
    }
    builder.close(line, ORIGIN_X, text.toString(), latex.toString());
    line.generated = solved;
    line.formattedNumber = !solved && line.children.size() == 1 && line.children.get(0).formattedNumber;
    return line;
  }

  private static String latexOf(String token)
  {
    switch (token)
    {
      case "x":
      case "*":
      case "×":
        return "\\times";
      case "÷":
        return "\\div";
      case "·":
        return "\\cdot";
      default:
        return FUNCTIONS.contains(token) ? "\\" + token : token;
    }
  }

  /** Places blocks left to right on one line, starting at ORIGIN_X. */
  private static final class Builder
  {
    final float y;
    float x = ORIGIN_X;

    Builder(float y)
    {
      this.y = y;
    }

    ContentBlock open(ContentBlock parent, String id, String type)
    {
      ContentBlock block = new ContentBlock(id != null ? id : parent.getId() + "." + parent.children.size(), type, parent);
      block.conversionState.add(ConversionState.DIGITAL_EDIT);
      return block;
    }

    void close(ContentBlock block, float start, String text, String latex)
    {
      block.box = new Rectangle(start, y, x - start, GLYPH_HEIGHT);
      block.text = text;
      block.latex = latex;
    }

    /** Adds a glyph at the cursor to block and all its ancestors, and moves the cursor on. */
    void glyph(ContentBlock block, String label, boolean generated)
    {
      ContentBlock.Glyph glyph = new ContentBlock.Glyph(label, new Rectangle(x, y, CHAR_WIDTH, GLYPH_HEIGHT), generated);
      for (ContentBlock b = block; b != null; b = b.getParent())
      {
        b.glyphs.add(glyph);
      }
      x += CHAR_WIDTH;
    }

    ContentBlock leaf(ContentBlock parent, String type, String text, boolean generated)
    {
      float start = x;
      ContentBlock block = open(parent, null, type);
      for (int i = 0; i < text.length(); i++)
      {
        glyph(block, text.substring(i, i + 1), generated);
      }
      close(block, start, text, latexOf(text));
      block.generated = generated;
      block.formattedNumber = type.equals("number");
      return block;
    }

    ContentBlock result(ContentBlock parent, BigInteger[] value, String mode, int digits, RoundingMode rounding)
    {
      boolean integer = value[1].equals(BigInteger.ONE);
      if (integer || !(mode.equals("rational") || mode.equals("mixed")))
      {
        String decimal = integer ? value[0].toString()
            : new BigDecimal(value[0]).divide(new BigDecimal(value[1]), digits, rounding)
                .stripTrailingZeros().toPlainString();
        if (!decimal.startsWith("-"))
        {
          return leaf(parent, "number", decimal, true);
        }
        float start = x;
        ContentBlock signed = open(parent, null, "-");
        glyph(signed, "-", true);
        ContentBlock number = leaf(signed, "number", decimal.substring(1), true);
        return finishResult(signed, start, "-" + number.text, "-" + number.latex);
      }
      if (value[0].signum() < 0)
      {
        float start = x;
        ContentBlock signed = open(parent, null, "-");
        glyph(signed, "-", true);
        ContentBlock magnitude = fraction(signed, new BigInteger[] { value[0].negate(), value[1] }, mode);
        return finishResult(signed, start, "-" + magnitude.text, "-" + magnitude.latex);
      }
      return fraction(parent, value, mode);
    }

    private ContentBlock fraction(ContentBlock parent, BigInteger[] value, String mode)
    {
      float start = x;
      BigInteger whole = value[0].divide(value[1]);
      if (mode.equals("mixed") && whole.signum() > 0)
      {
        ContentBlock mixed = open(parent, null, "mixed");
        ContentBlock wholeBlock = leaf(mixed, "number", whole.toString(), true);
        x += CHAR_WIDTH / 2;
        ContentBlock rest = fraction(mixed, new BigInteger[] { value[0].mod(value[1]), value[1] }, "rational");
        return finishResult(mixed, start, wholeBlock.text + " " + rest.text, wholeBlock.latex + rest.latex);
      }
      ContentBlock fraction = open(parent, null, "fraction");
      ContentBlock numerator = leaf(fraction, "number", value[0].toString(), true);
      glyph(fraction, "/", true);
      ContentBlock denominator = leaf(fraction, "number", value[1].toString(), true);
      return finishResult(fraction, start, numerator.text + "/" + denominator.text,
          "\\frac{" + numerator.latex + "}{" + denominator.latex + "}");
    }

    private ContentBlock finishResult(ContentBlock block, float start, String text, String latex)
    {
      close(block, start, text, latex);
      block.generated = true;
      block.formattedNumber = true;
      return block;
    }
  }
}
