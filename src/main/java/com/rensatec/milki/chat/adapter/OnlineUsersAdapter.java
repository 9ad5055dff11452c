/*
 * Shows a list of users, each as a popular_item row. A row holds the name cut to seven characters,
 * a profile picture that Glide loads from the user's image URL, and an online badge. Tapping a row
 * opens MessageActivity for that user, passing the User object and its id as extras. The list
 * passed to the constructor is kept by reference.
 */
package com.rensatec.milki.chat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.model.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class OnlineUsersAdapter extends RecyclerView.Adapter<OnlineUsersAdapter.OnlineViewHolder> {

    private Context mContext;
    /**
     * This empty default is always replaced by the constructor argument.
     */
    private List<User> mData = new ArrayList<>();
    RequestManager requestManager;


    public OnlineUsersAdapter(Context mContext, List<User> mData, RequestManager requestManager) {
        this.mContext = mContext;
        this.requestManager = requestManager;
        this.mData = mData;
    }

    @Override
    public OnlineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(mContext).inflate(R.layout.popular_item, parent, false);
        return new OnlineViewHolder(v);
    }

    @Override
    public void onBindViewHolder(OnlineViewHolder holder, final int position) {
        try {

            // Names longer than seven characters are cut to their first seven, so "Alexandra"
            // shows as "Alexand". Any exception here, such as from a null name, is swallowed and
            // the name stays unset.
            if (mData.get(position).getFullname().length() > 7) {

                holder.userName.setText(mData.get(position).getFullname().substring(0, 7));

            } else {
                holder.userName.setText(mData.get(position).getFullname());
            }
        } catch (Exception e) {

        }
        requestManager.load(mData.get(position).getImageurl())
                .into(holder.profile);

        holder.imgStatus.setVisibility(View.VISIBLE);

        // The badge is a drawable resource, loaded through Glide into the status view.
        requestManager.load(mContext.getResources().getDrawable(R.drawable.online_icon))
                .into(holder.imgStatus);

        // The lambda captures this bind's position, so a click sends the user found at that index
        // when the click happens.
        holder.itemView.setOnClickListener(view ->
                {

                    Intent intent = new Intent(mContext, MessageActivity.class);
                    // putExtra accepts the User only because it is Serializable or Parcelable.
                    intent.putExtra("user", mData.get(position));
                    intent.putExtra("userid", mData.get(position).getId());
                    mContext.startActivity(intent);

                }

        );
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    /**
     * Looks up the row's views once per inflated item; the badge is the view with id checkbox.
     */
    public class OnlineViewHolder extends RecyclerView.ViewHolder {

        CircleImageView profile;
        ImageView imgStatus;
        TextView userName;
        CardView parentLayout;
        Context context;

        public OnlineViewHolder(View itemView) {
            super(itemView);

            parentLayout = itemView.findViewById(R.id.parent);
            userName = itemView.findViewById(R.id.username);
            profile = itemView.findViewById(R.id.profile);
            imgStatus = itemView.findViewById(R.id.checkbox);
            context = context;

        }


    }
}
