/*
 * Connects the auth screen's buttons to AuthRepository. Each handler first checks its required
 * fields, then calls the repository, and then either opens MainActivity or shows the error as a
 * toast. Email login and the reset link listen on the returned Task, while sign-up reports through
 * the toMain callback. Google sign-in is passed to the hosting AuthActivity.
 */
package com.rensatec.milki.auth.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.auth.AuthActivity;
import com.rensatec.milki.auth.AuthRepository;
import com.rensatec.milki.utils.MCallBack;

import java.util.HashMap;

/**
 * First auth screen: email sign-in, sign-up, Google sign-in and the reset-password link.
 */
public class StartFragment extends Fragment {

    /**
     * Bound in onViewCreated, before any click handler can read them.
     */
    EditText edtEmail, edtPassword, edtFullname, edtBirthdate;
    AuthRepository repository;

    /**
     * Opens the app once a sign-up (by email or by Google) is stored, or shows its error.
     */
    public final MCallBack toMain = new MCallBack() {
        @Override
        public void onSuccess(HashMap<String, Object> map) {
            goToMain();
        }

        @Override
        public void onError(int errorCode, String message) {
            showError(message);
        }

        @Override
        public void onProgress(int progress, String tag) {
        }
    };

    public StartFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repository = AuthRepository.getInstance(getActivity());
        edtEmail = view.findViewById(R.id.email);
        edtPassword = view.findViewById(R.id.password);
        edtFullname = view.findViewById(R.id.fullname);
        edtBirthdate = view.findViewById(R.id.birthdate);

        view.findViewById(R.id.login).setOnClickListener(v -> {
            // The || stops at the first empty field, so only that field gets the Required error.
            // For example, with email and password both empty, only email is marked.
            if (isEmpty(edtEmail) || isEmpty(edtPassword)) return;
            repository.loginWithEmail(text(edtEmail), text(edtPassword)).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    goToMain();
                } else {
                    // A failed task carries its exception, and that exception's message is what
                    // the user sees.
                    showError(task.getException().getLocalizedMessage());
                }
            });
        });

        view.findViewById(R.id.signup).setOnClickListener(v -> {
            // Fields are checked in the order name, birthdate, email, password, and only the first
            // empty one is flagged.
            if (isEmpty(edtFullname) || isEmpty(edtBirthdate) || isEmpty(edtEmail) || isEmpty(edtPassword)) return;
            repository.signupNewUser(text(edtFullname), text(edtEmail), text(edtBirthdate), text(edtPassword), toMain);
        });

        // The cast assumes this fragment is hosted by AuthActivity.
        view.findViewById(R.id.google).setOnClickListener(v -> ((AuthActivity) getActivity()).signInWithGoogle());

        view.findViewById(R.id.forgot).setOnClickListener(v -> {
            // The reset link needs only the email field.
            if (isEmpty(edtEmail)) return;
            repository.sendForgotPasswordLink(text(edtEmail)).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    Toast.makeText(getActivity(), "A reset link was sent to your email", Toast.LENGTH_LONG).show();
                } else {
                    showError(task.getException().getLocalizedMessage());
                }
            });
        });
    }

    /**
     * Trimmed, so input made only of spaces counts as empty and surrounding spaces never reach the
     * repository.
     */
    private String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Has a side effect: besides returning true, it marks the empty field with the Required error.
     */
    private boolean isEmpty(EditText editText) {
        if (TextUtils.isEmpty(text(editText))) {
            editText.setError("Required");
            return true;
        }
        return false;
    }

    private void showError(String message) {
        // Task and callback results can arrive after the fragment has detached. getActivity is
        // then null, so the toast is skipped.
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void goToMain() {
        // Same detachment guard as showError, since both the intent and the finish call need the
        // activity.
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("start", true);
        // CLEAR_TASK together with NEW_TASK empties the task, so Back from MainActivity does not
        // return to the auth screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Also finishes the auth activity itself.
        getActivity().finish();
    }
}
