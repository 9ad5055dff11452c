/*
 * Lists one-time donation products from Google Play Billing and records purchase activity in
 * Firestore. onCreate prepares the views and an image list, then opens a billing connection; once
 * connected, getProducts asks for details of five product IDs and hands them, with the images, to
 * the adapter. Tapping a row starts the billing flow and writes a "processing" record.
 * onPurchasesUpdated acknowledges each purchase reported with an OK result, and each
 * acknowledgement that succeeds writes a "purchased" record. The activity and the adapter share
 * the images list, which is indexed by row position.
 */
package com.rensatec.milki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.rensatec.milki.utils.UserUtil;
import com.rensatec.milki.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private RecyclerView recyclerView;
    BillingClient billingClient;
    private LinearLayout productListView;
    private ProgressBar progressBar;
    private TextView status;
    /**
     * The strings below are the product IDs that getProducts sends to Play Billing, exactly as
     * written.
     */
    private final static String DONATION_1="rensatec.milky.donate_5";
    private final static String DONATION_2="rensatec.milky.donate_10";
    private final static String DONATION_5="rensatec.milky.donate_50";
    private final static String DONATION_10="rensatec.milky.donate_100";
    private final static String DONATION_20="rensatec.milky.donate_200";

    private boolean readyToPurchase = false;

    /**
     * Filled in onCreate with one drawable URI per product; bind shows the entry whose index
     * matches the row position.
     */
    private List<String> images = new ArrayList<>();
    /**
     * Prefix for a resource URI: appending a drawable's integer resource ID gives a URI that Glide
     * can load.
     */
    private final static String ImagePath = "android.resource://com.rensatec.milki/";


    /**
     * Overwritten in onCreate with the launching intent's action, which can be null.
     */
    private String action ="support";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Milky.getInstance().addActivity(this);
        setContentView(R.layout.activity_donate);

        Utils.setStatusBarColor(this);


        Milky.getInstance().addActivity(this);

        // The connection callbacks use progressBar and recyclerView, which are assigned further
        // down in onCreate.
        setupBillingClient();

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Support development");


        action = getIntent().getAction();

        recyclerView = findViewById(R.id.recycler_list);
        productListView = findViewById(R.id.product_list);
        progressBar = findViewById(R.id.progressBar);
        status = findViewById(R.id.donation_status);


        // The null check comes first because an intent without an action leaves action null;
        // "restore" changes only the status text.
        if (action!=null&&action.equals("restore")){
            status.setText("Restoring purchases..");
        }


        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // Five images in the same count as the five product IDs, so row n shows the nth image.
        images.add(Uri.parse(ImagePath+R.drawable.ic_smartphone).toString());
        images.add(Uri.parse(ImagePath+R.drawable.ic_popular).toString());
        images.add(Uri.parse(ImagePath+R.drawable.ic_recharge).toString());
        images.add(Uri.parse(ImagePath+R.drawable.ic_scripture).toString());
        images.add(Uri.parse(ImagePath+R.drawable.ic_network).toString());


    }

    private void setupBillingClient() {
        // Passing this as the listener sends purchase results to onPurchasesUpdated; the client
        // works asynchronously and reports back through callbacks.
        billingClient = BillingClient.newBuilder(HelpActivity.this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Products are queried only after a successful setup; on failure the spinner is
                // hidden and the library's debug message is shown instead.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    getProducts();

                    Toast.makeText(getApplicationContext(), "Success connecting to billing Client", Toast.LENGTH_LONG).show();
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    Log.d("BillingHelp", "onBillingSetupFinished: " + billingResult.getDebugMessage());
                    Toast.makeText(getApplicationContext(), ""+billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The client is not restarted here, so later calls find it not ready.
                Toast.makeText(getApplicationContext(), "Disconnected from BillingClient", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection before the activity goes away.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }

    private void getProducts(){
        // If the client is not ready, nothing is queried and the spinner stays visible.
        if (billingClient.isReady()){
            List<String> skuType = new ArrayList<>();
            skuType.add(DONATION_1);
            skuType.add(DONATION_20);
            skuType.add(DONATION_5);
            skuType.add(DONATION_10);
            skuType.add(DONATION_2);

            // All five IDs are queried as one-time INAPP products in a single request.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuType).setType(BillingClient.SkuType.INAPP)
                    .build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list) {
                    // Any non-OK response leaves the spinner visible and sets no adapter.
                    if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){
                        progressBar.setVisibility(View.GONE);

                        // pics refers to the same list object as images; no copy is made.
                        List<String> pics = images;
                        DataRecyclerAdapter adapter = new DataRecyclerAdapter(HelpActivity.this,
                                list, pics);
                        recyclerView.setAdapter(adapter);
                    }

                }
            });
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow acts as a plain back press.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Only OK results are handled, so a cancelled or failed flow writes nothing here; each
        // purchase in the list is acknowledged separately.
        if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
            if (purchases != null){
                for (Purchase purchase:purchases){
                acknowledgePurchase(purchase.getPurchaseToken());
                }
            }
        }
    }

    /**
     * Acknowledges one purchase token asynchronously and writes a Firestore record only when the
     * acknowledgement returns OK.
     */
    private void acknowledgePurchase(String purchaseToken){
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int response = billingResult.getResponseCode();
                billingResult.getDebugMessage();

                if (response == BillingClient.BillingResponseCode.OK){
                    // The record holds the current user, the BillingResult object, a server-side
                    // timestamp, processing=false and purchased=true.
                    Map<String, Object> acknowledd = new HashMap<>();
                    acknowledd.put("user", UserUtil.getCurrentUser(HelpActivity.this));
                    acknowledd.put("result",billingResult);
                    acknowledd.put("timestamp", FieldValue.serverTimestamp());
                    acknowledd.put("processing",false);
                    acknowledd.put("purchased",true);

                    // document() with no argument creates a new auto-ID document, so this record
                    // is separate from the processing record written on click; the write is not
                    // awaited and has no failure handler.
                    FirebaseFirestore.getInstance().collection("Supports").document().set(acknowledd);
                }
            }
        });
    }


    /**
     * Binds one row per SkuDetails and starts the billing flow for that product when the row is
     * clicked.
     */
    private class DataRecyclerAdapter extends RecyclerView.Adapter<DataRecyclerAdapter.DataViewHolder>{
        Context context;
        Activity activity;
        List<SkuDetails> mData;
        List<String> images;
        public DataRecyclerAdapter(Activity activity, List<SkuDetails> mData,List<String> images){
            this.activity = activity;
            this.context = activity.getApplicationContext();
            this.mData = mData;
            this.images = images;
        }

        @NonNull
        @Override
        public DataViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            return new DataViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_title, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DataViewHolder holder, int position) {
            // A null entry is not bound, so the row keeps whatever it showed before, but it still
            // gets a click handler below.
            if (mData.get(position)!=null){

                holder.bind(mData.get(position));
            }
            // A fresh handler replaces the holder's previous one on every bind; it uses the
            // captured position and ignores the pos argument.
            holder.setiPurchaseClick(new IPurchaseClick() {
                @Override
                public void onPurchaseClick(View view, int pos) {
                    // the item bound at this position is the one being purchased
                    BillingFlowParams params = BillingFlowParams.newBuilder()
                            .setSkuDetails(mData.get(position)).build();
                    // launchBillingFlow only opens the purchase screen; the result arrives later
                    // in onPurchasesUpdated.
                    billingClient.launchBillingFlow(activity, params);

                    // This record is written as soon as the flow is launched, before the user
                    // completes or cancels it, so cancelled attempts also leave a processing=true
                    // document.
                    Map<String, Object> acknowledd = new HashMap<>();
                    acknowledd.put("user", UserUtil.getCurrentUser(context));
                    acknowledd.put("purchase",mData.get(position));
                    acknowledd.put("timestamp", FieldValue.serverTimestamp());
                    acknowledd.put("processing",true);

                    FirebaseFirestore.getInstance().collection("Supports").document().set(acknowledd);
                }
            });

        }

        @Override
        public int getItemCount() {
            // One row per product returned by the query.
            return mData.size();
        }

        class DataViewHolder extends RecyclerView.ViewHolder{
            private TextView txtPrice;
            private ImageView imgSupport;
            private Button btnPurchase;
            /**
             * Set in onBindViewHolder and read only when a click happens, so the handler from the
             * most recent bind is the one that runs.
             */
            IPurchaseClick iPurchaseClick;
            private TextView txtInfo;

            public void setiPurchaseClick(IPurchaseClick iPurchaseClick) {
                this.iPurchaseClick = iPurchaseClick;
            }

            public DataViewHolder(@NonNull View itemView) {
                super(itemView);

                txtPrice = itemView.findViewById(R.id.price);
                txtInfo = itemView.findViewById(R.id.post);
                btnPurchase = itemView.findViewById(R.id.btn_follow);
                imgSupport = itemView.findViewById(R.id.img_post);


                // The button and the whole row start the same purchase.
                btnPurchase.setOnClickListener(v ->{
                    iPurchaseClick.onPurchaseClick(v, getAdapterPosition());
                } );
                itemView.setOnClickListener(v->{
                    iPurchaseClick.onPurchaseClick(v, getAdapterPosition());
                });
            }
            void bind(SkuDetails details){
                txtInfo.setText(details.getTitle()+": "+ details.getDescription());
                txtPrice.setText(""+details.getPrice());
                // The image index comes from the row's adapter position, so it pairs with the
                // product at the same index in mData.
                Glide.with(imgSupport.getContext()).load(images.get(getAdapterPosition())).into(imgSupport);
            }
        }

    }
}
