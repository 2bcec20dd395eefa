/*
 * Resolves font names to Typeface objects from the app assets through two caches. getTypeface
 * first looks up the (asset name, style) pair. On a miss, loadTypeface supplies the raw typeface,
 * cached by asset name, and applyStyle derives the styled variant, which is stored under the pair.
 * The assets come from the Context of the View passed in as the drawable callback.
 */
package app.lottie.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import com.airbnb.lottie.model.MutablePair;

import com.airbnb.lottie.utils.Logger;

public class TypefaceLoader {
    private String fileExtension = ".ttf";
    private final MutablePair<String> lookupKey = new MutablePair<>();
    private final AssetManager assets;

    private final Map<MutablePair<String>, Typeface> styledTypefaces = new HashMap<>();
    private final Map<String, Typeface> typefaceCache = new HashMap<>();

    public TypefaceLoader(Drawable.Callback view, com.airbnb.lottie.FontAssetDelegate delegate) {
        // When the callback isn't a View, a warning is logged and assets stays null.
        if (!(view instanceof View)) {
            Logger.warning("LottieDrawable must be inside of a view for images to work.");
            assets = null;
            return;
        }
        assets = ((View) view).getContext().getAssets();
    }

    private Typeface loadTypeface(String assetName) {
        // A second request for the same asset name reuses the loaded typeface and skips
        // createFromAsset.
        Typeface typeface = typefaceCache.get(assetName);
        if (typeface != null) {
            return typeface;
        }
        // For assetName "Sans" the path is "fonts/Sans.ttf".
        String assetPath = "fonts/"    + assetName + fileExtension;
        typeface = Typeface.createFromAsset(assets, assetPath);
        typefaceCache.put(assetName, typeface);
        return typeface;
    }

    /**
     * Style is matched by substring: "Bold Italic" gives Typeface.BOLD_ITALIC, "Italic" gives
     * ITALIC, "Bold" gives BOLD, and anything else gives NORMAL.
     */
    private Typeface applyStyle(Typeface typeface, String style) {
        // contains is case-sensitive, so "bold" or "ITALIC" falls through to NORMAL.
        boolean italic = style.contains("Italic");
        boolean bold = style.contains("Bold");
        int styleFlags = Typeface.NORMAL;
        if (italic && bold) {
            styleFlags = Typeface.BOLD_ITALIC;
        } else if (italic) {
            styleFlags = Typeface.ITALIC;
        } else if (bold) {
            styleFlags = Typeface.BOLD;
        }
        // If the loaded typeface already has the wanted style, the same instance is returned;
        // otherwise Typeface.create derives a styled one.
        return typeface.getStyle() == styleFlags ? typeface : Typeface.create(typeface, styleFlags);
    }


    public void setDelegate(com.airbnb.lottie.FontAssetDelegate delegate  ) {
    }

    public Typeface getTypeface(String assetName, String style) {
        // lookupKey is one shared pair, set to the current arguments before each lookup and used
        // as the key for the store below.
        this.lookupKey.set(assetName, style);
        Typeface typeface = this.styledTypefaces.get(this.lookupKey);
        if (typeface != null) {
            return typeface;
        }
        typeface = applyStyle(loadTypeface(assetName), style);
        this.styledTypefaces.put(this.lookupKey, typeface);
        return typeface;
    }
}
