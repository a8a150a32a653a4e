/*
 * Lists the .png files found in the images directory on external storage and shows them in a grid
 * through UVCListAdapter. The same path list object is handed to the adapter, so deletions made
 * there also shrink this fragment's list.
 */
package com.torverix.uvc;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.util.ArrayList;

public class UVCImageFragment extends Fragment {


    private ArrayList<String> pathList=new ArrayList<>();
    private GridView grid_view;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.uvc_image_fragment, container, false);
        // A view made again on the same fragment lists the directory afresh.
        pathList.clear();

        // The directory the camera screen saves stills into.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SVAKOM_IMAGE" + "/images");
        if (file.exists()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read
            if (files != null) {
                for (int i = 0; i < files.length; i++) {

                    if (files[i].getName() == null) {
                        continue;
                    }

                    // Only .png names are kept, matching the extension used for captures; the
                    // order is whatever listFiles returns.
                    if (files[i].getName().endsWith(".png")) {
                        pathList.add(files[i].getAbsolutePath());
                    }
                }
            }
        }

        grid_view = view.findViewById(R.id.grid_view);
        // The cast requires the host to be UVCAlbumActivity; any other host throws
        // ClassCastException.
        UVCListAdapter adapter=new UVCListAdapter(pathList,(UVCAlbumActivity) getActivity());
        grid_view.setAdapter(adapter);

        return view;
    }
}
