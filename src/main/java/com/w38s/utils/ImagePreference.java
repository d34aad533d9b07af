/*
 * Defines a preference row that adds a status text and an image beneath the title, each with its
 * own visibility flag. The setters store the values and call notifyChanged, which makes the list
 * rebind the row. onBindViewHolder then copies the stored values into the row's views, so the row
 * always shows the last values set.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.mitratopserver.w38s.R;

/**
 * A preference row with a status line and an image under its title.
 */
public class ImagePreference extends Preference {

    private CharSequence status;
    private boolean statusVisible;
    private Bitmap image;
    private boolean imageVisible;

    public ImagePreference(Context context){
        super(context);
        setLayoutResource(R.layout.preference_image);
    }

    public void setStatus(CharSequence status, boolean visible){
        this.status = status;
        this.statusVisible = visible;
        notifyChanged();
    }

    public void setImage(Bitmap image, boolean visible){
        this.image = image;
        this.imageVisible = visible;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);
        TextView statusView = (TextView) holder.findViewById(R.id.status);
        statusView.setText(status);
        // GONE rather than INVISIBLE, so a hidden status or image takes up no space in the row.
        statusView.setVisibility(statusVisible ? View.VISIBLE : View.GONE);
        ImageView imageView = (ImageView) holder.findViewById(R.id.image);
        imageView.setImageBitmap(image);
        imageView.setVisibility(imageVisible ? View.VISIBLE : View.GONE);
    }
}
