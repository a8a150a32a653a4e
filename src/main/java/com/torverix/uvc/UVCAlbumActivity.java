/*
 * Shows the album by putting a UVCImageFragment into the activity's content area when the activity
 * is first created.
 */
package com.torverix.uvc;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * The album screen: hosts UVCImageFragment, the grid of captured photos.
 */
public class UVCAlbumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a second grid.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new UVCImageFragment())
                    .commit();
        }
    }
}
