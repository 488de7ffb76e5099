/*
 * Loads the popular categories through Retrofit's apiRest.categoriesPopular call and shows them
 * with CategoryAdapter. The screen has three states: the list, an empty image or an error layout
 * with a retry button. onViewCreated only finds the views and wires the listeners; it starts no
 * load itself. A load starts from a swipe-to-refresh, the retry button or onFragmentResume.
 * isLoaded becomes true only after a successful, non-empty answer, so an empty or failed result is
 * fetched again on the next onFragmentResume.
 */
package com.Ixvoro.Ringtones.fragments.Ringtone.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Ixvoro.Ringtones.R;
import com.Ixvoro.Ringtones.activities.BaseActivity;
import com.Ixvoro.Ringtones.api.apiClient;
import com.Ixvoro.Ringtones.api.apiRest;
import com.Ixvoro.Ringtones.fragments.Ringtone.adapter.CategoryAdapter;
import com.Ixvoro.Ringtones.fragments.Ringtone.entity.Category;
import com.Ixvoro.Ringtones.manager.FragmentLifecycle;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesFragment extends Fragment implements FragmentLifecycle {

    private Button button_try_again;
    private ImageView image_view_empty;
    private View view;
    private RecyclerView recycle_view_categories_fragment;
    private LinearLayout linear_layout_page_error;
    private CategoryAdapter categoryAdapter;
    private SwipeRefreshLayout swipe_refreshl_categories_fragment;
    /**
     * The fragment's own working list; the adapter always receives a separate copy of it.
     */
    private final List<Category> categories = new ArrayList<>();
    /**
     * Set only in the non-empty success branch; onFragmentResume checks it to skip loads that are
     * no longer needed.
     */
    private boolean isLoaded = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_categories, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so that initView can look up the child views and onFragmentResume can tell whether
        // the view exists yet.
        this.view = view;
        initView();
        initAction();
    }


    private void loadData() {
        // Clearing this list leaves the adapter's copy alone, so the rows already shown stay
        // visible while the new request runs.
        categories.clear();
        recycle_view_categories_fragment.setVisibility(View.VISIBLE);
        image_view_empty.setVisibility(View.GONE);
        linear_layout_page_error.setVisibility(View.GONE);

        // Shows the refresh spinner for loads started by the retry button or by onFragmentResume
        // as well; every callback branch turns it off again.
        swipe_refreshl_categories_fragment.setRefreshing(true);
        LoadCategories();
    }

    private void initAction() {
        swipe_refreshl_categories_fragment.setOnRefreshListener(this::loadData);
        button_try_again.setOnClickListener(view -> loadData());
    }

    private void initView() {
        swipe_refreshl_categories_fragment = view.findViewById(R.id.swipe_refreshl_categories_fragment);
        image_view_empty = view.findViewById(R.id.image_view_empty);
        recycle_view_categories_fragment = view.findViewById(R.id.recycle_view_categories_fragment);
        linear_layout_page_error = view.findViewById(R.id.linear_layout_page_error);
        button_try_again = view.findViewById(R.id.button_try_again);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        categoryAdapter = new CategoryAdapter((BaseActivity) getActivity());
        recycle_view_categories_fragment.setHasFixedSize(true);
        recycle_view_categories_fragment.setAdapter(categoryAdapter);
        recycle_view_categories_fragment.setLayoutManager(layoutManager);
    }


    private void LoadCategories() {

        // enqueue runs the request in the background, and Retrofit on Android delivers the
        // callbacks on the main thread, so they may change the views directly.
        apiClient.getClient().create(apiRest.class).categoriesPopular().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(@NonNull Call<List<Category>> call, @NonNull Response<List<Category>> response) {

                if (response.isSuccessful()) {
                    // Worked case: a 2xx answer with 3 categories shows the list and sets
                    // isLoaded; a 2xx answer with 0 shows the empty image and leaves isLoaded
                    // false; a non-2xx answer goes to the else branch at the bottom and shows the
                    // error layout.
                    if (response.body().size() != 0) {
                        // Cleared here too: a second load started before this answer came
                        // would otherwise add its categories after these.
                        categories.clear();
                        categories.addAll(response.body());
                        // A copy is handed over, so the clear at the start of the next loadData
                        // does not empty the list the adapter is showing.
                        categoryAdapter.setCategoryList(new ArrayList<>(categories));
                        categoryAdapter.notifyDataSetChanged();
                        recycle_view_categories_fragment.setVisibility(View.VISIBLE);
                        image_view_empty.setVisibility(View.GONE);
                        linear_layout_page_error.setVisibility(View.GONE);
                        isLoaded = true;

                    } else {
                        recycle_view_categories_fragment.setVisibility(View.GONE);
                        image_view_empty.setVisibility(View.VISIBLE);
                        linear_layout_page_error.setVisibility(View.GONE);

                    }
                } else {
                    recycle_view_categories_fragment.setVisibility(View.GONE);
                    image_view_empty.setVisibility(View.GONE);
                    linear_layout_page_error.setVisibility(View.VISIBLE);

                }
                // Runs after every branch of onResponse, so the spinner stops whatever the result
                // was.
                swipe_refreshl_categories_fragment.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<List<Category>> call, @NonNull Throwable t) {
                // Network or parsing failures come here and show the same error layout as a
                // non-2xx answer, with the retry button.
                Log.e("Load Category Ex", t.toString());
                recycle_view_categories_fragment.setVisibility(View.GONE);
                image_view_empty.setVisibility(View.GONE);
                linear_layout_page_error.setVisibility(View.VISIBLE);
                swipe_refreshl_categories_fragment.setRefreshing(false);
            }
        });
    }

    @Override
    public void onFragmentResume() {
        // view is null until onViewCreated has run, so a resume that arrives earlier does nothing.
        if (!isLoaded && view != null) {
            loadData();
        }
    }

    @Override
    public void onFragmentPause() {

    }
}
