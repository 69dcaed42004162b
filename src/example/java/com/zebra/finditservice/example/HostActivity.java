/*
 * Hosts the layout that holds the ConfirmView and the IsolateView, and acts as their view-model
 * owner. It keeps one ViewModelStore for the activity's life and clears it on destroy.
 */
package com.zebra.finditservice.example;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import com.zebra.finditservice.R;

/**
 * The host's part: an Activity that owns the views' view model and whose layout holds a
 * ConfirmView and an IsolateView.
 */
public class HostActivity extends Activity implements ViewModelStoreOwner {
    private final ViewModelStore viewModelStore = new ViewModelStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_activity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing calls onCleared on each stored view model, so they can release what they hold
        // when the host goes.
        viewModelStore.clear();
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }
}
