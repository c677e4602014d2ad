/*
 * Stands for com.yanzhenjie:fragment 1.0.1 (the fragment stack album 2.0.2's picker is built on; not served):
 * an activity showing NoFragments one over another in its fragmentLayoutId() container.
 */
package com.yanzhenjie.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class CompatActivity extends AppCompatActivity {
    private final List<NoFragment> stack = new ArrayList<>();

    protected abstract int fragmentLayoutId();

    public <T extends NoFragment> T fragment(Class<T> type, Bundle arguments) {
        return type.cast(Fragment.instantiate(this, type.getName(), arguments));
    }

    public void startFragment(NoFragment fragment) {
        start(fragment, null, 0);
    }

    void start(NoFragment fragment, NoFragment from, int requestCode) {
        fragment.from = from;
        fragment.requestCode = requestCode;
        android.support.v4.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (!stack.isEmpty()) t.hide(stack.get(stack.size() - 1));
        stack.add(fragment);
        t.add(fragmentLayoutId(), fragment).commit();
    }

    /** Closes the top fragment (its result goes to the one that started it); false when it is the only one. */
    public boolean onBackStackFragment() {
        return stack.size() > 1 && close(stack.get(stack.size() - 1));
    }

    boolean close(NoFragment fragment) {
        if (stack.size() < 2 || !stack.remove(fragment)) return false;
        getSupportFragmentManager().beginTransaction().remove(fragment).show(stack.get(stack.size() - 1)).commit();
        if (fragment.from != null) fragment.from.onFragmentResult(fragment.requestCode, fragment.resultCode, fragment.result);
        return true;
    }
}
