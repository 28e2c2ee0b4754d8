package com.mivorio.dev905565.app1037057;

/**
 * The app's resource tables under the names the views read them by.
 */
final class AppResources {
    private AppResources() {
    }

    static final class AppStyleables {
        // Indexes 0..3: fit mode flags, height ratio, parent view id, width ratio (sorted by attr id)
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private AppStyleables() {
        }
    }
}
