/*
 * Binds a native ad held in a HomeTimeline row to the ad view. The constructor maps the layout's
 * text, media, icon and button views onto the ad view's asset slots once. setData fills those
 * slots from the ad and then hands the ad to the view.
 */
package com.rensatec.milki.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.rensatec.milki.R;
import com.rensatec.milki.model.HomeTimeline;

/**
 * Feed row of a native ad (nativead_item, whose root is the UnifiedNativeAdView).
 */
public class NativeAdViewHolder extends BaseViewHolder {
    private UnifiedNativeAdView adView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        // The cast depends on the inflated layout's root being the UnifiedNativeAdView.
        adView = (UnifiedNativeAdView) itemView;
        adView.setHeadlineView(adView.findViewById(R.id.fullname));
        adView.setBodyView(adView.findViewById(R.id.post));
        adView.setMediaView(adView.findViewById(R.id.img_post));
        adView.setIconView(adView.findViewById(R.id.img_profile));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
    }

    @Override
    public void setData(HomeTimeline homeTimeline) {
        // Rows of this type must carry a UnifiedNativeAd. A null ad returns early, so a recycled
        // row keeps whatever it showed before.
        UnifiedNativeAd nativeAd = (UnifiedNativeAd) homeTimeline.getData();
        if (nativeAd == null) return;
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
        // A missing body or call to action is hidden with INVISIBLE, which keeps its space, while
        // a missing icon uses GONE and collapses it.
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
        // Called after every asset view is filled, so the ad is attached to views that already
        // show its content.
        adView.setNativeAd(nativeAd);
    }
}
