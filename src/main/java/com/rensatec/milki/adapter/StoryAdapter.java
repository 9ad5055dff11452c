/*
 * Shows a row of story avatars from one HomeTimeline whose data is a list of Story. Position 0 is
 * the signed-in user's own slot: seenStory draws it from the cached current user, and a tap there
 * offers to view or add a story. Every other position shows a publisher's story, marked seen or
 * new, and a tap opens it in StoryActivity and moves it to the end. Each holder keeps the Story it
 * was last bound to, so its click listener acts on the current item.
 */
package com.rensatec.milki.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.firebase.auth.FirebaseAuth;
import com.rensatec.milki.ActivitySettings;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.StoryActivity;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.model.Story;
import com.rensatec.milki.utils.UserUtil;


import java.util.ArrayList;
import java.util.List;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.ViewHolder> {

    private Context mContext;
    private List<Story> mStory;
    private ArrayList<String> publishers = new ArrayList<>();
    ArrayList<String> stories;
    private RequestManager requestManager;
    int count = 0;

    public StoryAdapter(Context mContext, RequestManager requestManager, HomeTimeline homeTimeline) {
        this.mContext = mContext;
        // The cast does not copy, so reordering on tap changes the very list the HomeTimeline
        // holds.
        mStory = (List<Story>) homeTimeline.getData();
        this.requestManager = requestManager;
        // Collects each distinct publisher in first-seen order, so stories by A, B, A give [A, B].
        for (Story story : mStory) {
            if(!publishers.contains(story.getPublisher())){
                publishers.add(story.getPublisher());
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(
                LayoutInflater.from(mContext).inflate(R.layout.popular_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        Story story = mStory.get(position);

        holder.bind(story);

        // isMine depends only on position, so whatever story sits at index 0 is drawn as the
        // user's own slot.
        seenStory(holder, story, position == 0);
    }

    @Override
    public int getItemCount() {
        return mStory.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView imgOnline;
        public ImageView imgStory, imgAdd;
        public ProgressBar imgProgress;
        public TextView txtUsername;
        /**
         * Set on every bind, so the click listener, created once per holder, reads the story the
         * row shows now.
         */
        Story story;


        public ViewHolder(@NonNull final View itemView) {
            super(itemView);

            imgStory = itemView.findViewById(R.id.profile);
            imgProgress = itemView.findViewById(R.id.pg_profile);
            imgAdd = itemView.findViewById(R.id.checkbox);
            txtUsername = itemView.findViewById(R.id.username);

            imgStory.setOnClickListener(v -> {
                // getAdapterPosition is read at tap time, so the own-slot dialog follows position
                // 0 even after items move.
                if (getAdapterPosition() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "View Story", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the avatar seen the same way seenStory does, with both the tag
                            // and the activated state.
                            imgStory.setTag("seen");
                            imgStory.setActivated(true);
                            alertDialog.cancel();
                            dialog.dismiss();
                            dialog.cancel();
                            Intent intent = new Intent(mContext, StoryActivity.class);
                            intent.putExtra("userid", FirebaseAuth.getInstance().getCurrentUser().getUid());
                            mContext.startActivity(intent);
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Add Story", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.cancel();
                            // Request code 99 lets MainActivity recognise the result, and the cast
                            // needs the adapter to live in a MainActivity.
                            dialog.cancel();
                            ((MainActivity) mContext).startActivityForResult(new Intent(mContext, ActivitySettings.class).putExtra("title", "addphoto").putExtra("type", "story"),99);

                        }
                    });
                    alertDialog.show();
                } else {
                    Intent intent = new Intent(mContext, StoryActivity.class);
                    intent.putExtra("userid", story.getPublisher());
                    intent.putExtra("story", story);

                    mContext.startActivity(intent);

                    // Move the opened story to the end of the list
                    try {
                        mStory.remove(story);
                        mStory.add(story);
                        // For example, [mine, A, B, C] with A tapped becomes [mine, B, C, A], and
                        // the full refresh rebinds every row.
                        notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }

            });
        }

        public void bind(Story story) {
            this.story = story;
        }
    }

    /**
     * Draws one avatar. Any exception, such as a missing creator or no signed-in user, is
     * swallowed and leaves the rest of the row unchanged.
     */
    private void seenStory(ViewHolder holder, Story story, boolean isMine) {
        try {
            if (isMine) {
                // The own slot is filled only when the cached user has an image url, and the
                // thumbnail url loads as a low-resolution preview first.
                if (UserUtil.getCurrentUser(mContext).getImageurl() != null) {

                    requestManager.load(UserUtil.getCurrentUser(mContext).getImageurl()).thumbnail(Glide.with(mContext).load(UserUtil.getCurrentUser(mContext).getThumbnail())).into(holder.imgStory);
                    holder.txtUsername.setText("My story");
                    holder.imgAdd.setVisibility(View.VISIBLE);
                }
            } else {
                requestManager.load(story.getImageurl()).into(holder.imgStory);
                // A story counts as seen when its views list holds the current user's uid, and the
                // tag and activated state carry that to the view.
                if (story.getViews().contains(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                    holder.imgStory.setTag("seen");
                    holder.imgStory.setActivated(true);
                } else {
                    holder.imgStory.setTag("new");
                    holder.imgStory.setActivated(false);
                }

                // Names are cut to seven characters, so "Alexandra" shows as "Alexand".
                if(story.getCreator().getFullname().length() > 7){
                    holder.txtUsername.setText(story.getCreator().getFullname().substring(0, 7));
                }else{
                    holder.txtUsername.setText(story.getCreator().getFullname());
                }

            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0 and all others are type 1, while onCreateViewHolder inflates the
        // same layout for both.
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
