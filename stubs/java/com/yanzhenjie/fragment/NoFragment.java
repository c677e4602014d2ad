/*
 * Stands for com.yanzhenjie:fragment 1.0.1's NoFragment (not served): a fragment of CompatActivity's stack that
 * starts others for a result, sets its result, finishes, and puts its toolbar up as the action bar.
 */
package com.yanzhenjie.fragment;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

public class NoFragment extends Fragment {
    NoFragment from;
    int requestCode;
    int resultCode = Activity.RESULT_CANCELED;
    Bundle result;

    private CompatActivity activity() {
        return (CompatActivity) getActivity();
    }

    public <T extends NoFragment> T fragment(Class<T> type, Bundle arguments) {
        return activity().fragment(type, arguments);
    }

    public void startFragmentForResult(NoFragment fragment, int requestCode) {
        activity().start(fragment, this, requestCode);
    }

    /** The result of a fragment this one started, when that one closes. */
    public void onFragmentResult(int requestCode, int resultCode, Bundle result) {
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Bundle result) {
        this.resultCode = resultCode;
        this.result = result;
    }

    /** Closes this fragment, or the activity when it is the last one. */
    public void finish() {
        if (!activity().close(this)) activity().finish();
    }

    public void setToolbar(Toolbar toolbar) {
        setHasOptionsMenu(true);
        activity().setSupportActionBar(toolbar);
    }

    public void setTitle(CharSequence title) {
        activity().getSupportActionBar().setTitle(title);
    }

    public void displayHomeAsUpEnabled(Drawable icon) {
        activity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity().getSupportActionBar().setHomeAsUpIndicator(icon);
    }

    public void displayHomeAsUpEnabled(int iconRes) {
        displayHomeAsUpEnabled(getResources().getDrawable(iconRes));
    }
}
