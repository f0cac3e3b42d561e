package com.zenvorio.picvoice;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import store.Store;

/**
 * Base activity that keeps the premium state. Only the store's answer changes isPremium: when the
 * store is asked at start and after a purchase from the premium popup.
 */
public class AppCompatCustomActivity extends AppCompatActivity {
    private static final String SKU_PREMIUM = "premium";

    public static boolean isPremium = false;

    private PurchaseResult mPurchaseResult;

    public interface PurchaseResult {
        void onPurchaseResult();
    }

    public void setPurchaseCallback(PurchaseResult pPurchaseResult) {
        mPurchaseResult = pPurchaseResult;
    }

    /**
     * Asks the store whether premium was bought. The callback fires only when the answer changes
     * isPremium, because the screens already set themselves up for the current state.
     */
    public void startInAppConnection() {
        updatePremium(Store.isPurchased(SKU_PREMIUM));
    }

    /**
     * Lists what premium gives (3 h instead of 5 min, 100 instead of 10 pictures and audios, no
     * watermark, no ads) with a button to buy it.
     */
    public void showPremiumPopup(final Activity pActivity) {
        String message = pActivity.getString(R.string.premium_more_time) + "\n"
                + pActivity.getString(R.string.premium_more_items) + "\n"
                + pActivity.getString(R.string.premium_no_watermark) + "\n"
                + pActivity.getString(R.string.premium_no_ads);
        new AlertDialog.Builder(pActivity)
                .setTitle(R.string.premium_title)
                .setMessage(message)
                .setPositiveButton(R.string.premium_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchasePremium(pActivity);
                    }
                })
                .setNegativeButton(R.string.premium_not_now, null)
                .show();
    }

    private void purchasePremium(Activity pActivity) {
        if (Store.purchase(pActivity, SKU_PREMIUM)) {
            updatePremium(true);
        } else {
            // Unpaid: nothing changes and the lite limits stay.
            Toast.makeText(pActivity, R.string.premium_not_purchased, Toast.LENGTH_LONG).show();
        }
    }

    private void updatePremium(boolean pPurchased) {
        boolean changed = isPremium != pPurchased;
        isPremium = pPurchased;
        if (changed && mPurchaseResult != null) {
            mPurchaseResult.onPurchaseResult();
        }
    }
}
