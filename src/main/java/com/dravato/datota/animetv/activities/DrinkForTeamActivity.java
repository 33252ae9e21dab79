/*
 * Lets the user buy one of four consumable drink items and records an ad-free reward once the item
 * is consumed. Tapping any of the three drink buttons opens a picker whose four choices each start
 * a purchase. The helper's result arrives through onActivityResult; the purchase listener then
 * queries the inventory, the inventory listener consumes an owned drink, and the consume listener
 * stores the time and drink type in shared preferences and shows a thank-you dialog. The billing
 * helper and the preferences editor are fields shared by these callbacks, so onCreate sets them up
 * before any click can reach them.
 */
package com.dravato.datota.animetv.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.otakuteam.animevietsub.R;

import unnamed.AppUtils;
import unnamed.BillingHelper;
import unnamed.BillingResult;
import unnamed.Inventory;
import unnamed.Purchase;

/**
 * Acts as the single click listener for its own buttons, telling them apart in onClick by
 * comparing view references.
 */
public class DrinkForTeamActivity extends Activity implements View.OnClickListener {
    private TextView drink1Button, drink2Button, drink3Button;
    private ImageView backButton;
    /**
     * Created in setupBilling and set to null in onDestroy after being disposed, so it is only
     * usable between those two points.
     */
    private BillingHelper billingHelper;
    private SharedPreferences prefs;
    /**
     * One editor taken in findViews and reused for every write in the consume callback; each write
     * replaces the previous time and type values.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Runs after a consumption attempt; on success it maps the SKU to a type index 0 to 3, the
     * same order used by purchaseItem and the picker. For example, buying coffee goes through
     * position 2 and stores type_drink 2. An unrecognised SKU writes nothing and shows no dialog.
     */
    private BillingHelper.OnConsumeFinishedListener consumeFinishedListener = new BillingHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            if (result.isSuccess()) {
                if (purchase.getSku().equals("com.otakuteam.animevietsub.drinkwater")) {
                    // Stores the consume moment as epoch milliseconds, so readers of this key can
                    // measure the reward period from it.
                    prefsEditor.putLong("time_drink", System.currentTimeMillis());
                    prefsEditor.putInt("type_drink", 0);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so the dialog is not held up by the write.
                    prefsEditor.apply();
                    showBonusDialog("Tôi rất vui cảm ơn bạn!\nDành tặng bạn 1 NGÀY " +
                            "xem phim không có quảng cáo.");
                } else if(purchase.getSku().equals("com.otakuteam.animevietsub.drinkmilk")){
                    prefsEditor.putLong("time_drink", System.currentTimeMillis());
                    prefsEditor.putInt("type_drink", 1);
                    prefsEditor.apply();
                    showBonusDialog("Tôi rất vui cảm ơn bạn!\nDành tặng bạn 3 NGÀY " +
                            "xem phim không có quảng cáo.");
                } else if(purchase.getSku().equals("com.otakuteam.animevietsub.drinkcoffee")){
                    prefsEditor.putLong("time_drink", System.currentTimeMillis());
                    prefsEditor.putInt("type_drink", 2);
                    prefsEditor.apply();
                    showBonusDialog("Tôi rất vui cảm ơn bạn!\nDành tặng bạn 5 NGÀY " +
                            "xem phim không có quảng cáo.");
                } else if(purchase.getSku().equals("com.otakuteam.animevietsub.drinkmilktea")){
                    prefsEditor.putLong("time_drink", System.currentTimeMillis());
                    prefsEditor.putInt("type_drink", 3);
                    prefsEditor.apply();
                    showBonusDialog("Tôi rất vui cảm ơn bạn!\nDành tặng bạn 1 TUẦN " +
                            "xem phim không có quảng cáo.");
                }
            } else {
                // On failure nothing is written to preferences, so no reward is recorded.
                Log.e("DrinkForTeam", "onConsumeFinished: " + result.getMessage());
                Toast.makeText(DrinkForTeamActivity.this,
                        R.string.bill_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Checks the owned purchases in a fixed order of water, milk, coffee, then milk tea and
     * consumes only the first one found. If both water and coffee are owned, one query consumes
     * only the water; the coffee stays owned until a later query.
     */
    private BillingHelper.QueryInventoryFinishedListener queryInventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
            // A failed query consumes nothing and only shows the error toast.
            if (result.isFailure()) {
                Toast.makeText(DrinkForTeamActivity.this,
                        R.string.bill_error, Toast.LENGTH_SHORT).show();
            } else {
                if (inv.getPurchase("com.otakuteam.animevietsub.drinkwater") != null && inv.getPurchase("com.otakuteam.animevietsub.drinkwater").getSku().equals("com.otakuteam.animevietsub.drinkwater")) {
                    billingHelper.consumeAsync(inv.getPurchase("com.otakuteam.animevietsub.drinkwater"),
                            consumeFinishedListener);
                } else if(inv.getPurchase("com.otakuteam.animevietsub.drinkmilk") != null && inv.getPurchase("com.otakuteam.animevietsub.drinkmilk").getSku().equals("com.otakuteam.animevietsub.drinkmilk")){
                    billingHelper.consumeAsync(inv.getPurchase("com.otakuteam.animevietsub.drinkmilk"),
                            consumeFinishedListener);
                } else if(inv.getPurchase("com.otakuteam.animevietsub.drinkcoffee") != null && inv.getPurchase("com.otakuteam.animevietsub.drinkcoffee").getSku().equals("com.otakuteam.animevietsub.drinkcoffee")){
                    billingHelper.consumeAsync(inv.getPurchase("com.otakuteam.animevietsub.drinkcoffee"),
                            consumeFinishedListener);
                } else if(inv.getPurchase("com.otakuteam.animevietsub.drinkmilktea").getSku().equals("com.otakuteam.animevietsub.drinkmilktea")){
                    billingHelper.consumeAsync(inv.getPurchase("com.otakuteam.animevietsub.drinkmilktea"),
                            consumeFinishedListener);
                }
            }
        }
    };

