/*
 * Routes each launch. A user who is already signed in to Firebase goes to MainActivity with a
 * "start" extra set to true, and anyone else goes to AuthActivity. The activity then finishes
 * itself so it is not returned to.
 */
package com.rensatec.milki;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.rensatec.milki.auth.AuthActivity;

public class StartActivity extends AppCompatActivity {
    FirebaseUser firebaseUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getCurrentUser is null when nobody is signed in, which selects the AuthActivity branch.
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        Milky.getInstance().addActivity(this);

        if (firebaseUser != null){

            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity receives "start" as true only on this path.
            intent.putExtra("start",true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }else {
            Intent intent = new Intent(this, AuthActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

    }

    private void setFullScreen() {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }
}
