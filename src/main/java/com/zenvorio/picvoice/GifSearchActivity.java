/*
 * Lets the user search a GIF service and pick one result. search() reads the query on the main
 * thread and starts a worker thread. searchGifs() does the HTTP GET and JSON parsing there without
 * touching any view, and showResults() is posted back with runOnUiThread to fill the three-column
 * grid through GifAdapter. selectGIF() ends the activity with RESULT_OK and the chosen ImageGIF.
 * Each search starts its own thread, and a failed search leaves the grid as it was.
 */
package com.zenvorio.picvoice;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvorio.picvoice.utils.GifAdapter;
import com.zenvorio.picvoice.utils.ImageGIF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Searches the GIF search service and returns the tapped GIF to the caller under the extra
 * "gif".
 */
public class GifSearchActivity extends AppCompatActivity {
    private static final String TAG = "GifSearchActivity";
    /**
     * Used for both the connect and the read timeout, so a server that stalls in either phase
     * makes searchGifs give null and the user sees the failure toast.
     */
    private static final int TIMEOUT_MS = 15000;
    private EditText mSearchText;
    private ImageButton mSearchButton;
    private RecyclerView mRecyclerView;
    private GifAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_search);
        mSearchText = findViewById(R.id.searchText);
        mSearchButton = findViewById(R.id.searchButton);
        mRecyclerView = findViewById(R.id.gifRecyclerView);

        // The grid starts empty; nothing is searched until the user asks.
        mAdapter = new GifAdapter(this, new ArrayList<ImageGIF>());
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        mRecyclerView.setAdapter(mAdapter);

        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search key starts a search; returning false for other
                // actions lets the text field handle them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns the given GIF to the caller and closes the search.
     */
    public void selectGIF(ImageGIF gif) {
        Intent intent = new Intent();
        // ImageGIF is Serializable, so this uses the Serializable overload and the caller reads it
        // back with getSerializableExtra("gif").
        intent.putExtra("gif", gif);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Asks the service on a background thread; a blank query does nothing.
     */
    private void search() {
        final String query = mSearchText.getText().toString().trim();
        if (query.isEmpty()) {
            return;
        }
        final String baseUrl = getString(R.string.gif_search_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Network work has to stay off the Android main thread; only the finished list, or
                // null, crosses back.
                final ArrayList<ImageGIF> results = searchGifs(baseUrl, query);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResults(results);
                    }
                });
            }
        }).start();
    }

    /**
     * Runs off the main thread. Returns null when the request or the parsing fails.
     */
    private static ArrayList<ImageGIF> searchGifs(String baseUrl, String query) {
        HttpURLConnection c = null;
        try {
            // The query is form-encoded, so for example "funny cats" is sent as the base URL plus
            // "/search?q=funny+cats".
            URL url = new URL(baseUrl + "/search?q=" + URLEncoder.encode(query, "UTF-8"));
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(TIMEOUT_MS);
            c.setReadTimeout(TIMEOUT_MS);
            // Any status other than 200 counts as a failure and gives null, the same as an
            // exception.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "Search answered HTTP " + c.getResponseCode());
                return null;
            }

            InputStream is = c.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                body.write(buffer, 0, len);
            }
            is.close();

            // The body is decoded only after all chunks are read, so a UTF-8 character split
            // across two 1024-byte reads still decodes whole. The reply must be an object with a
            // "results" array, and each item needs the strings "url" and "tiny_url". One malformed
            // item throws JSONException, and the whole search returns null rather than a partial
            // list.
            JSONArray items = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
            ArrayList<ImageGIF> results = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                results.add(new ImageGIF(item.getString("url"), item.getString("tiny_url")));
            }
            return results;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early return for a non-200 status and the
            // exception path.
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread. A failure keeps the grid as it was.
     */
    private void showResults(ArrayList<ImageGIF> results) {
        // The worker may finish after the user has left the screen; without this check a toast or
        // adapter update would reach a closing activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // null and an empty list are handled differently. null keeps the old grid and shows
        // gif_search_failed. An empty list is handed to the adapter and shows
        // gif_search_no_results.
        if (results == null) {
            Toast.makeText(this, getString(R.string.gif_search_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        mAdapter.setValues(results);
        if (results.isEmpty()) {
            Toast.makeText(this, getString(R.string.gif_search_no_results), Toast.LENGTH_SHORT).show();
        }
    }
}