    /* Purchase Completed Listener */
    private BillingHelper.OnPurchaseFinishedListener purchaseFinishedListener = new BillingHelper.OnPurchaseFinishedListener() {
        // Returns early on failure so the SKU is never read. Any of the four known SKUs triggers
        // the same inventory query rather than consuming the returned purchase directly; other
        // SKUs are ignored.
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            if (result.isFailure()) {
                Toast.makeText(DrinkForTeamActivity.this,
                        R.string.bill_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (purchase.getSku().equals("com.otakuteam.animevietsub.drinkwater")) {
                queryInventory();
            } else if(purchase.getSku().equals("com.otakuteam.animevietsub.drinkmilk")){
                queryInventory();
            } else if(purchase.getSku().equals("com.otakuteam.animevietsub.drinkcoffee")){
                queryInventory();
            } else if(purchase.getSku().equals("com.otakuteam.animevietsub.drinkmilktea")){
                queryInventory();
            }
        }
    };

    /**
     * Only starts the query; its result comes back later through queryInventoryListener.
     */
    public void queryInventory() {
        billingHelper.queryInventoryAsync(queryInventoryListener);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, as Android rejects
        // window features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_drink_for_team);

        // Order matters: setListeners needs the views found here, and the billing helper must
        // exist before a dialog choice can call purchaseItem.
        findViews();
        setListeners();
        setupBilling();
    }

    private void findViews() {
        drink1Button = (TextView) findViewById(R.id.btnBuyDrink1);
        drink2Button = (TextView) findViewById(R.id.btnBuyDrink2);
        backButton = (ImageView) findViewById(R.id.btnBack);
        drink3Button = (TextView) findViewById(R.id.btnBuyDrink3);

        // Private mode keeps this preferences file readable only by this app.
        prefs = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    private void setListeners() {
        drink1Button.setOnClickListener(this);
        drink2Button.setOnClickListener(this);
        drink3Button.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void setupBilling() {
        billingHelper = new BillingHelper(this, AppUtils.rsaPublicKey);
        billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                result.isSuccess();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the helper once and clears the field so the destroyed activity no longer holds
        // it.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }

    @Override
    public void onClick(View view) {
        // All three drink buttons open the same picker and differ only in the role name placed in
        // its title; the back button just closes the activity.
        if (view == drink1Button) {
            // lập trình viên
            showDrinkDialog("lập trình viên");
        } else if (view == drink2Button) {
            // thiết kế
            showDrinkDialog("nhà thiết kế");
        } else if (view == drink3Button) {
            // biên tập viên
            showDrinkDialog("biên tập viên");
        } else if (view == backButton) {
            finish();
        }
    }

    /**
     * Builds a new dialog on each call, and theRightOne changes only the title text. Each of the
     * four rows passes its index to purchaseItem and then dismisses the dialog, so a choice can be
     * made only once per dialog.
     */
    private void showDrinkDialog(String theRightOne) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_drink);

        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        LinearLayout water = (LinearLayout) dialog.findViewById(R.id.lnWater);
        LinearLayout milk = (LinearLayout) dialog.findViewById(R.id.lnMilk);
        LinearLayout coffee = (LinearLayout) dialog.findViewById(R.id.lnCoffee);
        LinearLayout milkTea = (LinearLayout) dialog.findViewById(R.id.lnMilkTea);

        title.setText("Hãy chọn một loại đồ uống cho " + theRightOne);

        water.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseItem(0);
                dialog.dismiss();
            }
        });

        milk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseItem(1);
                dialog.dismiss();
            }
        });

        coffee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseItem(2);
                dialog.dismiss();
            }
        });

        milkTea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseItem(3);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the given message in a dialog whose OK button only dismisses it, with no further
     * action.
     */
    private void showBonusDialog(String message) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bonus);

        TextView title = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView ok = (TextView) dialog.findViewById(R.id.btnOK);

        title.setText(message);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Maps the picker index to a SKU and a distinct request code from 10001 to 10004, all sharing
     * one purchase listener and the same extra string. Any index outside 0 to 3 falls back to the
     * water purchase, the same as case 0.
     */
    private void purchaseItem(int position) {
        switch (position) {
            case 0: //Nước suối
                billingHelper.launchPurchaseFlow(this,"com.otakuteam.animevietsub.drinkwater", 10001,
                        purchaseFinishedListener,"mypurchasetoken");
                break;
            case 1: // Sữa tươi
                billingHelper.launchPurchaseFlow(this,"com.otakuteam.animevietsub.drinkmilk", 10002,
                        purchaseFinishedListener,"mypurchasetoken");
                break;
            case 2: // Café
                billingHelper.launchPurchaseFlow(this,"com.otakuteam.animevietsub.drinkcoffee", 10003,
                        purchaseFinishedListener,"mypurchasetoken");
                break;
            case 3: // Trà sữa
                billingHelper.launchPurchaseFlow(this,"com.otakuteam.animevietsub.drinkmilktea", 10004,
                        purchaseFinishedListener,"mypurchasetoken");
                break;
            default: // Nước suối
                billingHelper.launchPurchaseFlow(this,"com.otakuteam.animevietsub.drinkwater", 10001,
                        purchaseFinishedListener,"mypurchasetoken");
                break;
        }
    }

    /**
     * Every activity result goes to the billing helper first, which reports whether the request
     * code was its own; only results it does not handle reach the default Activity handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
