/*
 * Robolectric tests of the album screen, reached as a user reaches it: launch the app, tap the
 * camera screen's photo view, then start the activity that tap requested. pngs() writes small
 * single-colour PNGs into the photo folder on external storage, each named after its colour, plus
 * one text file the album must skip. Tests write the files before openAlbum() so the new grid
 * reads them. The viewer test checks a page by reading back its centre pixel and matching it to a
 * file name. The delete test drives a long press through real touch events and then the
 * confirmation dialog.
 */
package com.torverix.uvc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The album: open it from the camera screen, view a photo, delete a photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumTest {

    /**
     * Both are set by openAlbum, and each call replaces them with those of a new album activity.
     */
    private UVCAlbumActivity album;
    private GridView grid;

    private static void pngs(int n) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "SVAKOM_IMAGE/images");
        dir.mkdirs();
        // A file that is not a PNG, which albumListsThePngsOnly expects the grid to leave out.
        new File(dir, "notes.txt").createNewFile();
        // Opaque colours in steps of 64 from 0xff000040. For n = 2 this gives ff000040 and
        // ff000080, and each colour's hex is also its file name, which assertShows relies on.
        for (int c = 0xff000040; c < 0xff000040 + n * 64; c += 64) {
            Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            b.eraseColor(c);
            try (FileOutputStream out = new FileOutputStream(new File(dir, Integer.toHexString(c) + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openAlbum() throws Exception {
        Activity camera = Start.launch().get();
        camera.findViewById(R.id.photo_view).performClick();
        // The intent that the photo view's click started becomes the album's intent, so the album
        // opens as it would from the camera screen.
        album = Robolectric.buildActivity(UVCAlbumActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        // Runs the posted main-looper work before the grid is looked up.
        idle();
        grid = album.findViewById(R.id.grid_view);
    }

    private ImageView cell(int i) {
        // Indexes child views, not adapter positions, so it is valid only for cells that are laid
        // out.
        return grid.getChildAt(i).findViewById(R.id.item_image_view);
    }

    private String photo(int i) {
        return new File((String) grid.getItemAtPosition(i)).getName();
    }

    @Test
    public void albumListsThePngsOnly() throws Exception {
        openAlbum();
        // The first launch happens before any PNG exists, so the album starts empty.
        assertEquals(0, grid.getCount());
        pngs(2);
        // Reopening builds a new album, which must read the files written since.
        openAlbum();
        assertEquals(2, grid.getChildCount());
        // The names are sorted, so the check does not depend on the grid's order; the text file
        // must not appear.
        assertEquals("ff000040.png ff000080.png", String.join(" ", new java.util.TreeSet<>(java.util.Arrays.asList(photo(0), photo(1)))));

        FragmentManager fragments = album.getSupportFragmentManager();
        Fragment fragment = fragments.getFragments().get(0);
        // Detaching and reattaching the fragment rebuilds its view, and the rebuilt grid must list
        // both photos again.
        fragments.beginTransaction().detach(fragment).commitNow();
        fragments.beginTransaction().attach(fragment).commitNow();
        assertEquals(2, ((GridView) album.findViewById(R.id.grid_view)).getCount());
    }

    private ImageView assertShows(ViewPager pager, int i) throws Exception {
        assertEquals(i, pager.getCurrentItem());
        // Polls up to 100 times, 50 ms apart, because Glide may fill the page after a delay; each
        // round first runs the main looper.
        for (int t = 0; t < 100; t++, Thread.sleep(50)) {
            idle();
            for (int c = 0; c < pager.getChildCount(); c++) {
                ImageView page = (ImageView) pager.getChildAt(c);
                // Picks the page scrolled into view, the one whose left edge sits at the pager's
                // scroll offset, once it has an image.
                if (page.getLeft() == pager.getScrollX() && page.getDrawable() != null) {
                    Bitmap b = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    page.getDrawable().draw(new Canvas(b));
                    // Draws the image and turns its centre pixel back into a file name; colour
                    // ff000080 names ff000080.png.
                    assertEquals(photo(i), Integer.toHexString(b.getPixel(b.getWidth() / 2, b.getHeight() / 2)) + ".png");
                    return page;
                }
            }
        }
        throw new AssertionError("photo " + i + " not shown");
    }

    @Test
    public void tapViewsPhotoFullScreenPagesAndCloses() throws Exception {
        pngs(3);
        openAlbum();
        cell(1).performClick();
        idle();
        ViewGroup content = (ViewGroup) grid.getParent();
        // The viewer's pager is expected as the last child of the grid's parent, added on top of
        // the grid.
        ViewPager pager = (ViewPager) content.getChildAt(content.getChildCount() - 1);
        // The viewer must cover its container exactly.
        assertEquals(content.getWidth() + "x" + content.getHeight(), pager.getWidth() + "x" + pager.getHeight());
        assertShows(pager, 1);
        // Jumps without animation, so the scroll position is final at once.
        pager.setCurrentItem(2, false);
        // Tapping the shown page must close the viewer and remove the pager.
        assertShows(pager, 2).performClick();
        assertEquals(-1, content.indexOfChild(pager));
    }

    @Test
    public void longPressAsksThenKeepsOrDeletes() throws Exception {
        pngs(2);
        openAlbum();
        File first = new File((String) grid.getItemAtPosition(0));
        // The same long press runs twice: first the neutral button must keep the photo, then the
        // positive one must delete it.
        for (DialogAction button : new DialogAction[]{DialogAction.NEUTRAL, DialogAction.POSITIVE}) {
            long down = SystemClock.uptimeMillis();
            cell(0).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // Holding for the long-press timeout on the main looper's clock fires the long click
            // before the finger lifts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
            cell(0).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            idle();
            // No viewer opened, so the grid's parent still holds only the grid.
            assertEquals(1, ((ViewGroup) grid.getParent()).getChildCount());
            MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
            // Checks the dialog's title, message and both button labels as one joined string.
            assertEquals("提示 确定删除这张照片吗? 删除 取消", d.getTitleView().getText() + " " + d.getContentView().getText()
                    + " " + d.getActionButton(DialogAction.POSITIVE).getText() + " " + d.getActionButton(DialogAction.NEUTRAL).getText());
            d.getActionButton(button).performClick();
            idle();
            assertFalse(d.isShowing());
            boolean kept = button == DialogAction.NEUTRAL;
            assertEquals(kept, first.exists());
            assertEquals(kept ? 2 : 1, grid.getChildCount());
            // After a deletion the first cell shows the other photo.
            assertEquals(kept, first.getName().equals(photo(0)));
        }
    }
}
