package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

/**
 * An Activity that hosts a single fullscreen Fragment.
 */
public class FMSFragmentActivity extends FMSActivity {
    private FMSFragment rootFragment = null;

    @Override
    protected final void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fms_fragment_activity);

        // Null on every creation. Until setRootFragment is called, getRootFragment returns null,
        // and FMSFragment.present would capture that null as the root to restore.
        rootFragment = null;
    }

    /**
     * Retrieves the root fragment from the FMSFragmentActivity
     *
     * @return the root fragment, or null if none was set
     */
    @Nullable
    public FMSFragment getRootFragment () {
        return rootFragment;
    }

    /**
     * By default, the fragment activity has no root fragment. This method
     * replaces the existing root fragment with another one.
     */
    public void setRootFragment (@NonNull FMSFragment rootFragment) {
        this.rootFragment = rootFragment;
        // Set before the commit so the fragment can reach this activity's fragment manager for
        // present and dismiss.
        this.rootFragment.setFragmentActivity(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.rootFragment, rootFragment);
        transaction.commit();
    }
}
