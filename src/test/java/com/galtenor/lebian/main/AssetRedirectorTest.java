package com.galtenor.lebian.main;

import android.app.Activity;
import android.app.Application;
import android.content.res.loader.ResourcesLoader;

import com.galtenor.lebian.main.download.AssetRedirector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Overlay resources added to the game's activities (J24). */
@RunWith(RobolectricTestRunner.class)
public class AssetRedirectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Statics are reset before and after each test, so a registered overlay does not leak into
        // other tests.
        TestHost.resetStatics();
        app = TestHost.app();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.resetStatics();
    }

    @Test
    public void overlayResourcesAreAddedToEachActivity() throws Exception {
        File overlay = tmp.newFolder("overlay");
        TestHost.write(overlay, "AndroidManifest.xml", "");

        // The overlay is registered before any activity exists. Activities created later still get
        // it.
        AssetRedirector.addOverlayResource(app, app, overlay.getPath());
        Activity first = Robolectric.buildActivity(Activity.class).create().resume().get();
        // This one is only created, not resumed, so the loader is present from creation on.
        Activity second = Robolectric.buildActivity(Activity.class).create().get();

        List<ResourcesLoader> loaders = first.getResources().getLoaders();
        assertEquals(1, loaders.size());
        // Both activities see the same loader rather than one each.
        assertEquals(loaders, second.getResources().getLoaders());
    }
}
