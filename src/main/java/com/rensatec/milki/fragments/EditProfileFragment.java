/*
 * Lets the signed-in user edit their profile document in the Firestore "User" collection, keyed by
 * their auth uid. onViewCreated starts a snapshot listener that copies the stored name, username,
 * bio, location and gender into baseline fields and into the edit boxes. A TextChange watcher
 * turns the save button on only while some value differs from those baselines. Saving first
 * queries for a document holding the same condensed username, then writes the map with update and
 * finishes the activity on success. Tapping the avatar or one of four photo slots opens
 * ActivitySettings for a result, and the listener removed on pause and stop is added again from
 * onActivityResult.
 */
package com.rensatec.milki.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.GalleryFragment;
import com.rensatec.milki.R;
import com.rensatec.milki.model.User;
import com.rensatec.milki.utils.MyTextUtils;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener itself, so the avatar and the four photo views share one onClick
 * that tells them apart by view id.
 */
public class EditProfileFragment extends Fragment implements View.OnClickListener {


    MaterialEditText edtFullName, edtUsername, edtBio, edtLocation;
    RequestManager requestManager;
    User currentUser;
    FirebaseUser firebaseUser;
    RoundedImageView imgProfile;
    ListenerRegistration listenerRegistration;
    /** The user document's listener, added again when the photo screen returns. */
    EventListener<DocumentSnapshot> userListener;
    /**
     * userName, fullName, bio and location hold the last stored values from the snapshot and act
     * as baselines for TextChange and for the username check; selectedImage holds the "image"
     * argument and is "" when none was given.
     */
    String userName, gender = "", selectedImage = "", fullName, bio, location;
    String storedGender = "";
    View btnBack, saveBtn, viewGender;
    TextView txtGender;
    /**
     * Set only by clicks in the gender dialog, never from the stored gender.
     */
    int selectedGenderIndex;
    ImageView firstPhoto, secondPhoto, thirdPhoto, fourthPhoto;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments selectedImage stays "", so the cropped-image branch in onViewCreated
        // is skipped.
        if (getArguments() != null) {
            this.selectedImage = getArguments().getString("image", "");
        }

        requestManager = Utils.initGlide(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_editprofile, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnBack = view.findViewById(R.id.back_btn);
        saveBtn = view.findViewById(R.id.save);
        viewGender = view.findViewById(R.id.edtgender);
        imgProfile = view.findViewById(R.id.avatar);
        edtFullName = view.findViewById(R.id.fullname);
        edtUsername = view.findViewById(R.id.username);
        txtGender = view.findViewById(R.id.txt_gender);
        edtBio = view.findViewById(R.id.about);
        edtLocation = view.findViewById(R.id.location);
        firstPhoto = view.findViewById(R.id.photo_one);
        secondPhoto = view.findViewById(R.id.photo_two);
        thirdPhoto = view.findViewById(R.id.photo_three);
        fourthPhoto = view.findViewById(R.id.photo_four);

        // Back closes the whole host activity, not just this fragment, and writes nothing.
        btnBack.setOnClickListener(v -> {
            getActivity().finish();
        });

        // The assignment inside the call keeps the lambda in userListener, so onActivityResult can
        // register the very same listener. The current user's uid is read here, so a signed-in
        // user is required.
        listenerRegistration = FirebaseFirestore.getInstance().collection("User")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addSnapshotListener(userListener = (value, error) -> {
                    // On error the snapshot is ignored and the boxes keep whatever they already
                    // show.
                    if (error == null) {

                        try {
                            // For a missing document toObject gives null and the next getter
                            // throws; the catch prints the trace and leaves the baselines and
                            // boxes unchanged.
                            User user = value.toObject(User.class);
                            currentUser = user;
                            userName = user.getUsername();
                            fullName = user.getFullname();
                            bio = user.getBio();
                            // storedGender keeps the stored gender as the baseline, while gender
                            // holds the current choice that the dialog changes and that gets saved.
                            storedGender = user.getGender();
                            gender = user.getGender();
                            location = user.getLocation();

                            // Empty stored values are not written, so a box keeps its current text
                            // instead of being cleared.
                            if (!TextUtils.isEmpty(user.getGender())) {
                                txtGender.setText(user.getGender());
                            }

                            if (!TextUtils.isEmpty(user.getFullname())) {
                                edtFullName.setText(user.getFullname());
                            }
                            if (!TextUtils.isEmpty(user.getUsername())) {
                                edtUsername.setText(user.getUsername());
                            }
                            if (!TextUtils.isEmpty(user.getBio())) {
                                edtBio.setText(user.getBio());
                            }
                            if (!TextUtils.isEmpty(user.getLocation())) {
                                edtLocation.setText(user.getLocation());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // The avatar load below does not use these options; they become the
                            // request manager's defaults only for the four slot loads that follow.
                            RequestOptions requestOptions = new RequestOptions().format(DecodeFormat.PREFER_RGB_565).placeholder(R.drawable.post_placeholder);
                            Glide.with(getActivity()).load(currentUser.getImageurl()).into(imgProfile);
                            String one, two, three, four;
                            // The keys are the same slot names that onClick passes as "type". If
                            // the user has no photo map, the exception ends this block and the
                            // slot images stay as they were.
                            one = currentUser.getProfilePhotos().get("firstphoto");
                            two = currentUser.getProfilePhotos().get("secondphoto");
                            three = currentUser.getProfilePhotos().get("thirdphoto");
                            four = currentUser.getProfilePhotos().get("fourthphoto");
                            Glide.with(getActivity()).setDefaultRequestOptions(requestOptions).load(one).into(firstPhoto);
                            Glide.with(getActivity()).setDefaultRequestOptions(requestOptions).load(two).into(secondPhoto);
                            Glide.with(getActivity()).setDefaultRequestOptions(requestOptions).load(three).into(thirdPhoto);
                            Glide.with(getActivity()).setDefaultRequestOptions(requestOptions).load(four).into(fourthPhoto);

                        } catch (Exception e) {
                        }


                        Log.d("UserUtil", "onComplete: " + value.getReference().getId());
                    }
                });
        viewGender.setOnClickListener(v -> {
            // The order matters because selectedGenderIndex is an index into this array.
            // selectedGenderIndex starts at 0, so "Male" is checked the first time the dialog
            // opens, whatever the stored gender is.
            final String items[] = {"Male", "Female", "Not say"};
            AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
            ab.setSingleChoiceItems(items, selectedGenderIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    txtGender.setText(items[which]);
                    // Picking a gender runs the same check as a text edit, so the save button
                    // follows it too.
                    gender = items[which];
                    new TextChange().onTextChanged(items[which], 0, 0, 0);
                    selectedGenderIndex = which;
                    dialog.dismiss();
                }
            });
            ab.show();

        });

