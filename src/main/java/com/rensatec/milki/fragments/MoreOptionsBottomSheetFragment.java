/*
 * Shows a bottom sheet of actions on one video post: copy its description, edit or delete it (made
 * visible for its publisher), hide it for the current user, or report it. newInstance packs the
 * arguments, onCreate unpacks them and reads the signed-in user, and onCreateView sets which
 * buttons are visible and routes every button to onClick. Edit, delete and report each open an
 * AlertDialog. That dialog's positive button then works on the post's document in the Firestore
 * "Videos" collection or adds a document to "Reports". After a successful description edit, the
 * fragment's own Post object is updated to match.
 */
package com.rensatec.milki.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.WriteToFirebase;
import com.rensatec.milki.model.Post;
import com.rensatec.milki.utils.UserUtil;

import java.util.HashMap;

public class MoreOptionsBottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    Context mContext;
    View root_layout;
    private TextView btnCopy, btnEdit, btnDelete, btnHide, btnReport;
    FirebaseUser firebaseUser;
    boolean isMine;

    String title;
    Post post;
    String postId;


    /**
     * Puts the values in the arguments Bundle rather than fields, so they survive when the
     * framework recreates the fragment and are read back in onCreate. The Post must be Parcelable
     * to be stored this way.
     */
    public static MoreOptionsBottomSheetFragment newInstance(String title, String postid, Post post) {
        MoreOptionsBottomSheetFragment fragment = new MoreOptionsBottomSheetFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("postid", postid);
        args.putParcelable("post", post);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView dereferences post and firebaseUser, so the fragment must be built through
        // newInstance while a user is signed in.
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            post = args.getParcelable("post");
            postId = args.getString("postid");
            firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        }
        // Kept for the dialogs and toasts after dismiss(), and cast to MainActivity for copying,
        // so the host activity must be a MainActivity.
        mContext = getContext();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_options_bottom_sheet, container, false);
        root_layout = view;
        btnCopy = view.findViewById(R.id.option_copy);
        btnEdit = view.findViewById(R.id.option_edit);
        btnDelete = view.findViewById(R.id.option_delete);
        btnHide = view.findViewById(R.id.option_hide);
        btnReport = view.findViewById(R.id.option_report);


        // Edit and delete are made visible only when the signed-in user's uid matches the post's
        // publisher.
        if (TextUtils.equals(firebaseUser.getUid(),post.getPublisher())) {
            btnEdit.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty is true for both null and "", so a post with no description offers no
        // copy action.
        if (TextUtils.isEmpty(post.getDescription())) {
            btnCopy.setVisibility(View.GONE);
        }

        btnCopy.setOnClickListener(this::onClick);
        btnEdit.setOnClickListener(this::onClick);
        btnDelete.setOnClickListener(this::onClick);
        btnHide.setOnClickListener(this::onClick);
        btnReport.setOnClickListener(this::onClick);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; an id not listed below throws
        // IllegalArgumentException.
        switch (v.getId()) {
            case R.id.option_copy:
                ((MainActivity) mContext).copyPost(post.getDescription());
                // The toast after dismiss() still works because it uses the context captured in
                // onCreate.
                dismiss();
                Toast.makeText(mContext, "Text copied successfully", Toast.LENGTH_SHORT).show();
                break;
            case R.id.option_edit:
                editPost(post.getPostid());
                break;
            case R.id.option_delete:
                deletePost(post.getPostid());
                break;
            // arrayUnion adds the uid only if it is not already in the array, so hiding twice
            // leaves a single entry; the sheet stays open after this write.
            case R.id.option_hide:
                // add the current user to the post's "hidden" list
                FirebaseFirestore.getInstance().collection("Videos").document(post.getPostid())
                        .update("hidden", FieldValue.arrayUnion(FirebaseAuth.getInstance().getCurrentUser().getUid()));
                break;
            case R.id.option_report:
                reportSpam(post.getPostid());
                break;
            default:
                throw new IllegalArgumentException();

        }
    }

    /**
     * Opens an edit dialog at once and fills its field later from a fresh read of the post
     * document, not from the Post passed in.
     */
    private void editPost(String postId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Edit video description");

        final EditText edit = new EditText(mContext);
        edit.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(edit);

        // The text arrives asynchronously; if the read fails the field stays empty. If the read
        // finishes after the user has started typing, setText replaces what was typed.
        FirebaseFirestore.getInstance().collection("Videos").document(postId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Post post = task.getResult().toObject(Post.class);
                        edit.setText(post.getDescription());
                    }
                });


        // Passes the EditText itself, so its text is read when Update is pressed, not when the
        // dialog opens.
        builder.setPositiveButton("Update", (dialog, which) -> updateDescription(postId, edit, dialog));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();
    }

    /**
     * Writes only the description field of the existing document. The local Post copy is updated
     * in the success listener, so a failed write leaves it unchanged.
     */
    private void updateDescription(String postId, EditText edit, DialogInterface dialog) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("description", edit.getText().toString());

        FirebaseFirestore.getInstance().collection("Videos").document(postId)
                .update(map)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        post.setDescription(edit.getText().toString());
                        Toast.makeText(mContext, "Post changed successfully", Toast.LENGTH_SHORT).show();
                    }
                });
        // Runs right after the write is started, so the dialog closes whether or not the write
        // later succeeds.
        dialog.dismiss();

    }

    /**
     * Each press of Report adds a new document with a generated id, so repeated reports of the
     * same post create separate documents; the text may be empty.
     */
    private void reportSpam(String postid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Report any spam");

        final EditText editText = new EditText(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        editText.setHint("write any problem...");
        editText.setLayoutParams(layoutParams);
        builder.setView(editText);

        builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("postid", postid);
                map.put("reporter", UserUtil.getCurrentUser(mContext));
                map.put("timestamp", Timestamp.now());
                map.put("description", editText.getText().toString());

                FirebaseFirestore.getInstance().collection("Reports").add(map);
                // Shown as soon as the add is started, without waiting for its result.
                Toast.makeText(mContext, "Thank you for reporting, we will reply to you soon", Toast.LENGTH_LONG).show();

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });

        builder.show();

    }

    /**
     * Asks for confirmation; AlertDialog closes itself after either button, and only Yes does any
     * work.
     */
    private void deletePost(String postId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Delete post");
        builder.setMessage("are you sure, the post will be removed permanently");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("BlogPostAdapter", "onClick: " + post.getPostimage());
                Log.d("BlogPostAdapter", "onClick: " + postId);

                try {
                    // Nothing is deleted while the image value is the "uploading" marker or null.
                    if (!"uploading".equals(post.getPostimage())) {
                        if (post.getPostimage()!=null) {
                            // storage path runs from the post id up to the query string of the image URL
                            int pathStart = post.getPostimage().indexOf(post.getPostid());
                            int pathEnd = post.getPostimage().indexOf("?");
                            String path = post.getPostimage().substring(pathStart, pathEnd);
                            // The collection name, document id and derived storage path are handed
                            // to WriteToFirebase.
                            WriteToFirebase.getInstance(mContext).deletePost("Videos", postId, path);
                            Log.d("BlogPostAdapter", "onClick: " + path);
                        }
                    }
                } catch (Exception e) {
                }


            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });

        builder.show();

    }
}
