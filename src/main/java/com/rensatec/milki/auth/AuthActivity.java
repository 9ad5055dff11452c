/*
 * Hosts the sign-in screens as fragments in one container, starting with the start screen, and
 * offers Google sign-in. Two lists track the screens: mFragments pairs each fragment with its tag,
 * and mFragmentsTags acts as a back stack whose last entry is the screen currently shown.
 * setFragmentVisibilities shows the fragment with the given tag and hides all the others, and
 * onBackPressed steps back one entry. Google sign-in goes through startActivityForResult. The
 * returned account's token becomes a Firebase credential that is passed to AuthRepository, with
 * the start fragment's toMain as the callback.
 */
package com.rensatec.milki.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.rensatec.milki.R;
import com.rensatec.milki.auth.fragment.StartFragment;
import com.rensatec.milki.model.FragmentTag;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AuthActivity extends AppCompatActivity implements IAuthConstants, GoogleApiClient.OnConnectionFailedListener {

    /*
     * References and constants
     */
    private static final int RC_SIGN_IN = 99;

    //FireBase references
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private GoogleSignInClient mSigninClient;
    private GoogleApiClient mGoogleApiClient;

    private ProgressDialog dialog;

    /**
     * The two lists are public and are changed in place by callers through the getters. Each
     * fragment appears once in mFragments, while the tag list records the order in which screens
     * were opened.
     */
    public List<String> mFragmentsTags = new ArrayList<>();
    public List<FragmentTag> mFragments = new ArrayList<>();
    public int currentTabIndex, index;

    /**
     * This must be a StartFragment, because onActivityResult casts it to read its callback.
     */
    private Fragment startFragment;
    private Fragment loginFragment;
    private Fragment signupFragment;
    private Fragment forgotPassFragment;
    private Fragment completeFragment;

    public List<String> getFragmentTags() {
        return mFragmentsTags;
    }

    public List<FragmentTag> getFragments() {
        return mFragments;
    }

    /*
    Life Cycle Callbacks
    * ------------------------------------------------------------------------------
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.setStatusBarColor(AuthActivity.this);
        setContentView(R.layout.activity_container);

        // The ID token request is what makes account.getIdToken() return a token that Firebase can
        // accept as a credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mSigninClient = GoogleSignIn.getClient(this, gso);

        String[] perms = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // Runtime permission requests exist only from API 23 onward. Older versions grant these
        // permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(perms, 23);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // After recreation the FragmentManager has already put the start screen back.
        startFragment = fragmentManager.findFragmentByTag(TAG_START);
        // On first creation the start screen is added, committed and recorded in both lists.
        if (startFragment == null) {
            startFragment = new StartFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, startFragment, TAG_START);
            transaction.commit();
            mFragmentsTags.add(TAG_START);
            mFragments.add(new FragmentTag(startFragment, TAG_START));
        } else {
            // The start tag is moved to the end of the tag list, so it counts as the current
            // screen, and the restored fragment is tracked again.
            mFragmentsTags.remove(TAG_START);
            mFragmentsTags.add(TAG_START);
            mFragments.add(new FragmentTag(startFragment, TAG_START));
        }
        setFragmentVisibilities(TAG_START);

    }

    /**
     * The keyboard is only requested if the view actually takes focus. Otherwise nothing happens.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens Google's account picker; the picked account comes back to onActivityResult.
     */
    public void signInWithGoogle() {
        startActivityForResult(mSigninClient.getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes only reach the superclass.
        if (requestCode == RC_SIGN_IN) {
            try {
                // getResult throws ApiException when the picker fails or is cancelled, and that
                // case shows the toast below.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                // Only the ID token is used; the access token argument is null.
                AuthRepository.getInstance(this).signupViaGoogle(GoogleAuthProvider.getCredential(account.getIdToken(), null),
                        ((StartFragment) startFragment).toMain);
            } catch (ApiException e) {
                Toast.makeText(this, "Google sign-in failed, try again or use your email", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // For example, with tags [Startup, Login], back shows Startup and drops Login, leaving one
        // tag. With a single tag the default back handling runs, and with none the press is
        // ignored.
        int count = mFragmentsTags.size();

        if (count > 1) {
            // This sets the keyboard state to visible for the previous screen. The call that
            // follows forces it hidden again if that screen is the start or choose screen.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            String currentTag = mFragmentsTags.get(count - 1);
            setFragmentVisibilities(mFragmentsTags.get(count - 2));
            // remove(Object) drops the first entry equal to this tag, so the list is expected to
            // hold each tag once.
            mFragmentsTags.remove(currentTag);
        } else if (count == 1) {
            super.onBackPressed();
        }
    }

    /**
     * Each fragment gets its own transaction. commit() schedules the change rather than applying
     * it at once. With an empty list nothing is shown, hidden or changed.
     */
    public void setFragmentVisibilities(final String key) {
        for (int i = 0; i < mFragments.size(); i++) {
            if (key.equals(mFragments.get(i).getTag())) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(mFragments.get(i).getFragment());
                transaction.commit();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.hide(mFragments.get(i).getFragment());
                transaction.commit();
            }
            // This check sits inside the loop, so it only runs when at least one fragment is
            // tracked.
            if (key.equals(TAG_CHOOSE) || key.equals(TAG_START)) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }
    }

    /**
     * The interface requires this callback; a failed connection is ignored.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }
}
