/*
 * Parses a restricted tag query once and then tests item tag sets against it. parse returns an
 * empty Optional rather than throwing for any input it does not accept, including null and
 * expressions over 512 characters.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small subset of Bedrock Molang: only query.any_tag / query.all_tags calls
 * with quoted tag arguments are accepted.
 */
public final class MolangTagQuery {
    private static final int MAX_EXPRESSION_LENGTH = 512;
    private static final int MAX_TAGS = 16;
    /**
     * Must match the whole string, and the function name is matched case-insensitively. The
     * argument text runs greedily up to the last closing parenthesis.
     */
    private static final Pattern CALL = Pattern.compile(
        "^\\s*(?:query|q)\\.(any_tag|all_tags)\\s*\\((.*)\\)\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );
    /**
     * Each argument must be a single-quoted tag of letters, digits and _:.-/, with optional spaces
     * around the quotes.
     */
    private static final Pattern TAG = Pattern.compile("^\\s*'([a-zA-Z0-9_:.\\-/]+)'\\s*$");

    private final boolean all;
    private final List<String> tags;

    private MolangTagQuery(final boolean all, final List<String> tags) {
        this.all = all;
        this.tags = List.copyOf(tags);
    }

    public static Optional<MolangTagQuery> parse(final String expression) {
        if (expression == null || expression.length() > MAX_EXPRESSION_LENGTH) {
            return Optional.empty();
        }

        final Matcher call = CALL.matcher(expression);
        if (!call.matches()) {
            return Optional.empty();
        }

        // Limit -1 keeps empty pieces, so an empty argument list or a trailing comma produces an
        // empty piece that TAG rejects.
        final String[] arguments = call.group(2).split(",", -1);
        // Rejects queries with 17 or more arguments.
        if (arguments.length == 0 || arguments.length > MAX_TAGS) {
            return Optional.empty();
        }

        final List<String> tags = new ArrayList<>(arguments.length);
        for (final String argument : arguments) {
            final Matcher tag = TAG.matcher(argument);
            if (!tag.matches()) {
                return Optional.empty();
            }
            tags.add(tag.group(1));
        }

        // any_tag and all_tags differ only in this flag; the captured group keeps its original
        // case, which is why equalsIgnoreCase is used.
        return Optional.of(new MolangTagQuery("all_tags".equalsIgnoreCase(call.group(1)), tags));
    }

    /**
     * For example, tags a and b match the set {a} under any_tag, but all_tags needs both a and b
     * to be present.
     */
    public boolean matches(final Set<String> itemTags) {
        return this.all
            ? itemTags.containsAll(this.tags)
            : this.tags.stream().anyMatch(itemTags::contains);
    }
}
