/*
 * The main screen: a ViewPager over HomePagerAdapter's four tabs (Home, Follow, Login, Settings)
 * with a tab row below it. Night colours apply when the stored display mode is 1.
 */
package com.dravato.datota.animetv;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.otakuteam.animevietsub.R;

import unnamed.HomePagerAdapter;

/**
 * A tab's index in tabs matches the pager page it opens, so onClick and selectTab convert between
 * views and pages by position alone.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private TextView[] tabs;
    private int displayMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This is read only here, so the tab-row background and selectTab's colours keep the mode
        // they had when the activity was created.
        displayMode = getSharedPreferences("AnimeVietSub", Context.MODE_PRIVATE).getInt("display_mode", 0);

        viewPager = findViewById(R.id.vpMain);
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        // With four pages and a limit of 3 on each side, every page stays within reach of any
        // selected one, so no page is destroyed when switching tabs.
        viewPager.setOffscreenPageLimit(3);
        tabs = new TextView[]{findViewById(R.id.tvTabHome), findViewById(R.id.tvTabFollow),
                findViewById(R.id.tvTabAccount), findViewById(R.id.tvTabSetting)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        if (displayMode == 1) {
            findViewById(R.id.lnTabs).setBackgroundColor(getResources().getColor(R.color.night_bg_main));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // onPageSelected does not fire for the starting page, so the first tab is coloured here by
        // hand.
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            // The selected tab gets the accent colour; the others get the sub-text colour at night
            // and the normal text colour by day.
            tabs[i].setTextColor(getResources().getColor(i == position ? R.color.colorAccent
                    : displayMode == 1 ? R.color.colorSubText : R.color.colorText));
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            // The clicked view is matched to a tab by reference. setCurrentItem then leads to
            // onPageSelected when the page changes, and that recolours the tabs.
            if (tabs[i] == v) {
                viewPager.setCurrentItem(i);
            }
        }
    }
}
