/*
 * Subclass of the library's KenBurnsView that adds nothing; its three constructors pass their
 * arguments straight to the parent, so it works from code or layouts.
 */
package com.britelix;

import android.content.Context;
import android.util.AttributeSet;

import com.flaviofaria.kenburnsview.KenBurnsView;

public class KenBurnsViewV2 extends KenBurnsView {

    public KenBurnsViewV2(Context context) {
        super(context);
    }

    public KenBurnsViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KenBurnsViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
