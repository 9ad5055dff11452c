/*
 * Shows a fixed, read-only list of titled text entries (library licence notices, FAQ answers or
 * policy texts) in a RecyclerView. onCreate picks one of three sets from the "type" argument and
 * fills source from string resources. onViewCreated then hands that same list to
 * DataRecyclerAdapter, whose holders write each entry's title and description into row views. The
 * list is filled before the view exists, so the adapter sees every entry on first layout and
 * nothing is added later.
 */
package com.rensatec.milki.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.rensatec.milki.R;

import java.util.ArrayList;
import java.util.List;

public class ShowDataFragment extends Fragment {
    DataRecyclerAdapter adapter;
View btnBack;
TextView txtTitle;
    RecyclerView recyclerView;
    /**
     * Built once in onCreate and shared by reference with the adapter, so it must be filled before
     * onViewCreated sets the adapter.
     */
    List<Info> source =new ArrayList<>();
  /**
   * Holds the raw "type" argument and is also used as the header text, so the header reads
   * "license" or "faq" as passed.
   */
  String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getArguments();
        if (bundle !=null){
            // With no arguments, title stays null: the checks below then fall through to the
            // policy list, and the header shows empty text.
            title=bundle.getString("type","");
        }
      // Calling equals on the constant keeps a null title from throwing; any other value, such as
      // "privacy" or null, selects the policy entries.
      if ("license".equals(title)) {
        // getActivity() is available here because onCreate runs after the fragment is attached;
        // each entry pairs a visible library name with its notice text.
        source.add(new Info("Android-ImageCropView", getActivity().getResources().getString(R.string.copyright_imgcrop)));
        source.add(new Info("RoundedImagview", getActivity().getResources().getString(R.string.copyright_roundedimg)));
        source.add(new Info("CircularImageview", getActivity().getResources().getString(R.string.copyright_circleimg)));
        source.add(new Info("MaterialEditText", getActivity().getResources().getString(R.string.copyright_materialedt)));
        source.add(new Info("ShimmerLayout", getActivity().getResources().getString(R.string.copyright_shimmer)));
        source.add(new Info("StoriesProgressView", getActivity().getResources().getString(R.string.copyright_storiespg)));
        source.add(new Info("Compressor", getActivity().getResources().getString(R.string.copyright_compressor)));
        source.add(new Info("RxJava", getActivity().getResources().getString(R.string.copyright_rxjava)));
        source.add(new Info("Exoplayer", getActivity().getResources().getString(R.string.copyright_google)));
        source.add(new Info("Glide", getActivity().getResources().getString(R.string.copyright_glide)));
      } else if ("faq".equals(title)) {
        // Some FAQ titles share one answer string, so editing faqfans or faqsearch changes two
        // entries each.
        source.add(new Info("Forgot password?", getActivity().getResources().getString(R.string.faqforgetpassword)));
        source.add(new Info("Discover more people", getActivity().getResources().getString(R.string.faqdiscoverpeople)));
        source.add(new Info("How to get more likes and reactions", getActivity().getResources().getString(R.string.faqsearch)));
        source.add(new Info("How to become popular", getActivity().getResources().getString(R.string.faqpopular)));
        source.add(new Info("Disable notifications", getActivity().getResources().getString(R.string.faqnotifications)));
        source.add(new Info("Account changes", getActivity().getResources().getString(R.string.faqfans)));
        source.add(new Info("How to chat", getActivity().getResources().getString(R.string.faqchat)));
        source.add(new Info("How to get verified", getActivity().getResources().getString(R.string.faqfans)));
        source.add(new Info("Filter posts", getActivity().getResources().getString(R.string.faqsearch)));
      } else {
        source.add(new Info("Account privacy", getActivity().getResources().getString(R.string.userprivacypolicy)));
        source.add(new Info("Feeds policy", getActivity().getResources().getString(R.string.filterpolicy)));
        source.add(new Info("Milky creation policy", getActivity().getResources().getString(R.string.creationpolicy)));
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnBack =view.findViewById(R.id.back_btn);
        txtTitle =view.findViewById(R.id.title);
        // The shared fragment_list layout carries a search field and a shimmer placeholder that
        // this static list does not use, so both are hidden.
        view.findViewById(R.id.search_field).setVisibility(View.GONE);
        recyclerView=view.findViewById(R.id.recycler_view);
        View shimmerContainer= view.findViewById(R.id.shimmer_view_container);
        shimmerContainer.setVisibility(View.GONE);


        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list never changes after creation, so item changes never resize the RecyclerView.
        recyclerView.setHasFixedSize(true);
        adapter=new DataRecyclerAdapter(getActivity(),source);
        recyclerView.setAdapter(adapter);

        txtTitle.setText(title);




        final SwipeRefreshLayout layout =view.findViewById(R.id.refresh_list);
        // Pulling to refresh reloads nothing; after 500 ms the handler only clears the spinner.
        layout.setOnRefreshListener(() -> new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (layout.isRefreshing()){
                    layout.setRefreshing(false);
                }

            }
        },500));

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves navigation to the hosting activity's back handling.
                getActivity().onBackPressed();

            }
        });
    }


    /**
     * Plain title and description pair; as a non-static inner class, each instance holds a
     * reference to the fragment.
     */
    class  Info{
        String title,description;

        public Info(String title, String description) {
            this.title=title;
            this.description=description;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }


    /**
     * Binds Info entries to rows inflated from the shared error_view layout, reusing its title and
     * message text views.
     */
    private class DataRecyclerAdapter extends RecyclerView.Adapter<DataRecyclerAdapter.DataViewHolder> {
        Context context;
        List<Info> mData;

        public DataRecyclerAdapter(Context context, List<Info> mData) {
            this.context = context;
            // Keeps the caller's list itself, so getItemCount follows source directly.
            this.mData = mData;
        }

        @Override
        public DataViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater=LayoutInflater.from(context);
            View dataView= layoutInflater.inflate(R.layout.error_view,parent,false);
            return new DataViewHolder(dataView);
        }

        @Override
        public void onBindViewHolder(DataViewHolder holder, int position) {
            // A null entry is skipped, which leaves whatever text a recycled holder last showed;
            // source here never holds nulls.
            if (mData.get(position) !=null) {
                holder.bind(mData.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        class DataViewHolder extends RecyclerView.ViewHolder {

            private ImageView imgError;
            private TextView txtTitle,txtInfo;
            private Button btnMore;
            private Info data;

            public DataViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.title);
                txtInfo = itemView.findViewById(R.id.message);
                imgError = itemView.findViewById(R.id.error);
                // The image and refresh button are hidden once when the holder is created; bind
                // never shows them, so they stay hidden across recycling.
                imgError.setVisibility(View.GONE);
                itemView.findViewById(R.id.refresh).setVisibility(View.GONE);
            }

            void bind(Info data){
                txtTitle.setText(data.getTitle());
                txtInfo.setText(data.getDescription());
            }

        }
    }
}
