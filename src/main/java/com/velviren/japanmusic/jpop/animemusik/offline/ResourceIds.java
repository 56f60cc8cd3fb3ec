package com.velviren.japanmusic.jpop.animemusik.offline;

/**
 * Generated resource arrays under the names the views use.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
