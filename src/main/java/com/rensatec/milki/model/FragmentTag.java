package com.rensatec.milki.model;

import androidx.fragment.app.Fragment;

/**
 * A fragment with its tag, kept in the activities' back stacks. It equals its tag (a String) or
 * another FragmentTag with the same tag.
 */
public class FragmentTag {
    private final Fragment fragment;
    private final String tag;

    public FragmentTag(Fragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FragmentTag) {
            o = ((FragmentTag) o).tag;
        }
        return tag.equals(o);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
