/*
 * Hosts post and story creation in the shared container layout, and loads the native
 * image-processing library when the class is first initialised. A "story" title extra opens the
 * gallery in story mode; any other title, or none at all, opens the post editor. A fragment is
 * placed only on a fresh start, not after recreation.
 */
package com.rensatec.milki;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.rensatec.milki.fragments.CreatePostFragment;
import com.rensatec.milki.utils.Utils;

public class CreatepostActivity extends AppCompatActivity {

    /**
     * hostFragment is created lazily and reused by both paths in onCreate that show the post
     * editor.
     */
    Fragment hostFragment,galleryFragment,tagsFragment;


    static {
        // This runs once per process, before the first instance exists; if the library cannot be
        // found, an UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("NativeImageProcessor");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setStatusBarColor(this);
        setContentView(R.layout.activity_container);

        Milky.getInstance().addActivity(this);

        Utils.closeKeyboard(this);

        // Recreated after a configuration change: the fragment manager has restored the screen the
        // user was on, with the post in progress.
        if (savedInstanceState != null) return;
        try {
            // When the extra is absent this returns null, and the equals call below throws
            // NullPointerException, which sends control to the catch block.
            String title = getIntent().getStringExtra("title");
                if(title.equals("story")){
                    Fragment galleryFragment = new GalleryFragment();
                    Bundle mArgs = new Bundle();
                    // The gallery gets "story" as both its title and its type.
                    mArgs.putString("title", "story");
                    mArgs.putString("type", "story");
                    galleryFragment.setArguments(mArgs);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, galleryFragment)
                            .commit();
                }
                else{
                    if(hostFragment==null){
                        hostFragment = new CreatePostFragment();
                    }
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container, hostFragment)
                            .commit();
                }
        }
        catch (Exception e){
            // Missing title: fall back to the post editor
            if(hostFragment==null){
                hostFragment = new CreatePostFragment();
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, hostFragment)
                    .commit();
        }

    }

    @Override
    public void onBackPressed() {
        // Only the default handling runs here.
        super.onBackPressed();
    }
}
