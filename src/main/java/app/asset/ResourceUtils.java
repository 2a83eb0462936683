/*
 * Static helpers that decode bitmaps and drawables from files, streams and assets, convert dp and
 * sp to pixels with the system display metrics, hide the soft keyboard and read text. Each file or
 * asset variant opens a stream and hands it to the matching stream variant, which closes it after
 * use. Failures are printed and then turned into a result: null for images, an empty string for
 * text and false for assetExists.
 */
package app.asset;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils {
    public static Bitmap decodeFile(File f) {
        try {
            // A missing file throws FileNotFoundException, which is an IOException, so it ends in
            // a null return.
            return decodeStream(new FileInputStream(f));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeStream(InputStream is){
        try {
            BufferedInputStream bis = new BufferedInputStream(is);
            // BitmapFactory returns null when the data cannot be decoded, and that null is passed
            // on to the caller.
            Bitmap b = BitmapFactory.decodeStream(bis);
            // Closing the buffered wrapper also closes the stream that was passed in.
            bis.close();
            return b;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int dpToPx(float dp){
        // The cast truncates: 10dp at density 1.5 gives 15, but 1.3dp gives 1.95 and becomes 1.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static Drawable drawableFromAsset(Context context,String path){
        try {
            return createDrawable(context.getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Drawable createDrawable(InputStream is){
        try {
            Drawable d = Drawable.createFromStream(is,null);
            is.close();
            return d;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean assetExists(Context context,String path){
        try {
            // The asset is opened and closed at once, only to see whether it exists.
            context.getAssets().open(path).close();
        } catch (IOException e) {
           return  false;
        }
        return true;
    }

    public static void hideKeyboard(View v){
        if(v == null)
            return;
        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while the input method is accepting text.
        if(imm.isAcceptingText()){
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static boolean isSmallScreen(){
        // A smallest width below 600dp counts as small, so a width of exactly 600 does not.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static int spToPx(float sp){
        // scaledDensity includes the user's font scale, so the result grows with larger system
        // text.
        return (int) (sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public static String readAsset(Context context,String path){
        try {
            return readStream(context.getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An asset that fails to read gives the same empty string as an empty asset.
        return "";
    }

    public static String readStream(InputStream is){
        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder sb = new StringBuilder();
            while((line = bReader.readLine()) != null) {
                // Every line gets a "\n", the last one too, so "a\r\nb" comes back as "a\nb\n";
                // bytes are decoded with the platform's default charset.
                sb.append(line + "\n");
            }
            bReader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
