/*
 * Evaluates a small expression language over JSON values. A precedence-climbing parser walks the
 * input string once and folds each operator into a JsonElement as it goes, without building a
 * tree. Operands are literals, quoted strings, variables starting with # or $, parenthesised
 * groups, unary not and unary minus. The only mutable state is the read offset and a nesting
 * depth, so each evaluate call uses a fresh instance. Strings that look numeric become ints or
 * floats, and truth and text define how any value reads as a boolean or as a string.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class UiExpression {
    /**
     * Caps both the character count and the UTF-8 byte count of every string built by
     * concatenation, stripping or truncation; a larger result raises IllegalArgumentException.
     */
    private static final int MAX_STRING_BYTES = 1024 * 1024;
    private static final Pattern INTEGER_PREFIX = Pattern.compile("^[\\t\\n\\r ]*[+-]?[0-9]+");
    /**
     * Matches a whole decimal with a dot on at least one side and an optional exponent; plain
     * digits never match, so '12' is left to the integer rule.
     */
    private static final Pattern FLOAT_VALUE = Pattern.compile("[+-]?(?:[0-9]+\\.[0-9]*|[0-9]*\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
    /**
     * Left operand of * such as '%.3s', whose one to five digits give the number of UTF-8 bytes to
     * keep from the right operand.
     */
    private static final Pattern STRING_PREFIX = Pattern.compile("%\\.[0-9]{1,5}s");
    private final String input;
    private final Function<String, JsonElement> values;
    /**
     * Read cursor shared by every parsing method; expression rewinds it after peeking at an
     * operator that binds too weakly.
     */
    private int offset;
    /**
     * Count of open expression calls, checked against 64 to bound recursion on inputs such as
     * deeply nested parentheses.
     */
    private int depth;

    private UiExpression(final String input, final Function<String, JsonElement> values) {
        if (input.length() > 8192) throw new IllegalArgumentException("UI expression is too long");
        this.input = input;
        this.values = values;
    }

    public static JsonElement evaluate(final String input, final Map<String, JsonElement> values) {
        // Names absent from the map read as JSON null; lookups use the full token, including its
        // leading # or $.
        return evaluate(input, key -> values.getOrDefault(key, JsonNull.INSTANCE));
    }

    public static JsonElement evaluate(final String input, final Function<String, JsonElement> values) {
        final UiExpression parser = new UiExpression(input, values);
        final JsonElement result = parser.expression(0);
        // Text left over after the top-level expression, other than whitespace, is an error, so '1
        // )' or '1 2' fails instead of returning 1.
        parser.space();
        if (parser.offset != input.length()) throw new IllegalArgumentException("Unexpected UI expression token");
        return result;
    }

    /**
     * Null and JSON null are false, arrays are true when non-empty, objects are false, numbers are
     * true when non-zero and strings are true when non-empty, so the string '0' is true.
     */
    public static boolean truth(final JsonElement value) {
        if (value == null || value.isJsonNull()) return false;
        if (!value.isJsonPrimitive()) return value.isJsonArray() && !value.getAsJsonArray().isEmpty();
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsDouble() != 0.0D;
        return !primitive.getAsString().isEmpty();
    }

    /**
     * Arrays and objects give their JSON serialisation, while primitives give their plain form.
     */
    public static String text(final JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * Each operator whose precedence is at least minimum is applied to a right side parsed at
     * precedence + 1, which makes equal levels left-associative. For '1 - 2 - 3' the inner call
     * stops at the second '-' (3 < 4) and returns 2, giving (1 - 2) - 3 = -4.
     */
    private JsonElement expression(final int minimum) {
        if (++this.depth > 64) throw new IllegalArgumentException("UI expression is too deep");
        try {
            var left = this.atom();
            while (true) {
                this.space();
                var start = this.offset;
                var operator = this.operator();
                var precedence = precedence(operator);
                // A weaker operator, or none at all (precedence -1), belongs to an outer call, so
                // the cursor goes back to before it.
                if (precedence < minimum) {
                    this.offset = start;
                    return left;
                }
                left = apply(operator, left, this.expression(precedence + 1));
            }
        } finally {
            // Runs on both return and exception, so depth counts only the calls still open.
            this.depth--;
        }
    }

    private JsonElement atom() {
        this.space();
        // The operand is parsed at minimum 6, above every binary precedence, so not takes a single
        // atom: 'not $a and $b' is (not $a) and $b.
        if (this.word("not")) return new JsonPrimitive(!truth(this.expression(6)));
        if (this.take('(')) {
            var value = this.expression(0);
            this.space();
            if (!this.take(')')) throw new IllegalArgumentException("Unclosed UI expression");
            return value;
        }
        // Binds to the next atom only and yields a double, so '-2 * 3' is (-2) * 3.
        if (this.take('-')) return number(-numeric(this.atom()));
        if (this.take('\'')) {
            var value = new StringBuilder();
            while (this.offset < this.input.length()) {
                char character = this.input.charAt(this.offset++);
                if (character == '\'') return new JsonPrimitive(value.toString());
                // A backslash copies the next character literally, so \' embeds a quote; a
                // backslash at the very end is kept and the string is then reported unclosed.
                if (character != '\\' || this.offset >= this.input.length()) value.append(character);
                else value.append(this.input.charAt(this.offset++));
            }
            throw new IllegalArgumentException("Unclosed UI string");
        }
        int start = this.offset;
        while (this.offset < this.input.length()) {
            var character = this.input.charAt(this.offset);
            // Tokens run over letters, digits and _ $ # . :, so a name such as #title.text or a
            // number such as 1.5 forms one token.
            if (!Character.isLetterOrDigit(character) && "_$#.:".indexOf(character) < 0) break;
            this.offset++;
        }
        if (start == this.offset) throw new IllegalArgumentException("Missing UI expression value");
        var token = this.input.substring(start, this.offset);
        if ("true".equals(token) || "false".equals(token)) return new JsonPrimitive(Boolean.parseBoolean(token));
        // A lookup that returns Java null reads as JSON null.
        if (token.charAt(0) == '#' || token.charAt(0) == '$') {
            final JsonElement value = this.values.apply(token);
            return value == null ? JsonNull.INSTANCE : value;
        }
        // Any other token must parse as a double and is then typed by generated, so '5' gives the
        // int 5 and '1.5' the float 1.5, while a name such as abc is rejected.
        try {
            Double.parseDouble(token);
            return generated(token);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Unsupported UI expression value", exception);
        }
    }

    /**
     * Keywords are tried before symbols. Characters outside the operator set, such as ')', give
     * the empty string and are not consumed.
     */
    private String operator() {
        if (this.word("or")) return "or";
        if (this.word("and")) return "and";
        if (this.offset >= this.input.length() || "=<>+-*/".indexOf(this.input.charAt(this.offset)) < 0) return "";
        char operator = this.input.charAt(this.offset++);
        // Only < and > combine with a following =; a lone = is equality.
        if ((operator == '<' || operator == '>') && this.take('=')) return "" + operator + '=';
        return Character.toString(operator);
    }

    /**
     * Higher numbers bind tighter.
     */
    private static int precedence(final String operator) {
        return switch (operator) {
            case "or" -> 0;
            case "and" -> 1;
            case "=", "<", ">", "<=", ">=" -> 2;
            case "+", "-" -> 3;
            case "*", "/" -> 4;
            default -> -1;
        };
    }

    private static JsonElement apply(final String operator, final JsonElement left, final JsonElement right) {
        var strings = isString(left) || isString(right);
        JsonElement element = switch (operator) {
            case "or" -> new JsonPrimitive(truth(left) || truth(right));
            case "and" -> new JsonPrimitive(truth(left) && truth(right));
            // With both sides non-null, two strings compare as text, a string against a non-string
            // is equal only when the string is empty and the other side is numerically zero, and
            // two non-strings compare numerically. If either side is null, text is compared when
            // either side is a string (null reads as ''), otherwise numbers are (null reads as 0),
            // so $missing = 0 is true.
            case "=" -> new JsonPrimitive(left != null && !left.isJsonNull() && right != null && !right.isJsonNull() ? strings ? isString(left) && isString(right) ? text(left).equals(text(right)) : isString(left) ? text(left).isEmpty() && numeric(right) == 0.0D : text(right).isEmpty() && numeric(left) == 0.0D : numeric(left) == numeric(right) : strings ? text(left).equals(text(right)) : numeric(left) == numeric(right));
            // With a string on either side the texts are joined and re-typed, so '1' + 2 gives the
            // int 12.
            case "+" -> strings ? generated(text(left) + text(right)) : arithmetic(numeric(left) + numeric(right), left, right);
            // Between two strings every occurrence of the right text is removed, so 'a-b-c' - '-'
            // gives 'abc'; with one string side, the left text comes back unchanged.
            case "-" -> strings ? generated(isString(left) && isString(right) ? text(left).replace(text(right), "") : text(left)) : arithmetic(numeric(left) - numeric(right), left, right);
            // '%.3s' * 'abcdef' gives 'abc'. Any other string on the left gives '', and a string
            // only on the right returns the left operand as it is.
            case "*" -> isString(left) && STRING_PREFIX.matcher(text(left)).matches() ? truncate(text(right), Integer.parseInt(text(left).substring(2, text(left).length() - 1))) : isString(left) ? new JsonPrimitive("") : isString(right) ? left : arithmetic(numeric(left) * numeric(right), left, right);
            case "/" -> {
                if (isString(left) || isString(right)) throw new IllegalArgumentException("Unsupported UI string division");
                // Division by zero gives an infinite or NaN double, which arithmetic rejects; with
                // integral operands the int cast truncates, so 7 / 2 gives 3.
                yield arithmetic(numeric(left) / numeric(right), left, right);
            }
            // Comparisons always go through numeric, so a non-numeric string counts as 0.
            case "<" -> new JsonPrimitive(numeric(left) < numeric(right));
            case ">" -> new JsonPrimitive(numeric(left) > numeric(right));
            case "<=" -> new JsonPrimitive(numeric(left) <= numeric(right));
            case ">=" -> new JsonPrimitive(numeric(left) >= numeric(right));
            default -> throw new IllegalArgumentException("Unsupported UI operator");
        };
        return element;
    }

    /**
     * Cuts at a byte count; the String constructor puts a replacement character for a partly cut
     * multi-byte character. The result is re-typed, so '%.2s' * '123' gives the int 12.
     */
    private static JsonElement truncate(final String value, final int count) {
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        return generated(new String(Arrays.copyOf(bytes, Math.min(count, bytes.length)), StandardCharsets.UTF_8));
    }

    private static JsonElement generated(final String value) {
        // The character count is a cheap first bound, since the UTF-8 form is never shorter than
        // it.
        if (value.length() > MAX_STRING_BYTES || value.getBytes(StandardCharsets.UTF_8).length > MAX_STRING_BYTES) throw new IllegalArgumentException("UI expression string exceeds limits");
        // A leading integer wins over the rest of the text, ' 42abc' gives 42 and '1' + '2' gives
        // 12, unless the whole text is a decimal such as '1.5' or '.5', which is a float.
        var integer = INTEGER_PREFIX.matcher(value);
        if (integer.find() && !FLOAT_VALUE.matcher(value).matches()) {
            try {
                // trim drops the leading whitespace the pattern allows; digits beyond int range
                // raise IllegalArgumentException.
                return new JsonPrimitive(Integer.parseInt(integer.group().trim()));
            } catch (NumberFormatException exception) {
                throw new IllegalArgumentException("UI integer exceeds native bounds", exception);
            }
        }
        // A decimal that overflows float, such as one with a huge exponent, falls through and
        // stays a string.
        if (FLOAT_VALUE.matcher(value).matches()) {
            float result = Float.parseFloat(value);
            if (Float.isFinite(result)) return new JsonPrimitive(result);
        }
        return value.equals("true") || value.equals("false") ? new JsonPrimitive(Boolean.parseBoolean(value)) : new JsonPrimitive(value);
    }

    private static boolean isString(final JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /**
     * Booleans count as 1 or 0, and text that does not parse as a double, including arrays and
     * objects, counts as 0.
     */
    private static double numeric(final JsonElement value) {
        if (value == null || value.isJsonNull()) return 0.0D;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean() ? 1.0D : 0.0D;
        try {
            return Double.parseDouble(text(value));
        } catch (NumberFormatException exception) {
            return 0.0D;
        }
    }

    /**
     * The result is an int only when both operands are integral, otherwise a float, so 2 + 1.5
     * gives 2.5 and true + 1 gives 2. The range check runs before the cast, so an out-of-range
     * result is an error rather than a clamped value.
     */
    private static JsonElement arithmetic(final double value, final JsonElement left, final JsonElement right) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite UI expression result");
        boolean integral = integralOperand(left) && integralOperand(right);
        if (integral) {
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) throw new IllegalArgumentException("UI integer exceeds native bounds");
            return new JsonPrimitive((int) value);
        }
        return new JsonPrimitive((float) value);
    }

    private static boolean integralOperand(final JsonElement value) {
        // An int 5 prints as '5' and qualifies, a float 2.0 prints as '2.0' and does not; JSON
        // null is not a primitive, so null + 1 gives a float.
        return value.isJsonPrimitive() && (value.getAsJsonPrimitive().isBoolean() || value.getAsJsonPrimitive().isNumber() && value.toString().matches("-?[0-9]+"));
    }

    private static JsonElement number(final double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite UI expression result");
        return new JsonPrimitive(value);
    }

    private void space() {
        while (this.offset < this.input.length() && Character.isWhitespace(this.input.charAt(this.offset))) this.offset++;
    }

    private boolean take(final char character) {
        if (this.offset < this.input.length() && this.input.charAt(this.offset) == character) {
            this.offset++;
            return true;
        }
        return false;
    }

    private boolean word(final String word) {
        // Matches only when the input ends or the next character is not a letter, digit or
        // underscore, so 'order' is not read as 'or'; on failure the cursor is unchanged.
        if (!this.input.startsWith(word, this.offset) || this.offset + word.length() != this.input.length() && (Character.isLetterOrDigit(this.input.charAt(this.offset + word.length())) || this.input.charAt(this.offset + word.length()) == '_')) return false;
        this.offset += word.length();
        return true;
    }

}