        // Each box gets its own TextChange, but every one compares all five values, so the result
        // does not depend on which box fired.
        edtFullName.addTextChangedListener(new TextChange());
        edtUsername.addTextChangedListener(new TextChange());
        edtBio.addTextChangedListener(new TextChange());
        edtLocation.addTextChangedListener(new TextChange());
        // The avatar and the four slots all route to this fragment's onClick.
        imgProfile.setOnClickListener(this::onClick);
        firstPhoto.setOnClickListener(this::onClick);
        secondPhoto.setOnClickListener(this::onClick);
        thirdPhoto.setOnClickListener(this::onClick);
        fourthPhoto.setOnClickListener(this::onClick);

        // A non-empty "image" argument means the fragment was opened after a crop: the avatar
        // shows the cropped image held by GalleryFragment, and the activity's fragment back stack
        // is popped once. Only the view changes here; the save map carries no image value.
        if (!selectedImage.isEmpty()) {

            Glide.with(getActivity()).load(GalleryFragment.galleryImage.getCroppedImage()).into(imgProfile);


            getActivity().getSupportFragmentManager().popBackStack();
        }


        saveBtn.setOnClickListener(v -> {
            // Without a connection only a toast is shown and nothing is written.
            if (Utils.isInternetAvailable(getActivity()) == true) {
                Utils.closeKeyboard(getActivity());
                // All five values go into the map on every save, changed or not; update overwrites
                // just these keys and leaves the rest of the document alone.
                Map<String, Object> mapData = new HashMap<>();
                mapData.put("fullname", edtFullName.getText().toString());
                mapData.put("location", edtLocation.getText().toString());
                // The stored username is condensed, and so is the uniqueness query's, while the
                // keywords use the text as typed.
                mapData.put("username", MyTextUtils.condenseUsername(edtUsername.getText().toString()));
                mapData.put("bio", edtBio.getText().toString());
                mapData.put("gender", gender);

                // Keywords are appended only when the name or username text differs from the
                // stored one. Example: stored fullName "Ann", typed "Anna" gives the old keywords
                // plus "Anna" and the typed username.
                if (!edtFullName.getText().toString().equals(fullName) || !edtUsername.getText().toString().equals(userName)) {
                    // A copy, so a refused username never stays in currentUser's keywords.
                    List<String> keywords = new ArrayList<>();
                    if (currentUser != null && currentUser.getKeywords() != null) {
                        keywords.addAll(currentUser.getKeywords());
                    }
                    keywords.add(edtFullName.getText().toString());
                    keywords.add(edtUsername.getText().toString());
                    mapData.put("keywords", keywords);

                }

                ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setTitle("Updating profile");
                progressDialog.setMessage("Please wait while we update your profile changes");
                progressDialog.show();

                // The query uses the same condensed form as the stored username, so any match
                // means that username is already held by some document, possibly this user's own.
                FirebaseFirestore.getInstance().collection("User")
                        .whereEqualTo("username", MyTextUtils.condenseUsername(edtUsername.getText().toString()))
                        .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            if (!task.getResult().getDocuments().isEmpty()) {
                                // A match is accepted only when the condensed typed name equals
                                // the stored userName, meaning the match is this user's own
                                // document. Example: stored "sam" and typed text condensing to
                                // "sam" goes on to save; typed text condensing to "max" while
                                // another document holds "max" is refused.
                                if (!TextUtils.equals(userName, MyTextUtils.condenseUsername(edtUsername.getText().toString()))) {
                                    Toast.makeText(getActivity(), "Username: " + edtUsername.getText().toString() + " is already taken", Toast.LENGTH_LONG).show();
                                    edtUsername.requestFocus();
                                    edtUsername.setError("username is already taken");
                                    progressDialog.dismiss();
                                } else {
                                    FirebaseFirestore.getInstance().collection("User")
                                            .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                            .update(mapData).addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                // finish sits inside the try, so if getActivity
                                                // returns null because the fragment detached while
                                                // the write ran, the exception is dropped.
                                                try {
                                                    progressDialog.dismiss();
                                                    getActivity().finish();
                                                } catch (Exception e) {
                                                }
                                            } else {
                                                progressDialog.dismiss();
                                                Toast.makeText(getActivity(), "" + task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // No document holds that username, so the write goes ahead; this
                                // branch and the accepted-match branch run the same update.
                                FirebaseFirestore.getInstance().collection("User")
                                        .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
                                        .update(mapData).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            try {
                                                progressDialog.dismiss();
                                                getActivity().finish();
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            progressDialog.dismiss();
                                            Toast.makeText(getActivity(), "" + task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        } else {
                            // A failed query only shows the exception's message.
                            Toast.makeText(getActivity(), "" + task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });


            } else

                Toast.makeText(getContext(), "No internet Connection", Toast.LENGTH_SHORT).show();

        });
    }


    /**
     * Works as a check of the whole form rather than of one box: the text, position and count
     * arguments are ignored, which is what lets the gender dialog call onTextChanged directly.
     */
    class TextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // TextUtils.equals treats two nulls as equal but null and "" as different. Example:
            // typing "x" at the end of the bio turns save on; deleting it again turns save off.
            if (TextUtils.equals(edtFullName.getText().toString(), fullName)
                    && TextUtils.equals(edtUsername.getText().toString(), userName)
                    && TextUtils.equals(edtLocation.getText().toString(), location)
                    && TextUtils.equals(edtBio.getText().toString(), bio)
                    && TextUtils.equals(gender, storedGender)) {
                saveBtn.setEnabled(false);
            } else {
                saveBtn.setEnabled(true);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * The listener is added in onViewCreated and again when the photo screen returns
     * (onActivityResult), not on resume, as each snapshot rewrites the fields being edited.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
    }

    @Override
    public void onStop() {
        // The registration field is not cleared after removal, so the same registration removed in
        // onPause is removed again here.
        super.onStop();
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
    }

    @Override
    public void onClick(View v) {
        // An empty title marks a view id not handled by the switch; such a click does nothing.
        String title = "";
        switch (v.getId()) {
            // "avatar" and the four photo names are the slot keys sent to ActivitySettings; the
            // photo names match the keys the snapshot listener reads from getProfilePhotos.
            case R.id.avatar:
                title = "avatar";
                break;
            case R.id.photo_one:
                title = "firstphoto";
                break;
            case R.id.photo_two:
                title = "secondphoto";
                break;
            case R.id.photo_three:
                title = "thirdphoto";
                break;
            case R.id.photo_four:
                title = "fourthphoto";
                break;

        }
        if ("".equals(title)) {

            return;
        }

        // "addphoto" selects the screen inside ActivitySettings, and "type" tells it which slot to
        // fill. On request code 99 coming back, onActivityResult adds the user listener again.
        startActivityForResult(new Intent(getActivity(), ActivitySettings.class).putExtra("title", "addphoto").putExtra("type", title), 99);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Neither the result code nor the data is checked, so the listener comes back even when
        // the photo screen was cancelled.
        super.onActivityResult(requestCode, resultCode, data);
        // The listener removed on pause comes back, so the new photo and later changes show.
        if (requestCode == 99) {
            // Removing first keeps one active registration. The first snapshot of the new one
            // refills every box whose stored value is non-empty, replacing unsaved edits there.
            if (listenerRegistration != null) listenerRegistration.remove();
            listenerRegistration = FirebaseFirestore.getInstance().collection("User")
                    .document(FirebaseAuth.getInstance().getCurrentUser().getUid()).addSnapshotListener(userListener);
        }
    }


}
