/*
 * Checks the premium popups and lite/premium switch across MainActivity and
 * CreatePicVoiceActivity, with purchase state stubbed through Store.setPurchasedForTest. popup
 * runs a click and returns the new dialog it must open. buy presses its positive button and checks
 * whether a toast appeared. assertLite checks together the static isPremium flag, the premium menu
 * item and the moreTime button. A first round buys while unpaid in both activities and stays lite.
 * After the purchase is marked, one buy turns main premium.
 */
package com.zenvorio.picvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zenvorio.picvoice.utils.SelectedItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import store.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void reset() {
        Store.setPurchasedForTest("premium", false);
        // isPremium is static and outlives any single activity, so it and the store flag are reset
        // for the next test.
        AppCompatCustomActivity.isPremium = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog popup(Runnable click) {
        Dialog before = ShadowDialog.getLatestDialog();
        click.run();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog different from the one before the click proves this click opened it, rather
        // than an earlier dialog being reused.
        assertNotSame(before, dialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static void buy(AlertDialog popup, String toast) {
        int toasts = ShadowToast.shownToastCount();
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A null toast means none may appear; otherwise exactly one more toast, with that text.
        assertEquals(toast == null ? toasts : toasts + 1, ShadowToast.shownToastCount());
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    private static void assertLite(MainActivity main, MenuItem premiumItem, boolean lite) {
        assertEquals(!lite, AppCompatCustomActivity.isPremium);
        assertEquals(lite, premiumItem.isVisible());
        assertEquals(lite ? View.VISIBLE : View.GONE, main.findViewById(R.id.moreTime).getVisibility());
    }

    @Test
    public void premiumPopupsBuyUnpaidThenPaid() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        MenuItem item = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu()
                .findItem(R.id.action_premium);
        assertLite(main, item, true);
        String unpaid = main.getString(R.string.premium_not_purchased);
        // The toolbar's premium item must also open a popup; it is not bought here.
        popup(() -> shadowOf(main).clickMenuItem(R.id.action_premium));
        // Buying while unpaid shows premium_not_purchased and leaves everything in lite mode.
        buy(popup(main.findViewById(R.id.moreTime)::performClick), unpaid);
        assertLite(main, item, true);

        SelectedItem voice = new SelectedItem(Uri.fromFile(TestMedia.tone(folder.newFile("v.wav"), 2)), false);
        voice.setDuration(2);
        // One red picture, a 2-second tone and a 3-second length, without video sound, are enough
        // to start a render in CreatePicVoiceActivity.
        Intent intent = new Intent(main, CreatePicVoiceActivity.class)
                .putExtra("picture", new ArrayList<>(Collections.singletonList(new SelectedItem(
                        Uri.fromFile(TestMedia.picture(folder.newFile("p.png"), "640x480", "red")), false, true))))
                .putExtra("voice", new ArrayList<>(Collections.singletonList(voice)))
                .putExtra("voice_duration", 3).putExtra("video_sound", false);
        ActivityController<CreatePicVoiceActivity> controller =
                Robolectric.buildActivity(CreatePicVoiceActivity.class, intent).setup();
        CreatePicVoiceActivity create = controller.get();
        popup(create.findViewById(R.id.goPremium)::performClick);
        buy(popup(create.findViewById(R.id.removeWatermark)::performClick), unpaid);
        assertLite(main, item, true);
        // The watermark button stays visible after the unpaid attempt.
        assertEquals(View.VISIBLE, create.findViewById(R.id.removeWatermark).getVisibility());
        // Waits up to 60 s for the run to end in either the result layout or the error box, idling
        // the main looper each 100 ms so posted UI updates run.
        long end = System.currentTimeMillis() + 60000;
        while (create.findViewById(R.id.parentLayout).getVisibility() != View.VISIBLE
                && create.findViewById(R.id.errorBox).getVisibility() != View.VISIBLE) {
            assertTrue("run did not end", System.currentTimeMillis() < end);
            Thread.sleep(100);
            idle();
        }
        // Takes the creation activity through the end of its lifecycle before the test returns to
        // main.
        controller.pause().stop().destroy();

        // Once the purchase is marked, buying shows no toast and switches to premium: the menu
        // item and moreTime are hidden.
        Store.setPurchasedForTest("premium", true);
        buy(popup(main.findViewById(R.id.moreTime)::performClick), null);
        assertLite(main, item, false);
    }
}
