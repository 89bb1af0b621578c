/*
 * Runs a post search when the field's editor action fires and lists the results; tapping a row
 * opens the results in the post pager at that row. results and the list's adapter are set from the
 * same list, so a row's position is also its page in the pager.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torlano.library.R;
import com.torlano.library.model.Model;
import com.torlano.library.model.PressPost;

import java.util.ArrayList;

/**
 * Search of the posts: the words of the field, sent with the keyboard's search key; a result opens
 * the post view.
 */
public class SearchActivity extends ActivityWithPostPager {

    /**
     * Starts empty and is replaced only on a successful search, so a failed search keeps the
     * earlier results and their list.
     */
    private ArrayList<PressPost> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final EditText field = findViewById(R.id.search_field);
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action starts a search, whatever its actionId; the text is trimmed,
                // so a blank field does nothing.
                search(field.getText().toString().trim());
                return true;
            }
        });
        ((ListView) findViewById(R.id.search_results)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole result list goes to the pager with the tapped position, so the user
                // can page through the other results.
                presentPostPager(results, null, position, true, false);
            }
        });
    }

    void search(String query) {
        if (query.length() == 0) {
            return;
        }
        startLoading();
        model.search_posts_api(query, new Model.ListPosts_Callback() {
            @Override
            public void onCompleted(boolean hasUpdated, ArrayList<PressPost> posts, boolean noMore) {
                stopLoading();
                // stopLoading runs first, so the loading state is ended even when the activity is
                // gone; after destruction no view is touched.
                if (isDestroyedCompat()) return;
                // On failure only an alert is shown; the list keeps the earlier results.
                if (hasUpdated) {
                    results = posts;
                    ((ListView) findViewById(R.id.search_results)).setAdapter(ChannelFragment.postsAdapter(SearchActivity.this, model, posts));
                } else {
                    dialogAlert(R.string.search_error_title, R.string.search_error_text);
                }
            }
        });
    }

    public void onClickClose(View view) {
        finish();
    }
}
