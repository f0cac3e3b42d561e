/*
 * Runs the GIF search flow end to end against a local Python stub server, which is started before
 * each test and stopped after it. startServer takes the port from the app's gif_search_url string,
 * launches the stub on that port and polls until a TCP connection succeeds. search walks from
 * MainActivity's picture chooser into GifSearchActivity, submits the words, waits for results and
 * lays out the grid. pickFirst taps the first result and returns GifSearchActivity's result to
 * MainActivity. The test checks the downloaded file and the preview, then stops the server between
 * a search and a pick to check that the failed download leaves the empty picture state.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvorio.picvoice.utils.GifAdapter;
import com.zenvorio.picvoice.utils.ImageGIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifSearchTest {
    private Process server;

    @Before
    public void startServer() throws Exception {
        // The stub must listen where the app will send its requests, so the port comes from the
        // same URL resource. URL.getPort returns -1 when the URL names no explicit port, so the
        // resource has to carry one.
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.gif_search_url)).getPort();
        // The script path is relative to the working directory. inheritIO sends the stub's output
        // to the test's own console.
        server = new ProcessBuilder("python3", "stubs/gif-search/server.py", "--port", String.valueOf(port))
                .inheritIO().start();
        // Gives the stub 20 seconds to start accepting connections.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // A successful connect means the stub is listening; try-with-resources closes the
            // probe socket at once.
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                // Fails at once if the process has exited or the deadline has passed; otherwise it
                // retries every 100 ms.
                assertTrue("server did not start", server.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        // waitFor blocks until the process is gone, so the port is free for the next test's
        // server. The test also calls this method itself; destroy and waitFor on an already-ended
        // Process return without error.
        server.destroy();
        server.waitFor();
    }

    private static GifSearchActivity search(MainActivity main, String words) throws Exception {
        main.findViewById(R.id.choosePictureRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseGif).performClick();
        // The chooser's GIF option leads to GifSearchActivity, which TestMedia.startNext brings up
        // from main.
        GifSearchActivity search = TestMedia.startNext(main, GifSearchActivity.class);
        ((EditText) search.findViewById(R.id.searchText)).setText(words);
        search.findViewById(R.id.searchButton).performClick();
        RecyclerView grid = search.findViewById(R.id.gifRecyclerView);
        // Results arrive asynchronously, so this waits until the adapter holds at least one item.
        TestMedia.await(() -> grid.getAdapter().getItemCount() > 0);
        // The grid is measured and laid out at a fixed 600x800 so the RecyclerView binds view
        // holders. Without a layout pass, findViewHolderForAdapterPosition(0) in pickFirst finds
        // no holder.
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 800);
        return search;
    }

    private static void pickFirst(MainActivity main, GifSearchActivity search) {
        RecyclerView grid = search.findViewById(R.id.gifRecyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageGif).performClick();
        // Delivers the search activity's result back to main, which starts the download.
        TestMedia.returnResult(main, search);
    }

    @Test
    public void searchedGifIsDownloadedAndShown() throws Exception {
        MainActivity main = TestMedia.main(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GifSearchActivity search = search(main, "Cat");
        RecyclerView grid = search.findViewById(R.id.gifRecyclerView);
        GifAdapter adapter = (GifAdapter) grid.getAdapter();
        // The stub answers "Cat" with exactly these two GIFs, in this order.
        assertEquals(2, adapter.getItemCount());
        assertTrue(adapter.getValueAt(0).getUrl().endsWith("/gifs/cat.gif"));
        assertTrue(adapter.getValueAt(1).getUrl().endsWith("/gifs/happy-cat.gif"));

        pickFirst(main, search);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        ImageGIF picked = (ImageGIF) shadowOf(search).getResultIntent().getSerializableExtra("gif");
        assertEquals(adapter.getValueAt(0).getUrl(), picked.getUrl());

        ImageView preview = main.findViewById(R.id.gifImageView);
        TestMedia.await(() -> preview.getDrawable() != null);
        assertEquals(View.VISIBLE, preview.getVisibility());
        // Expects the decoded preview bitmap to be 64 px wide.
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // Exactly one .gif may be in the app's cache folder PicVoice, and it must be
        // byte-identical to the stub's cat.gif.
        File[] gifs = new File(main.getCacheDir(), "PicVoice").listFiles((d, n) -> n.endsWith(".gif"));
        assertEquals(1, gifs.length);
        assertArrayEquals(Files.readAllBytes(new File("stubs/gif-search/gifs/cat.gif").toPath()),
                Files.readAllBytes(gifs[0].toPath()));

        // The service goes away between the search and the pick: the download fails.
        main.findViewById(R.id.closePicture).performClick();
        search = search(main, "dog");
        // The server stops after the results are listed but before the pick, so the download
        // started by pickFirst fails. The UI must then return to the empty state: prompt shown,
        // close button hidden and chooser enabled.
        stopServer();
        pickFirst(main, search);
        View pictureText = main.findViewById(R.id.pictureText);
        TestMedia.await(() -> pictureText.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.closePicture).getVisibility());
        assertTrue(main.findViewById(R.id.choosePictureRelativeLayout).isEnabled());
    }
}
