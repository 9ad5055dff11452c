/*
 * Hosts the settings-related screens in one shared container, choosing the fragment from the
 * launching intent's "title" extra. onCreate colours the status bar, inflates the container layout
 * and registers the activity with the Milky singleton before any fragment is chosen. Most branches
 * pass the intent's "type" extra on as a fragment argument, so licences, FAQ and policy all reuse
 * ShowDataFragment and differ only in that type. A fragment is placed only on a fresh start; after
 * recreation the one restored by the fragment manager stays.
 */
package com.rensatec.milki;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.rensatec.milki.fragments.EditProfileFragment;
import com.rensatec.milki.fragments.SendFeedbackFragment;
import com.rensatec.milki.fragments.SettingsFragment;
import com.rensatec.milki.fragments.ShowDataFragment;
import com.rensatec.milki.fragments.ShowFeedbacksFragment;
import com.rensatec.milki.utils.Utils;

public class ActivitySettings extends AppCompatActivity {

    /**
     * Both are filled from the intent in onCreate; type is read only in branches that forward it,
     * so it stays null on the edit and default screens.
     */
    String title,type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setStatusBarColor(this);
        setContentView(R.layout.activity_container);

        Milky.getInstance().addActivity(this);

        // The title is read only when an intent is present, so title can still be null after this
        // block.
        if(getIntent()!=null){
            title = getIntent().getStringExtra("title");
        }
        // Without a title the plain settings screen is shown
        if(title==null){
            // The empty string also lets every equals check below run without a null check, and it
            // matches none of them, so control reaches the final else.
            title = "";
        }
        // A recreated activity keeps the fragment its saved state brings back, with the user's input.
        if(savedInstanceState!=null){
            return;
        }
        if(title.equals("edit")){
            // The "EditProfile" tag lets this fragment be found later through findFragmentByTag.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new EditProfileFragment(),"EditProfile")
                    .commit();
        }
        else if(title.equals("addphoto")){
            // If the extra is absent, type is null and a null "type" argument is passed on to the
            // fragment.
            type = getIntent().getStringExtra("type");
            Fragment galleryFragment = new GalleryFragment();
            Bundle mArgs = new Bundle();
            // The gallery is given the fixed title "profile", so it runs in profile-photo mode
            // whatever title launched this activity.
            mArgs.putString("title", "profile");
            mArgs.putString("type", type);
            galleryFragment.setArguments(mArgs);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, galleryFragment)
                    .commit();
        }
        else if(title.equals("licences")){
            type = getIntent().getStringExtra("type");
            Fragment showDataFragment = new ShowDataFragment();
            Bundle mArgs = new Bundle();
            mArgs.putString("type", type);
            showDataFragment.setArguments(mArgs);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, showDataFragment)
                    .commit();
        }
        else if(title.equals("feedback")){
            type = getIntent().getStringExtra("type");
            Fragment feedbackFragment = new SendFeedbackFragment();
            Bundle mArgs = new Bundle();
            mArgs.putString("type", type);
            feedbackFragment.setArguments(mArgs);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, feedbackFragment)
                    .commit();
        }
        else if(title.equals("showfeedback")){
            type = getIntent().getStringExtra("type");
            Fragment feedbackFragment = new ShowFeedbacksFragment();
            Bundle mArgs = new Bundle();
            mArgs.putString("type", type);
            // Unlike the other ShowData-style branches, this screen also receives a fixed "tags"
            // title next to the forwarded type.
            mArgs.putString("title","tags");
            feedbackFragment.setArguments(mArgs);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, feedbackFragment)
                    .commit();
        }
        else if(title.equals("faq")){
            type = getIntent().getStringExtra("type");
            Fragment showDataFragment = new ShowDataFragment();
            Bundle mArgs = new Bundle();
            mArgs.putString("type", type);
            showDataFragment.setArguments(mArgs);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, showDataFragment)
                    .commit();
        }
        else if(title.equals("policy")){
            type = getIntent().getStringExtra("type");
            Fragment showDataFragment = new ShowDataFragment();
            Bundle mArgs = new Bundle();
            mArgs.putString("type", type);
            showDataFragment.setArguments(mArgs);
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, showDataFragment)
                    .commit();
        }
        else{
            // Reached for an empty title and for any value not matched above, such as an unknown
            // or misspelled title.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment(),"Settings")
                    .commit();
        }
    }
}
