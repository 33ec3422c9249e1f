/*
 * RecyclerView adapter listing the bundled fonts, one row per asset path. Each row shows
 * sampleText in its font, and the selected font's row is highlighted. Clicks go to the hosting
 * context, which must implement View.OnClickListener; each label's tag holds its font path for
 * that handler.
 */
package com.velralio.clipeditor.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velralio.R;

public final class FontAdapter extends RecyclerView.Adapter {
    /**
     * Paths are relative to the app's assets. Index 0 is the default font for new text.
     */
    public static final String[] fontPaths = new String[] {
        "fonts/HelveticaNeueCyr-Roman.otf",
        "fonts/Digory_Doodles_PS.ttf",
        "fonts/Magnolia Script.otf",
        "fonts/RadioNewsman.ttf",
        "fonts/Sarina-Regular.ttf",
        "fonts/Scizzorwreck Halbfett.otf",
        "fonts/Stripy-Reg.ttf",
        "fonts/Tajamuka Script.ttf",
        "fonts/UnifrakturCook-Light.ttf",
        "fonts/UnifrakturCook.ttf"
    };
    /**
     * Matched against fontPaths by string equality to choose the highlighted row.
     */
    public String selectedFont;
    private final int selectedColor;
    private final Context context;
    /**
     * Replaced by the hint string at bind time when blank or whitespace-only.
     */
    public String sampleText;

    public FontAdapter(Context context) {
        this.context = context;
        this.sampleText = this.context.getString(R.string.hint_sample_text);
        this.selectedColor = ContextCompat.getColor(this.context, R.color.font_selected);
    }

    @Override
    public final int getItemCount() {
        return fontPaths.length;
    }

    /**
     * Rebinds every row so the highlight moves to the new font.
     */
    public final void setSelectedFont(String selectedFont) {
        this.selectedFont = selectedFont;
        this.notifyDataSetChanged();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_item_fonts, group, false);
        return new FontViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FontAdapter.FontViewHolder fontHolder = (FontAdapter.FontViewHolder)holder;
        String fontPath = fontPaths[position];
        if(this.sampleText.trim().isEmpty()) {
            this.sampleText = this.context.getString(R.string.hint_sample_text);
        }

        fontHolder.label.setText(this.sampleText);
        // A typeface is loaded from assets on every bind.
        Typeface typeface = Typeface.createFromAsset(this.context.getAssets(), fontPaths[position]);
        fontHolder.label.setTypeface(typeface);
        fontHolder.label.setTag(fontPath);
        // The hosting context handles font selection clicks
        fontHolder.label.setOnClickListener((View.OnClickListener)this.context);
        if(fontPath.equals(this.selectedFont)) {
            fontHolder.itemView.setBackgroundColor(this.selectedColor);
        } else {
            // Clears to transparent, so a recycled row does not keep an earlier highlight.
            fontHolder.itemView.setBackgroundColor(0);
        }

    }

    final class FontViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public FontViewHolder(View view) {
            super(view);
            // R.id.font is the id that TextEditActivity.onClick checks before reading the tag.
            this.label = (TextView) view.findViewById(R.id.font);
        }
    }
}
