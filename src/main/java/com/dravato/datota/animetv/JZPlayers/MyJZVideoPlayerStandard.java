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
    public void c(Context context) {
        super.c(context);


    }

    @Override
    public void onClick(View v) {
        // The superclass handles the click first, so any player state read in the id check below
        // already reflects that click.
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.fullscreen) {
            int currentState = this.n;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return super.onTouch(v, event);
    }

    @Override
    public void f() {
        super.f();
    }

    @Override
    public void h() {
        super.h();
    }

    @Override
    public void i() {
        super.i();
    }

    @Override
    public void k() {
        super.k();
    }

    @Override
    public void l() {
        super.l();
    }

    @Override
    public void m() {
        super.m();
    }

    @Override
    public void n() {
        super.n();
    }

    @Override
    public void a(int time, int progress) {
        super.a(time, progress);
    }

    @Override
    public void b(int secProgress, int currentTime) {
        super.b(secProgress, currentTime);
    }

    @Override
    public void z() {
        super.z();
    }

    @Override
    public void A() {
        super.A();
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
