package com.LandaFen.Zikir_Ketenangan_Pengubat_Jiwa.AppsWorlds;

/** Resource ids that views read by index. */
final class ResourceIds {
    private ResourceIds() {
    }

    static final class Styleable {
        /** adjust, heightRatio, ratioParent, widthRatio: the indices AspectRatioImageView reads. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
