/*
 * Collects feedback text and an optional picture, then writes one document to the Firestore
 * "Reports" collection. The picture and any earlier text arrive as arguments. Tapping the picture
 * hands the typed text to GalleryFragment by replacing this fragment. On send, the text must be
 * non-empty; the button is disabled, and with a picture the JPEG is uploaded to Storage first so
 * that its download URL can go into the report. done ends the flow: on success it shows a toast
 * and finishes the activity, and on failure it shows the error and re-enables the form.
 */
package com.rensatec.milki.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.rensatec.milki.GalleryFragment;
import com.rensatec.milki.R;
import com.rensatec.milki.utils.ImageUtil;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Feedback form: the text, and a picture picked in GalleryFragment, go to "Reports" in the shape
 * ShowFeedbacksFragment reads as a post.
 */
public class SendFeedbackFragment extends Fragment {

    /**
     * Null image means no picture is attached; both fields stay null when the fragment was opened
     * without arguments.
     */
    String image, text;
    EditText edtFeedback;
    View btnSend, progressBar;

    public SendFeedbackFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            image = getArguments().getString("image");
            text = getArguments().getString("text");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_feedback, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        edtFeedback = view.findViewById(R.id.description);
        ImageView imgAttach = view.findViewById(R.id.image);
        btnSend = view.findViewById(R.id.send);
        progressBar = view.findViewById(R.id.progressBar);
        // Restores text typed before the trip to the gallery; a null value shows an empty field.
        edtFeedback.setText(text);
        if (image != null) Utils.initGlide(getContext()).load(image).into(imgAttach);

        // The gallery comes back here with "image" and the text typed so far.
        imgAttach.setOnClickListener(v -> {
            Fragment gallery = new GalleryFragment();
            Bundle args = new Bundle();
            args.putString("title", "feedback");
            // The text travels in the arguments because replace discards this fragment's view
            // along with what was typed.
            args.putString("text", edtFeedback.getText().toString());
            gallery.setArguments(args);
            // Replaced without being added to the back stack.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, gallery).commit();
        });

        btnSend.setOnClickListener(v -> {
            // Trimmed first, so input made only of spaces counts as empty.
            String description = edtFeedback.getText().toString().trim();
            if (TextUtils.isEmpty(description)) {
                edtFeedback.setError("Write your feedback first");
                return;
            }
            // The button stays disabled until done runs, which blocks a second submission while
            // uploads or writes are pending.
            btnSend.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            if (image == null) {
                // An empty string in postimage marks a report without a picture.
                sendReport(description, "");
                return;
            }
            // The file name is the current time in milliseconds under the user's uid folder,
            // giving a new object per upload.
            StorageReference ref = FirebaseStorage.getInstance().getReference("Milky").child("Feedback")
                    .child(FirebaseAuth.getInstance().getUid()).child(System.currentTimeMillis() + ".jpg");
            // The bitmap is compressed at quality 85; the continuation runs once the upload
            // completes and asks for the download URL, and the listener acts on that final task.
            ref.putBytes(ImageUtil.getBytesFromBitmap(ImageUtil.getBitmap(image), 85))
                    .continueWithTask(task -> ref.getDownloadUrl())
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            sendReport(description, task.getResult().toString());
                        } else {
                            done(task.getException().getLocalizedMessage(), false);
                        }
                    });
        });
    }

    private void sendReport(String description, String imageUrl) {
        // document() creates the ID locally, and the same ID is stored as postid so the report can
        // be read back as a post.
        DocumentReference report = FirebaseFirestore.getInstance().collection("Reports").document();
        Map<String, Object> map = new HashMap<>();
        map.put("postid", report.getId());
        map.put("reporter", UserUtil.getCurrentUser(getContext()));
        map.put("publisher", FirebaseAuth.getInstance().getUid());
        map.put("timestamp", Timestamp.now());
        map.put("description", description);
        map.put("postimage", imageUrl);
        // The toast shows either the thanks text or the Firestore error, and the success flag
        // decides whether the activity closes.
        report.set(map).addOnCompleteListener(task -> done(task.isSuccessful()
                ? "Thank you for your feedback" : task.getException().getLocalizedMessage(), task.isSuccessful()));
    }

    private void done(String message, boolean sent) {
        // When the callback arrives after the fragment has left its activity, nothing is shown or
        // changed.
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        if (sent) {
            getActivity().finish();
        } else {
            btnSend.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
