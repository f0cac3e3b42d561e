package com.zenvorio.picvoice;

import android.app.Application;

import androidx.core.content.FileProvider;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The tests' application. Robolectric gives every test new folders, while FileProvider keeps the
 * folders of the first test it served in a static cache: the cache is emptied for each test. Media
 * players are told the real lengths of their files.
 */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        TestMedia.measurePlayers(this);
    }
}
