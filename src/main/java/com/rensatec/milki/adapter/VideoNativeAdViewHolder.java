/*
 * Binds a native ad into a feed item that reuses the video post layout. The constructor hides the
 * volume control and spinner, shows the ad label and wires a like toggle that only changes the
 * icon. setData takes the ad from the timeline entry and maps its assets onto the post's views:
 * the headline goes in the username field, the body in the post text, the icon in the profile
 * picture and the advertiser in the timestamp slot. Like, comment and share counts are drawn at
 * random on each bind and shortened to a "k" form.
 */
package com.rensatec.milki.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.rensatec.milki.R;
import com.rensatec.milki.model.HomeTimeline;
import com.rensatec.milki.utils.PreferencesUtility;

import java.text.DecimalFormat;
import java.util.Random;

public class VideoNativeAdViewHolder extends BaseViewHolder {
    public UnifiedNativeAdView getAdView() {
        return adView;
    }

    /**
     * The item's root view itself, so the layout inflated for this holder must have a
     * UnifiedNativeAdView as its root.
     */
    public UnifiedNativeAdView adView;
    TextView txtLikes;
    TextView txtComments;
    TextView txtShares;
    ImageView imgLike;
    ImageView imgVerified;
    ProgressBar progressBar;

    public  VideoNativeAdViewHolder(@NonNull View itemView) {
        super(itemView);
        // The cast throws ClassCastException if the root is any other view type.
        adView = (UnifiedNativeAdView) itemView;
        txtLikes = itemView.findViewById(R.id.likeCountTV);
        txtComments = itemView.findViewById(R.id.commentCountTV);
        txtShares = itemView.findViewById(R.id.shareCountTV);

        imgLike = itemView.findViewById(R.id.likeIconIV);
        imgVerified = itemView.findViewById(R.id.verified);

        (itemView.findViewById(R.id.volume_control)).setVisibility(View.GONE);
        progressBar = itemView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        (itemView.findViewById(R.id.ad_info)).setVisibility(View.VISIBLE);

        // The tag holds the toggle state: "like" means not yet liked and "liked" means liked.
        imgLike.setTag("like");
        imgLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the tag and the icon together, so the tag always matches the icon
                // on screen.
                if ("like".equals(imgLike.getTag().toString())) {
                    imgLike.setTag("liked");
                    imgLike.setImageResource(R.drawable.ic_like_red);
                } else {
                    imgLike.setTag("like");
                    // The dark mode preference is read on every tap, so the unliked icon follows
                    // the current setting rather than the one in effect when the holder was built.
                    if (PreferencesUtility.getInstance(itemView.getContext()).getDarkmodeEnabled()) {
                        imgLike.setImageResource(R.drawable.white_heart);
                    } else {
                        imgLike.setImageResource(R.drawable.activity);
                    }
                }
            }
        });
    }

    @Override
    public void setData(HomeTimeline timeline) {
        // The timeline entry's data must be a UnifiedNativeAd or this cast throws. A null ad
        // leaves the views as they were from the previous bind.
        UnifiedNativeAd nativeAd = (UnifiedNativeAd) timeline.getData();

        if (nativeAd != null){
            populateUnifiedNativeAdView(nativeAd, adView);

        }

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @SuppressLint("SetTextI18n")
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Each asset view is registered with the ad view before it is filled, and setNativeAd is
        // called last, once every view is in place.
        adView.setHeadlineView(adView.findViewById(R.id.usernameTV));
        adView.setBodyView(adView.findViewById(R.id.postTV));
        adView.setMediaView(adView.findViewById(R.id.media_view));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.profilePicIV));
        // The price and store views are registered but are never filled by this method.
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.timestamp));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        // A missing body uses INVISIBLE, which keeps its space in the layout. A missing icon below
        // uses GONE, which removes that space.
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        // With no advertiser the slot reads "sponsored", and its visibility is left unchanged.
        if (nativeAd.getAdvertiser() == null) {
            ((TextView) adView.getAdvertiserView()).setText("sponsored");
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Each count comes from its own generator: likes fall in 0 to 11999, shares in 0 to 3999
        // and comments in 0 to 6399.
        Random likeRand = new Random();
        int likeCount = likeRand.nextInt(12000);

        Random shareRand = new Random();
        int shareCount = shareRand.nextInt(4000);

        Random commentRand = new Random();
        int commentCount = commentRand.nextInt(6400);

        // This formatter uses the default locale and keeps at most two fraction digits. For
        // example, 4567 becomes 4.567 and shows as "4.57k".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        // The verified badge is shown only when the random like count is below 3000.
        if (likeCount < 3000) {
            imgVerified.setVisibility(View.VISIBLE);
        } else {
            imgVerified.setVisibility(View.GONE);
        }

        // The test is strictly greater than 1000, so exactly 1000 shows "1000", while 1001 becomes
        // 1.001 and shows "1k".
        if (likeCount > 1000) {
            txtLikes.setText(df.format(likeCount / 1000f) + "k");
        } else {
            txtLikes.setText("" + likeCount);
        }

        if (commentCount > 1000) {
            txtComments.setText(df.format(commentCount / 1000f) + "k");
        } else {
            txtComments.setText("" + commentCount);
        }

        if (shareCount > 1000) {
            txtShares.setText(df.format(shareCount / 1000f) + "k Shares");
        } else {
            txtShares.setText("" + shareCount + " Shares");
        }

        adView.setNativeAd(nativeAd);
    }
}
