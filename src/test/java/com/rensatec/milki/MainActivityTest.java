package com.rensatec.milki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rensatec.milki.chat.ChatFragment;
import com.rensatec.milki.fragments.DiscoveryFragment;
import com.rensatec.milki.fragments.TrendsFragment;
import com.rensatec.milki.fragments.UserProfileFragment;

import org.junit.Test;

public class MainActivityTest extends MilkiTest {

    @Test
    public void opensOnTrendsAndTabsShowTheirScreens() {
        signUp("Ann Lee");
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof TrendsFragment);
        main.findViewById(R.id.re_discover).performClick();
        assertTrue(shown(main) instanceof DiscoveryFragment);
        main.findViewById(R.id.re_chat).performClick();
        assertTrue(shown(main) instanceof ChatFragment);
        main.findViewById(R.id.re_profile).performClick();
        assertTrue(shown(main) instanceof UserProfileFragment);
        main.onBackPressed();
        assertTrue(shown(main) instanceof ChatFragment);
    }
}
