/*
 * Maps generic text properties of a component onto an AdTextView created in createView. Each
 * setter casts the inherited view field and forwards to the matching text view or Paint call. The
 * nested Factory lets the component system build instances, and createController pairs the adapter
 * with that same view. Several setters unpack ints or arrays: style bits, auto-size ranges and
 * shadow values.
 */
package com.lormetix.adn.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.lormetix.adn.component.Component;
import com.lormetix.adn.context.ContextHolder;

public class TextViewAdapter extends BaseTextComponent {

    /**
     * Lets the component system build a fresh adapter without arguments.
     */
    public static class Factory implements Component.Factory {
        @Override
        public Component create() {
            return new TextViewAdapter();
        }
    }

    @Override
    public TextViewController createController() {
        // The controller receives the same view that the setters below change.
        return new TextViewController(this, (AdTextView) this.view);
    }

    @Override
    public AdTextView createView(ContextHolder holder) {
        return new AdTextView(holder.getContext());
    }

    @Override
    public void setGravity(int gravity) {
        ((AdTextView) this.view).setGravity(gravity);
    }

    /**
     * END ellipsize ends text that exceeds maxLines with an ellipsis instead of cutting it off.
     */
    @Override
    public void setMaxLines(int maxLines) {
        ((AdTextView) this.view).setMaxLines(maxLines);
        ((AdTextView) this.view).setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void setTextColor(int color) {
        ((AdTextView) this.view).setTextColor(color);
    }

    /**
     * Size is in dip, so it scales with screen density.
     */
    @Override
    public void setTextSize(int size) {
        ((AdTextView) this.view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    }

    @Override
    public void setText(CharSequence text) {
        applyText(text);
    }

    // The two low bits pick the typeface style; bit 4 adds strike-through, bit 8 underline.
    @Override
    public void setTextStyle(int style) {
        // Example: style 5 is 1 plus 4, giving bold with strike-through; low bits of 0 leave the
        // current typeface as it is.
        int typefaceStyle = style & 3;
        if (typefaceStyle != 0) {
            if (typefaceStyle == Typeface.BOLD) {
                ((AdTextView) this.view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else if (typefaceStyle == Typeface.ITALIC) {
                ((AdTextView) this.view).setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
            } else if (typefaceStyle == Typeface.BOLD_ITALIC) {
                ((AdTextView) this.view).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            }
        }
        int paintFlags = (style & 4) != 0 ? Paint.STRIKE_THRU_TEXT_FLAG : 0;
        if ((style & 8) != 0) {
            paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
        }
        // Flags are only ORed in, so a later call without bit 4 or 8 does not remove an earlier
        // strike-through or underline.
        if (paintFlags != 0) {
            Paint paint = ((AdTextView) this.view).getPaint();
            paint.setFlags(paint.getFlags() | paintFlags);
        }
    }

    @Override
    public void setAutoSize(boolean enabled) {
        ((AdTextView) this.view).setAutoSizeTextTypeWithDefaults(enabled ? TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM : TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        // Enabling applies a uniform range of 12 to 400 px in 1 px steps; disabling only switches
        // the mode off.
        if (enabled) {
            ((AdTextView) this.view).setAutoSizeTextTypeUniformWithConfiguration(12, 400, 1, TypedValue.COMPLEX_UNIT_PX);
        }
    }

    // Expects {min, max, step} in dip; returns false when the values are not usable.
    @Override
    public boolean setAutoSizeConfig(int[] config) {
        // Example: {10, 30, 2} passes; {10, 12, 5} fails because the step exceeds the 2-dip span,
        // and {0, 30, 2} fails because min must be positive.
        if (config != null && config.length == 3 && config[0] > 0 && config[2] > 0 && config[0] < config[1] && config[2] <= config[1] - config[0]) {
            ((AdTextView) this.view).setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            ((AdTextView) this.view).setAutoSizeTextTypeUniformWithConfiguration(config[0], config[1], config[2], TypedValue.COMPLEX_UNIT_DIP);
            return true;
        }
        return false;
    }

    // Expects {dx, dy, radius, color}.
    @Override
    public void setShadow(int[] shadow) {
        // setShadowLayer takes the radius first, so index 2 leads; null or wrong-length arrays are
        // ignored without error.
        if (shadow != null && shadow.length == 4) {
            ((AdTextView) this.view).setShadowLayer(shadow[2], shadow[0], shadow[1], shadow[3]);
        }
    }

    /**
     * setText goes through here.
     */
    public final void applyText(CharSequence text) {
        ((AdTextView) this.view).setText(text);
    }

    @Override
    public void setViewFeatureEnabled(boolean enabled) {
        ((AdTextView) this.view).setFeatureEnabled(enabled);
    }
}
