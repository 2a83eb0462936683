/*
 * A full-screen image viewer that pages through files in App.familyDir. The Intent gives either a
 * "Files" list or a single "File", plus an optional start "Index". The pager adapter decodes each
 * bitmap only when its page is created, and a tap on an image closes the activity.
 */
package com.dormerex.stammbaum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import app.asset.ResourceUtils;

import java.io.File;
import java.util.ArrayList;

public class ZoomImageActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private ViewPager pager;
    /**
     * Shared with the adapter, which reads it for getCount and for file lookup. It is set in
     * onCreate before the adapter is attached.
     */
    private ArrayList<String> fileNames;

    private String getFileName(int index) {
        return fileNames.get(index);
    }

    class ImagePagerAdapter extends PagerAdapter {
        private Activity activity;
        private LayoutInflater inflater;
        private String directory;

        public ImagePagerAdapter(Activity a, String dir) {
            activity = a;
            directory = dir;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Decodes from disk each time a page is created, with no cache. When decoding gives null,
         * the page shows an empty image view.
         */
        private Bitmap loadBitmap(int index) {
            String fileName = getFileName(index);
            File file = new File(directory, fileName);
            return (ResourceUtils.decodeFile(file));
        }

        @Override
        public void destroyItem(ViewGroup v, int position, Object o) {
            // The object passed in is the root view that instantiateItem returned, so the layout
            // root must be a ViewGroup for this cast to work.
            v.removeView((ViewGroup) o);
        }

        @Override
        public int getCount() {
            return fileNames.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Bitmap bitmap = loadBitmap(position);

            View itemView = inflater.inflate(R.layout.layout_zoomimage,
                    container, false);

            ImageView imgView = itemView.findViewById(R.id.img);

            if (bitmap != null) {
                imgView.setImageBitmap(bitmap);
            }

            container.addView(itemView);
            // Tags each page as "item" plus its position, for example "item2", so the page can be
            // found by tag.
            itemView.setTag("item" + position);
            // tapping the image closes the viewer
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // The page view itself serves as the key object, so identity comparison is enough.
            return v == o;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.activity_zoomimage);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        pager = findViewById(R.id.pager);

        fileNames = getIntent().getStringArrayListExtra("Files");

        // When no "File" extra is given either, the list holds a single null entry.
        if (fileNames == null) // no list provided, single file mode
        {
            fileNames = new ArrayList<String>();
            fileNames.add(getIntent().getStringExtra("File"));
        }

        // Defaults to the first page when "Index" is missing.
        int startIndex = getIntent().getIntExtra("Index", 0);

        ImagePagerAdapter adapter = new ImagePagerAdapter(this, App.familyDir.getAbsolutePath());

        pager.addOnPageChangeListener(this);
        // Adds 100 pixels of gap between neighbouring pages while swiping.
        pager.setPageMargin(100);
        pager.setAdapter(adapter);
        // The page is selected only after the adapter is attached, because before that the pager
        // has no pages to select.
        pager.setCurrentItem(startIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
