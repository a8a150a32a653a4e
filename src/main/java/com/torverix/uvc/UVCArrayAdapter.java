/*
 * An ArrayAdapter of strings that adds nothing, passing context, row layout and items straight to
 * its superclass.
 */
package com.torverix.uvc;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The resolution spinner's adapter.
 */
public class UVCArrayAdapter extends ArrayAdapter<String> {

    public UVCArrayAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
