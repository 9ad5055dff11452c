/*
 * Checks the text helpers that need no screen. It checks that the relation id is the same from
 * either user's side, that search keywords are lowercase prefixes of each word, and that tags and
 * mentions are extracted.
 */
package com.rensatec.milki.utils;

import static org.junit.Assert.assertEquals;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyTextUtilsTest {

    @Test
    public void relationIdIsTheSameFromBothSides() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword("rel-a@milki.test", "secret1");
        String a = auth.getCurrentUser().getUid();
        // The second account is the one read as current, so fromB is computed as b.
        auth.createUserWithEmailAndPassword("rel-b@milki.test", "secret1");
        String b = auth.getCurrentUser().getUid();
        String fromB = MyTextUtils.getRelationId(a);
        // Signing back in as a gives the other side's view of the same pair.
        auth.signInWithEmailAndPassword("rel-a@milki.test", "secret1");
        assertEquals(fromB, MyTextUtils.getRelationId(b));
        // The larger uid comes first; for uids "x" and "y" this gives "yx".
        assertEquals(a.compareTo(b) > 0 ? a + b : b + a, fromB);
        auth.signOut();
    }

    @Test
    public void searchKeywordsArePrefixesOfEachWord() {
        // "Ab Cd" splits into two words, each contributing its lowercase prefixes in order.
        assertEquals(Arrays.asList("a", "ab", "c", "cd"), MyTextUtils.generateSearchKeywords("Ab Cd"));
    }

    @Test
    public void tagsAndMentionsAreCollected() {
        assertEquals(Arrays.asList("#a", "#bc"), MyTextUtils.getTags("hi #a #bc x"));
        // A lone "#" and the plain words add nothing, so only "@jo" is collected.
        assertEquals(Arrays.asList("@jo"), MyTextUtils.getMentions("hey @jo and # "));
    }
}
