/*
 * Lists the assets folder once when the fragment is created, then builds its view in code as a
 * close button above a four-column grid. fileNames is shared by the adapter and the click handler,
 * so a grid position picks the same name in both. Both places build the asset path the same way,
 * as folderName + "/" + name. Each cell's bitmap is read from assets again whenever the adapter
 * binds that cell.
 */
package com.velralio.clipeditor.emoticons_stickers.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velralio.clipeditor.emoticons_stickers.listeners.StickerListener;

import java.io.IOException;
import java.io.InputStream;

/**
 * Grid of the images in one assets folder, named by the "emoticons.stickers.folder.name" argument
 * ("Stickers" or "Emoji"). A tap hands the image's asset path, e.g. "Stickers/star.png", to
 * listener.onStickerSelected; the close button calls listener.onClose. The host sets listener
 * before the fragment is shown.
 */
public final class EmoticonsFragment extends Fragment {

    private static final int COLUMNS = 4;

    public StickerListener listener;

    private String folderName;
    /**
     * Starts as an empty array, so if listing the folder throws, the adapter reports zero cells.
     */
    private String[] fileNames = new String[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments, or the key is missing, the folder name falls back to an
        // empty string.
        folderName = getArguments() != null ? getArguments().getString("emoticons.stickers.folder.name", "") : "";
        try {
            // The folder is read only here, so the list stays fixed for the fragment's life.
            fileNames = getContext().getAssets().list(folderName);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        ImageButton close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        // Colour 0 is fully transparent, which removes the default button background so only the
        // icon shows.
        close.setBackgroundColor(0);
        close.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClose();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // END gravity puts the button at the trailing edge of the vertical layout.
        closeParams.gravity = Gravity.END;
        root.addView(close, closeParams);

        GridView grid = new GridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setAdapter(new ImageAdapter());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // position is the grid index, so it picks the same name the adapter drew there;
                // for example, position 2 in "Stickers" gives "Stickers/" + fileNames[2].
                listener.onStickerSelected(folderName + "/" + fileNames[position]);
            }
        });
        // A height of 0 with weight 1 makes the grid fill the height left below the close button.
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    private final class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fileNames.length;
        }

        @Override
        public Object getItem(int position) {
            return fileNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell keeps the size and padding it got when it was first created; only
            // its bitmap is replaced below.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                // Square cells: the column width is the grid width divided by the column count.
                int side = parent.getWidth() / COLUMNS;
                // If the grid has no width yet, side is 0 and the cell wraps its content instead
                // of getting a height of 0.
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        side > 0 ? side : ViewGroup.LayoutParams.WRAP_CONTENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The padding is an eighth of the cell: a 400-pixel grid gives a side of 100 and,
                // by integer division, a padding of 12; a side of 0 gives no padding.
                int padding = side / 8;
                imageView.setPadding(padding, padding, padding, padding);
            }
            // The bitmap is decoded on every bind, recycled cells included; a null from a failed
            // read leaves the cell without an image.
            imageView.setImageBitmap(loadImage(parent.getContext(), folderName + "/" + fileNames[position]));
            return imageView;
        }

        private Bitmap loadImage(Context context, String path) {
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream is = context.getAssets().open(path)) {
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
