package com.lanrelin.econet_yomix;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws its text in a given Typeface (loaded from assets), not a family name.
 * Used for the titles of the drawer menu.
 */
public class CustomTypefaceSpan extends TypefaceSpan
{

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type)
    {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds)
    {
        ds.setTypeface(newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        paint.setTypeface(newType);
    }
}
