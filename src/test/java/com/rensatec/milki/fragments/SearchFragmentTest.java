/*
 * Robolectric tests drive the people, post and page search of MainActivity through its views. Each
 * test signs up users, seeds documents, opens the search screen, types into edt_search and reads
 * rows back from the one recycler_list that every collection reuses. The private pick helper acts
 * as a tap on an item of the search_by popup, so a test chooses the collection with it before
 * typing the query it checks.
 */
package com.rensatec.milki.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.Map;

public class SearchFragmentTest extends Feeds {

    @Test
    public void searchBarOpensSearchWhichFindsPeopleAsYouType() {
        signUp("Bob Ray");
        signUp("Ann Lee");
        MainActivity main = startMain();
        main.findViewById(R.id.re_discover).performClick();
        // The search bar belongs to the screen the Discovery button shows; tapping it must replace
        // that screen with SearchFragment, which the next assertion checks.
        shown(main).getView().findViewById(R.id.search_bar).performClick();
        assertTrue(shown(main) instanceof SearchFragment);
        View v = shown(main).getView();
        RecyclerView rv = v.findViewById(R.id.recycler_list);
        EditText field = v.findViewById(R.id.edt_search);
        // One letter is expected to give no rows, while two letters list Bob Ray and not Ann Lee,
        // so results begin from the second character typed.
        field.setText("b");
        assertEquals(List.of(), texts(rv, R.id.fullname));
        field.setText("bo");
        assertEquals(List.of("Bob Ray"), texts(rv, R.id.fullname));
    }

    @Test
    public void filterSwitchesTheCollectionAndTicksTheChoice() {
        String bob = signUp("Bob Ray");
        String post = post(bob, "bonjour tout", NOW);
        signUp("Ann Lee");
        MainActivity main = startMain();
        main.changeTab("Search");
        View v = shown(main).getView();
        RecyclerView rv = v.findViewById(R.id.recycler_list);
        pick(v, R.id.post);
        assertEquals("Posts", ((TextView) v.findViewById(R.id.folder)).getText().toString());
        ((EditText) v.findViewById(R.id.edt_search)).setText("bon");
        assertEquals(List.of("bonjour tout"), texts(rv, R.id.post));
        pick(v, R.id.user);
        assertEquals(List.of(), texts(rv, R.id.post)); // the posts found before are gone
        ((EditText) v.findViewById(R.id.edt_search)).setText("bo");
        ref("Posts/" + post).update("description", "bonjour encore"); // the earlier search's listener is gone
        assertEquals(List.of("Bob Ray"), texts(rv, R.id.fullname));
        pick(v, R.id.page);
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        // Reopening the menu after a choice checks that the popup ticks the collection now in use.
        v.findViewById(R.id.search_by).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.page).isChecked());
    }

    @Test
    public void scrollingLoadsTheNextResultsUntilAllShow() {
        String bob = signUp("Bob Ray");
        for (int i = 0; i < 22; i++) post(bob, "bonjour " + i, NOW - i * 1000);
        signUp("Ann Lee");
        MainActivity main = startMain();
        main.changeTab("Search");
        View v = shown(main).getView();
        RecyclerView rv = v.findViewById(R.id.recycler_list);
        pick(v, R.id.post);
        for (String query : new String[]{"bon", "bonj"}) { // a second search pages on from its own start
            ((EditText) v.findViewById(R.id.edt_search)).setText(query);
            // Of 22 matching posts only 7 show at first; fifteen scrolls of 200 pixels, each
            // followed by settle so the next page can load, must bring all 22.
            assertEquals(7, texts(rv, R.id.post).size());
            for (int i = 0; i < 15; i++) {
                rv.scrollBy(0, 200);
                settle();
            }
            assertEquals(22, texts(rv, R.id.post).size());
        }
    }

    /**
     * The h1000dp qualifier gives a tall screen and no scroll happens, so all 19 skate videos
     * showing means further pages load while the grid leaves the screen unfilled.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void videoResultsPageOnThoughTheirRowsDoNotFillATallScreen() {
        String bob = signUp("Bob Ray");
        for (int i = 0; i < 19; i++)
            put("Videos/v" + i, Map.of("postid", "v" + i, "publisher", bob, "views", List.of(), "keywords", List.of("skate")));
        MainActivity main = startMain();
        main.changeTab("Search");
        View v = shown(main).getView();
        RecyclerView rv = v.findViewById(R.id.recycler_list);
        pick(v, R.id.page);
        ((EditText) v.findViewById(R.id.edt_search)).setText("skate");
        assertEquals(19, texts(rv, R.id.views).size());
    }

    /**
     * Clicking search_by shows the popup and ShadowPopupMenu returns the latest one shown; calling
     * its listener with the found item acts as a tap on it, so the click must come first or a
     * stale menu is used.
     */
    private static void pick(View v, int item) {
        v.findViewById(R.id.search_by).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }
}
