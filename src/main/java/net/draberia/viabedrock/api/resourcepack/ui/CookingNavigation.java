/*
 * Computes tab and layout moves for a cooking recipe-book screen as pure functions of the caller's
 * state. tabs builds the visible tab cycle, and tab and moveTab step through it. moveLayout cycles
 * the layouts, and the records report whether the view must refresh.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CookingNavigation {

    private CookingNavigation() {
    }

    public enum Direction {
        PREVIOUS,
        NEXT
    }

    public static String tabLabel(final int tab, final CookingUi.Family family, final boolean filtering) {
        Objects.requireNonNull(family);
        return switch (tab) {
            case 1 -> "furnaceScreen.tab.food";
            case 2 -> "furnaceScreen.tab.items";
            case 3 -> "furnaceScreen.tab.blocks";
            // Tab 4 picks a filter key only while filtering, and tabs outside 1..5 get an empty
            // key.
            case 4 -> !filtering ? "craftingScreen.tab.allRecipes"
                : family == CookingUi.Family.SMOKER ? "furnaceScreen.tab.search.filterSmoker"
                : "furnaceScreen.tab.search.filterFurnace";
            case 5 -> "craftingScreen.tab.survival";
            default -> "";
        };
    }

    public static List<Integer> tabs(final boolean forcedRecipeBook, final int food, final int items, final int blocks) {
        final List<Integer> tabs = new ArrayList<>(5);
        if (forcedRecipeBook) {
            tabs.add(4);
        }
        if (food > 0) {
            tabs.add(1);
        }
        if (items > 0) {
            tabs.add(2);
        }
        if (blocks > 0) {
            tabs.add(3);
        }
        // Empty categories are skipped, and this closing tab keeps the list non-empty. For
        // example, not forced with food 2, items 0 and blocks 1 gives [1, 3, 4], while forced
        // gives [4, 1, 3, 5].
        tabs.add(forcedRecipeBook ? 5 : 4);
        return List.copyOf(tabs);
    }

    public static int tab(final boolean forcedRecipeBook, final int food, final int items, final int blocks, final int current, final int delta) {
        final List<Integer> tabs = tabs(forcedRecipeBook, food, items, blocks);
        final int index = tabs.indexOf(current);
        // A tab that is not in the cycle resets to the first one.
        if (index < 0) {
            return tabs.getFirst();
        }
        // Only the sign of delta counts, so zero steps back. With [1, 3, 4], current 4 and delta
        // 1, floorMod(3, 3) = 0 selects tab 1.
        return tabs.get(Math.floorMod(index + (delta > 0 ? 1 : -1), tabs.size()));
    }

    public record TabTransition(int tab, boolean refresh) {
    }

    public static TabTransition moveTab(final boolean forcedRecipeBook, final int layout, final int food, final int items, final int blocks, final int current, final int delta) {
        if (!forcedRecipeBook && layout == 1) {
            return new TabTransition(current, false);
        }
        return new TabTransition(tab(forcedRecipeBook, food, items, blocks, current, delta), true);
    }

    public record LayoutTransition(int layout, int savedTab, boolean clearHover, boolean refresh) {
    }

    public static LayoutTransition moveLayout(
        final boolean forcedRecipeBook,
        final int current,
        final int tab,
        final int savedTab,
        final boolean rememberInventory,
        final Direction direction
    ) {
        Objects.requireNonNull(direction);
        if (forcedRecipeBook) {
            return new LayoutTransition(current, savedTab, false, false);
        }
        // NEXT steps only from 0 or above and PREVIOUS only from 2 or above; otherwise layout 2 is
        // used. So NEXT from 2 gives candidate 3 and lands on 1, and PREVIOUS from 1 lands on 2.
        final boolean advance = direction == Direction.NEXT ? current >= 0 : current >= 2;
        final int candidate = current + (direction == Direction.NEXT ? 1 : -1);
        // Layouts cycle through 0..2; out-of-range candidates wrap to 1, failed steps fall back to 2
        final int layout = advance ? Integer.compareUnsigned(candidate, 3) < 0 ? candidate : 1 : 2;
        // Leaving layout 1 with rememberInventory set saves the current tab as savedTab.
        return new LayoutTransition(
            layout,
            current == 1 && rememberInventory ? tab : savedTab,
            true,
            true
        );
    }
}
