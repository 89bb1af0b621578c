/*
 * Gives fragments the shared Model at construction, copies isRTL from the host when attached,
 * tracks start and stop in isStarted, and forwards screen measures and alerts to the host
 * ParentActivity.
 */
package com.torlano.library.views;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.torlano.library.model.Model;

/**
 * Base of the library's fragments: the Model, the host's layout direction and screen measures, and
 * whether the fragment is started.
 */
public abstract class ParentFragment extends Fragment {

    protected Model model = Model.getInstance();
    protected boolean isRTL;
    protected boolean isStarted = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires every host to be a ParentActivity, which sets isRTL before calling
        // super.onCreate, so fragments restored there already see it.
        isRTL = ((ParentActivity) context).isRTL;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onStop() {
        // Cleared before super.onStop, so code run during the stop already sees the fragment as
        // stopped.
        isStarted = false;
        super.onStop();
    }

    /**
     * requireActivity throws IllegalStateException when detached, so these forwards work only
     * while attached.
     */
    private ParentActivity host() {
        return (ParentActivity) requireActivity();
    }

    public float getScreenDensity() {
        return host().getScreenDensity();
    }

    public int getScreenWidthInPoints() {
        return host().getScreenWidthInPoints();
    }

    public int getSmallestWidthInPoints() {
        return host().getSmallestWidthInPoints();
    }

    public void dialogAlert(int title, int text) {
        host().dialogAlert(title, text);
    }
}
