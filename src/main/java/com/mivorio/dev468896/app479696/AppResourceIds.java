package com.mivorio.dev468896.app479696;

/**
 * Resource ids the app's views look up, handed on from the generated R.
 */
public final class AppResourceIds {
    /**
     * Holds only constants; the private constructor keeps it from being instantiated.
     */
    private AppResourceIds() {
    }

    public static final class StyleableIds {
        /** Attributes of ScrimInsetsFrameLayout (and ScrimInsetsLinearLayout): insetForeground. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableIds() {
        }
    }
}
