/*
 * An ImageView that tints its image with a color filter from a tint attribute, using the color
 * that matches the view's current drawable state. loadTint reads the attribute once at
 * construction and applies it. drawableStateChanged applies it again on each state change when the
 * color list is stateful.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    private ColorStateList tintList;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadTint(context, attrs, defStyle);
    }

    private void loadTint(final Context context, AttributeSet attrs, int defStyleAttr) {
        if (context != null) {
            // If the color resource can't be found, the catch leaves the view untinted.
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context,
                        attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource id is resolved through AppCompatResources; otherwise the attribute is
                // read as an inline color, and tintList stays null when neither is set.
                final int colorResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (colorResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorResId);
                } else {
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                applyTint();
            } catch (Resources.NotFoundException e) {

            }
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // SRC_IN keeps the drawable's alpha and replaces its color; a state with no match uses
            // 0, which is transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if ((tintList != null) && tintList.isStateful()) {
            applyTint();
        }
    }
}
