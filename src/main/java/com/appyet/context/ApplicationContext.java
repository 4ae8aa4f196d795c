/*
 * Builds the app-wide state once, when the process starts. It reads metadata.json and derives the
 * module, theme, layout and credential managers from it, then creates the forum repository and
 * configures Fresco's image pipeline. Screens reach all of these by casting
 * getApplicationContext(). Navigation runs through here too: openUrl and openTopic start a view
 * intent, and startActivity adds FLAG_ACTIVITY_NEW_TASK because these starts come from the
 * application rather than an activity.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.manager.Analytics;
import com.appyet.manager.BottomBar;
import com.appyet.manager.Credentials;
import com.appyet.manager.ForumState;
import com.appyet.manager.LayoutSettings;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.MetadataManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.data.forum.ForumItem;
import app.core.service.ForumRepository;

/** The app's shared state: its settings from the metadata and the modules' managers. */
public class ApplicationContext extends Application {
    public MetadataManager metadataManager;
    public ModuleManager moduleManager;
    public ThemeManager themeManager;
    public LayoutSettings layoutSettings;
    public Credentials credentials;
    public ForumRepository forumRepository;
    public final ForumState forumState = new ForumState();
    public final BottomBar bottomBar = new BottomBar();
    public final Analytics analytics = new Analytics();

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing or malformed metadata file stops the app at launch, since every manager below
        // is built from it.
        try {
            metadataManager = new MetadataManager(this);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/metadata.json cannot be read", ex);
        }
        moduleManager = new ModuleManager(metadataManager.modules);
        themeManager = new ThemeManager(metadataManager.theme);
        layoutSettings = new LayoutSettings(metadataManager.searchBarMode);
        // Credentials reads metadataManager and moduleManager through this context only when
        // asked, so it relies on both having been assigned above.
        credentials = new Credentials(this);
        forumRepository = new ForumRepository(this);

        // Images use Java-heap buffers and the Java transcoder with native code disabled, so
        // decoding needs no native libraries.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true).build();
        Fresco.initialize(this, config, null, false);
    }

    /** Opens the link in the browser. */
    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** With no reader screen in the app, the topic picked last opens as its page on the forum's site. */
    public void openTopic(long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from forumState.selectedItem, so a list must record
        // the picked item before calling; with no selection, reading item.title throws.
        ForumItem item = forumState.selectedItem;
        openUrl(ForumRepository.buildTopicUrl(forumRepository.getModule(moduleId), topicId, item.title, forumId,
                item.isAnnouncement));
    }

    /** The fragments start screens through this context, which has no task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // Android refuses to start an activity from a non-activity context unless this flag is
        // set.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
