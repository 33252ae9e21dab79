/*
 * Extends the library's standard video player view and overrides a set of its callbacks, each of
 * which only forwards to the superclass. Playback and gesture behaviour therefore stays that of
 * the base player. The layout it inflates is the only thing the subclass decides for itself.
 */
package com.dravato.datota.animetv.JZPlayers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.otakuteam.animevietsub.R;

import cn.jzvd.JZVideoPlayerStandard;

public class MyJZVideoPlayerStandard extends JZVideoPlayerStandard {
    public MyJZVideoPlayerStandard(Context context) {
        super(context);
    }

    public MyJZVideoPlayerStandard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        super.init(context);


    }

    @Override
    public void onClick(View v) {
        // The superclass handles the click first, so any player state read in the id check below
        // already reflects that click.
        super.onClick(v);
        int viewId = v.getId();
        if (viewId == R.id.fullscreen) {
            int currentScreen = this.currentScreen;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

    @Override
    public void onStateNormal() {
        super.onStateNormal();
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
    }

    @Override
    public void onStatePreparingChangingUrl() {
        super.onStatePreparingChangingUrl();
    }

    @Override
    public void onStatePlaying() {
        super.onStatePlaying();
    }

    @Override
    public void onStatePause() {
        super.onStatePause();
    }

    @Override
    public void onStateError() {
        super.onStateError();
    }

    @Override
    public void onStateAutoComplete() {
        super.onStateAutoComplete();
    }

    @Override
    public void onInfo(int what, int extra) {
        super.onInfo(what, extra);
    }

    @Override
    public void onError(int what, int extra) {
        super.onError(what, extra);
    }

    @Override
    public void startVideo() {
        super.startVideo();
    }

    @Override
    public void onClickUiToggle() {
        super.onClickUiToggle();
    }

    /**
     * The layout resource comes from this app's R class. Any replacement must still contain the
     * view ids this class compares against, such as R.id.fullscreen.
     */
    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_standard;
    }


}
