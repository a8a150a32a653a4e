/*
 * Backs the album grid with a list of image file paths. Each cell decodes its file into an
 * ImageView. A tap opens every path in ImageWatcherHelper's viewer, starting at that cell's
 * position. A long press asks for confirmation, then deletes the file and its list entry. The list
 * is the caller's own object, so removals here show up in the caller's list too.
 */
package com.torverix.uvc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.torverix.uvc.imagewatcher.ImageWatcherHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UVCListAdapter extends BaseAdapter {

    /**
     * Held by reference from the constructor and edited in place on delete.
     */
    private ArrayList<String> filePath;
    /**
     * Maps positions to cell ImageViews, but an entry is added only when a new cell is inflated,
     * so a recycled cell keeps the position it was first created for. The map is passed to the
     * viewer together with the URIs.
     */
    private SparseArray<ImageView> mapping = new SparseArray<>();
    private ImageWatcherHelper iwHelper;

    private UVCAlbumActivity uvcAlbumActivity;

    public UVCListAdapter(ArrayList<String> filePath, UVCAlbumActivity activity) {

        this.filePath = filePath;
        // Viewer helper bound to the activity, with GlideSimpleLoader doing the image loading.
        iwHelper = ImageWatcherHelper.with(activity, new GlideSimpleLoader());

        uvcAlbumActivity = activity;
    }

    @Override
    public int getCount() {
        return filePath.size();
    }

    @Override
    public Object getItem(int position) {
        return filePath.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after a deletion.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ImageView iv;

        // The ImageView is stored as the tag so recycled cells skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uvc_album_item, null);
            iv = convertView.findViewById(R.id.item_image_view);
            mapping.put(position, iv);
            convertView.setTag(iv);
        } else {
            iv = (ImageView) convertView.getTag();
        }

        // Each bind decodes the whole file at full size on the calling thread.
        final Bitmap bm = BitmapFactory.decodeFile(filePath.get(position));
        iv.setImageBitmap(bm);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // URIs are rebuilt from the current list on every tap, so deleted entries do not
                // appear in the viewer.
                List<Uri> uris = new ArrayList<>();
                for (String s : filePath) {
                    uris.add(Uri.fromFile(new File(s)));
                }
                iwHelper.show(position,mapping, uris);
            }
        });

        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                new MaterialDialog.Builder(uvcAlbumActivity)
                        .title(uvcAlbumActivity.getString(R.string.hint_text))
                        .content(uvcAlbumActivity.getString(R.string.uvc_delete_dialog))
                        .positiveText(uvcAlbumActivity.getString(R.string.uvc_delete))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // Uses the position captured at bind time. notifyDataSetChanged
                                // rebinds the cells so their listeners pick up the shifted
                                // positions. The entry is removed from the list even if the file
                                // was already gone.
                                File file = new File(filePath.get(position));
                                if (file.exists()) {
                                    file.delete();
                                }
                                filePath.remove(position);
                                notifyDataSetChanged();
                            }
                        })
                        .neutralText(uvcAlbumActivity.getString(R.string.cancel_text))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
                // Consumed, so lifting the finger does not also open the viewer.
                return true;
            }
        });

        return convertView;
    }
}
