package org.velnerix;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.velnerix.widget.BaseActivity;

import cyrenor.android.utils.L;

public class BaseFragment extends Fragment {

    protected final L log = new L(getClass().getSimpleName());
    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }
}
